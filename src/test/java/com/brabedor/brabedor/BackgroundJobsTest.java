/*
 * Tests the app's work off screen: push messages turned into notifications with actions, those
 * actions sending requests, the boot broadcast starting a BLE scan whose results arrive through a
 * PendingIntent, and the beacon library's region callbacks. Helpers build scan results and remote
 * messages, then deliver PendingIntents and idle the main looper once. Each test checks the shade
 * through the notification manager's shadow, and the gate server's log through sent. endProcess
 * runs after each test so static state does not carry over.
 */
package com.brabedor.brabedor;

import static com.brabedor.brabedor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Runs after each test so the next one starts with no requests logged, the server reachable
     * and no beacon or gate state left over.
     */
    @After
    public void endTheProcess() throws Exception {
        endProcess();
    }

    private static NotificationManager shade() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Null when nothing with this id is posted, which title and the assertNull checks rely on.
     */
    private static Notification shown(int id) {
        return shadowOf(shade()).getNotification(id);
    }

    private static String title(int id) {
        return shown(id) == null ? null : shown(id).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Needs a posted notification with actions; titles keep the order the app added them.
     */
    private static List<String> actions(int id) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : shown(id).actions) titles.add(action.title.toString());
        return titles;
    }

    // a push message without an image
    private static void push(String type) {
        // setupService creates the messaging service and runs its onCreate before the message is
        // handed over; a type of DM gives the title 'DM at the front gate'.
        Robolectric.setupService(Firebase.class).onMessageReceived(new RemoteMessage(
                Map.of("type", type, "title", type + " at the front gate", "body", "A visitor is here.")));
    }

    private static void tap(PendingIntent intent, Intent fillIn) throws Exception {
        // The fill-in intent adds its extras to the pending intent's own. until with an already
        // true condition idles the main looper once, so the delivered broadcast or service runs
        // before the test goes on.
        intent.send(app(), 0, fillIn);
        until(() -> true);
    }

    private static boolean sentMessage(String message) {
        for (Map<String, String> request : sent("SendMessage")) if (message.equals(request.get("Message"))) return true;
        return false;
    }

    // a gate beacon (iBeacon layout, company 76) as the BLE scanner finds it
    private static ScanResult gate(int propertyId, int equipmentId, String name) {
        // 27 bytes: a 6-byte header, the 16-byte UUID, the property and equipment ids as two
        // shorts, and one last byte. The casts keep only the low 16 bits of each id.
        ByteBuffer record = ByteBuffer.allocate(27).put(new byte[] {26, (byte) 0xFF, 76, 0, 2, 21})
                .put(MainActivity.ConversionUtils.UuidToByteArray(java.util.UUID.fromString("582495e7-650a-4719-99d5-99e715e08dc3")))
                .putShort((short) propertyId).putShort((short) equipmentId).put((byte) -59);
        // A different address per gate; the last octet stays two digits only for equipment ids 0
        // to 89.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:" + (10 + equipmentId));
        shadowOf(device).setName(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, 0);
    }

    private static void scanFinds(int propertyId, int equipmentId, String name) throws Exception {
        scanFinds(gate(propertyId, equipmentId, name));
    }

    // the BLE scanner delivers one result of these gates to the app's PendingIntent
    private static void scanFinds(ScanResult... results) throws Exception {
        // Needs an active PendingIntent scan, which boot starts; the first one is used.
        PendingIntent scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent();
        tap(scan, new Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results))));
    }

    /**
     * Grants location, signs in and sends the boot broadcast, then idles once so the boot receiver
     * runs.
     */
    private static void boot() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("ann@example.com", "secret1");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> true);
    }

    @Test
    public void pushMessagesShowTheirNotificationWithItsActionsWhilePushIsOn() {
        // With isPushN on, every entry type reuses the entry id, so each push replaces the
        // previous entry notification and its actions.
        prefs().edit().putBoolean("isPushN", true).commit();
        push("DM");
        assertEquals("DM at the front gate", title(Firebase.DM_NOTIFICATION_ID));
        assertEquals(List.of("Reply"), actions(Firebase.DM_NOTIFICATION_ID));
        push("Entry");
        assertEquals(List.of("Reply", "Assign", "Don't Recognize"), actions(Firebase.ENTRY_NOTIFICATION_ID));
        push("AssignedEntry");
        assertEquals(List.of("Reply", "Unassign Vehicle"), actions(Firebase.ENTRY_NOTIFICATION_ID));
        push("PedestrianEntry");
        assertEquals(List.of("Reply", "Don't Recognize"), actions(Firebase.ENTRY_NOTIFICATION_ID));
        Robolectric.setupService(Firebase.class).onMessageReceived(new RemoteMessage(Map.of("title", "Test message")));
        assertEquals("Test message", title(Firebase.DM_NOTIFICATION_ID));

        // Cleared first so the count below sees only what a push posts while the setting is off.
        shade().cancelAll();
        prefs().edit().putBoolean("isPushN", false).commit();
        push("DM");
        assertEquals(0, shadowOf(shade()).size());
    }

    @Test
    public void newTokenIsSentWhenSignedIn() {
        Robolectric.setupService(Firebase.class).onNewToken("signed-out-token");
        signIn("ann@example.com", "secret1");
        Robolectric.setupService(Firebase.class).onNewToken("new-token");
        // The token goes out on a background request, so the test waits for it instead of checking
        // at once.
        until(() -> sent("RefreshFCMToken").stream().anyMatch(r -> "new-token".equals(r.get("FCMToken"))));
        Map<String, String> sentToken = sent("RefreshFCMToken").stream().filter(r -> "new-token".equals(r.get("FCMToken"))).findFirst().get();
        assertEquals("www.residentgate.example", sentToken.get("Host"));
        assertEquals(prefs().getString("UserToken", ""), sentToken.get("Token"));
        assertTrue(sent("RefreshFCMToken").stream().noneMatch(r -> "signed-out-token".equals(r.get("FCMToken"))));
    }

    /**
     * BluetoothLeDevice sets the Bluetooth LE feature before the app's own onCreate runs; this
     * test then uses the beacon library's monitored region.
     */
    @Test
    @Config(application = BluetoothLeDevice.class)
    public void notificationActionsSendTheirMessageAndThank() throws Exception {
        boot();
        push("DM");
        Notification.Action reply = shown(Firebase.DM_NOTIFICATION_ID).actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(Firebase.NOTIFICATION_REPLY, "Please let them in.");
        Intent replyIntent = new Intent();
        // Puts the typed reply into the intent the way a reply from the shade would carry it.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), replyIntent, typed);
        tap(reply.actionIntent, replyIntent);
        until(() -> "Thank you!".equals(title(Firebase.DM_NOTIFICATION_ID)));
        assertTrue(sentMessage("Please let them in."));

        // The action arrays are kept before the next push replaces the notification under the same
        // id; their intents still work afterwards.
        push("Entry");
        Notification.Action[] entry = shown(Firebase.ENTRY_NOTIFICATION_ID).actions;
        push("AssignedEntry");
        Notification.Action[] assigned = shown(Firebase.ENTRY_NOTIFICATION_ID).actions;
        // Two Open Gate actions: one on gate 11's own notification from the scan, and one on the
        // region notification after entering it.
        scanFinds(101, 11, "Front Gate");
        for (MonitorNotifier notifier : beacons().getMonitoringNotifiers()) notifier.didEnterRegion(beacons().getMonitoredRegions().iterator().next());
        Notification.Action[] openGates = {shown(11).actions[0], shown(PPBackground.GATE_NOTIFICATION_ID).actions[0]};
        // Map.of has no fixed order, so each action is checked on its own. The shade is cleared,
        // the action runs, and both its message and a fresh 'Thank you!' must appear.
        Map<Notification.Action, String> messages = Map.of(entry[1], "Assign Vehicle", entry[2], "Don't Recognize",
                assigned[1], "Unassign Vehicle");
        for (Map.Entry<Notification.Action, String> expected : messages.entrySet()) {
            shade().cancelAll();
            tap(expected.getKey().actionIntent, null);
            until(() -> sentMessage(expected.getValue()) && "Thank you!".equals(title(Firebase.ENTRY_NOTIFICATION_ID)));
        }
        for (Notification.Action openGate : openGates) tap(openGate.actionIntent, null);
        until(() -> sent("OpenGate").size() == 2);
        // The first request comes from gate 11's action, the one tapped first.
        assertEquals("11", sent("OpenGate").get(0).get("EquipmentID"));

        serverDown();
        tap(reply.actionIntent, replyIntent);
        tap(entry[1].actionIntent, null);
        until(() -> "Error!".equals(title(Firebase.ENTRY_NOTIFICATION_ID)));
        // The entry action's error arrived first; half a second more of looping lets the reply's
        // failing request post its Error too.
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals("Error!", title(Firebase.DM_NOTIFICATION_ID));
        assertEquals("Error!", title(Firebase.ENTRY_NOTIFICATION_ID));
    }

    @Test
    public void bootStartsTheBackgroundScanWhichNotifiesGatesOfTheProperty() throws Exception {
        // With the adapter off and scanning not always available, the boot broadcast starts
        // nothing and the scanner is null. Once the adapter is enabled, a second boot starts a
        // scan whose PendingIntent targets NotificationReceiver.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        boot();
        assertNull(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> true);
        PendingIntent scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent();
        assertEquals(NotificationReceiver.class.getName(), shadowOf(scan).getSavedIntent().getComponent().getClassName());

        // Gates of property 101, the signed-in property: the front gate gets Open Gate and the
        // pool gate Check In, while the gate of property 202 posts nothing.
        scanFinds(101, 11, "Front Gate");
        assertEquals("Front Gate", title(11));
        assertEquals(List.of("Open Gate"), actions(11));
        scanFinds(101, 12, "Pool Gate");
        assertEquals(List.of("Check In"), actions(12));
        scanFinds(202, 21, "Cedar Gate");
        assertNull(shown(21));

        // With nearby notifications off, gate 13 posts nothing and is not reported; only gates 11
        // and 12 sent Nearby, in scan order.
        prefs().edit().putBoolean("isNearbyNotif", false).commit();
        scanFinds(101, 13, "North Gate");
        assertNull(shown(13));
        until(() -> sent("Nearby").size() == 2);
        assertEquals("11", sent("Nearby").get(0).get("EquipmentID"));
        assertEquals("12", sent("Nearby").get(1).get("EquipmentID"));
    }

    @Test
    public void openGateFromTheNotificationAndDismissal() throws Exception {
        boot();
        scanFinds(101, 12, "Pool Gate");
        scanFinds(101, 13, "North Gate");
        // Dismissing gate 12 is remembered: after the shade is cleared, a scan of both gates
        // reposts only gate 13.
        tap(shown(12).deleteIntent, null);
        shade().cancelAll();
        scanFinds(gate(101, 12, "Pool Gate"), gate(101, 13, "North Gate"));
        assertNull(shown(12));
        assertNotNull(shown(13));

        scanFinds(101, 11, "Front Gate");
        // send() runs without idling, and tap's single idle then handles both, so gate 13's
        // request reaches the server first.
        shown(13).actions[0].actionIntent.send();
        tap(shown(11).actions[0].actionIntent, null);
        until(() -> "Gate Closed!".equals(title(13)) && "Success!".equals(title(11)));
        assertEquals("13", sent("OpenGate").get(0).get("EquipmentID"));
    }

    @Test
    @Config(application = BluetoothLeDevice.class)
    public void gatesRegionEnteredAndLeftNotifies() {
        // The app monitors one region whose first id is the gate UUID. Entering it posts 'Gate
        // Nearby' with Open Gate, and leaving it posts 'Not Gate' under id 1.
        Region gates = beacons().getMonitoredRegions().iterator().next();
        assertEquals("582495e7-650a-4719-99d5-99e715e08dc3", gates.getId1().toString());
        for (MonitorNotifier notifier : beacons().getMonitoringNotifiers()) notifier.didEnterRegion(gates);
        assertEquals("Gate Nearby", title(PPBackground.GATE_NOTIFICATION_ID));
        assertEquals(List.of("Open Gate"), actions(PPBackground.GATE_NOTIFICATION_ID));
        for (MonitorNotifier notifier : beacons().getMonitoringNotifiers()) notifier.didExitRegion(gates);
        assertEquals("Not Gate", title(1));
    }
}
