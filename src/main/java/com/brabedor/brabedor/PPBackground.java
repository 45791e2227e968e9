/*
 * Sets up background beacon monitoring when the app process starts and turns region events into
 * gate notifications. onCreate registers a beacon layout and a RegionBootstrap with this class as
 * the notifier, so the beacon library calls didEnterRegion, didExitRegion and
 * didDetermineStateForRegion here. Entering posts a high-priority gate notification whose button
 * broadcasts to NotificationReceiver. Leaving posts a separate notification on its own channel.
 * Each notification uses a fixed ID, so a new one replaces the previous one of its kind.
 */
package com.brabedor.brabedor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class PPBackground extends Application implements BootstrapNotifier {

    //region Class Globals and Activity Flow

    // Log tag for output filtering
    private static final String TAG = "PPDebug:Background:";

    /**
     * These key, channel and request-code values match NotificationReceiver's, so its onReceive
     * sends the button broadcast to onOpenGate, and both classes post to the same channel.
     */
    public static final String KEY_INTENT_GATE = "keyintentgate";
    public static final String GATE_CHANNEL_ID = "GateChannel";
    public static final int REQUEST_CODE_GATE = 103;
    public static final int GATE_NOTIFICATION_ID = 202;

    // For power saving
    private BackgroundPowerSaver backgroundPowerSaver;

    // Beacon manager
    BeaconManager beaconManager;

    // Monitor for beacon entering region
    private RegionBootstrap regionBootstrap;

    // Hold reference to the main page
    private MainActivity rangingActivity = null;

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // Monitor for beacon entering region (the gates' UUID, any property)
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Without this parser, the library would not decode the gate beacons' advertisement format
        // into the three identifiers the region filters on.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // The bootstrap keeps this class as the callback target and starts monitoring at once; the
        // two null identifiers match any value.
        regionBootstrap = new RegionBootstrap(this, new Region("PPBeacon", Identifier.parse("582495e7-650a-4719-99d5-99e715e08dc3"), null, null));
        // Only constructing the saver is needed; it registers itself with the application and
        // changes the scan rate when the app moves to the background.
        backgroundPowerSaver = new BackgroundPowerSaver(this);

        Log.d(TAG, "PPBackground started up");
    }

    public void show_Notification(String messageBody) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        NotificationChannel notificationChannel = new NotificationChannel("MYCHANNEL", "name", NotificationManager.IMPORTANCE_LOW);
        // Tapping the notification and pressing its action both fire this same intent, so either
        // one opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent, 0);

        Notification n  = new Notification.Builder(getApplicationContext(), "MYCHANNEL")
                .setContentTitle(messageBody + " Gate")
                .setContentText("You are " + messageBody + " South Gate at Maple Grove Commons")
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_enter, "Open Gate", pendingIntent)
                .setChannelId("MYCHANNEL")
                .setSmallIcon(R.drawable.ic_enter).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(notificationChannel);
        // Fixed ID 1 means each exit replaces the last exit notification.
        notificationManager.notify(1, n);
    }

    //region Send Notification Declarations

    public void sendNotif_Gate(String Tag, String Desc) {
        NotificationCompat.Builder builder;

        // Launch app main page
        Intent TapIntent = new Intent(this, MainActivity.class);
        PendingIntent TapPI = PendingIntent.getActivity(this, 0, TapIntent, PendingIntent.FLAG_ONE_SHOT);

        // Open gate button
        Intent notificationIntent = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_GATE, REQUEST_CODE_GATE);
        // The intent carries no EquipmentID extra, so NotificationReceiver.onOpenGate reads its
        // default of -1 and posts EquipmentID=-1.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_GATE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification default for custom tap action and name provided
        builder = new NotificationCompat.Builder(this, GATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_name)
                .setContentTitle(Tag)
                .setContentText(Desc)
                .setAutoCancel(true)
                .setContentIntent(TapPI)
                .addAction(R.drawable.ic_enter, "Open Gate", pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Desc));

        // Create channel on Android O and up, then notify
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An app cannot change a channel's importance once the channel exists, so whichever class
        // creates GateChannel first sets its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(GATE_CHANNEL_ID, "OpenGate", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed ID 202 means repeated region entries update a single notification instead of
        // stacking.
        notificationManager.notify(GATE_NOTIFICATION_ID, builder.build());
    }

    //endregion

    //region Region Observation

    @Override
    public void didEnterRegion(Region region) {
        Log.d(TAG, "Got a didEnterRegion call");
        sendNotif_Gate("Gate Nearby", "Open Gate!");

    }

    @Override
    public void didExitRegion(Region region) {
        // With "Not", the title reads "Not Gate" and the text begins "You are Not".
        show_Notification("Not");

    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // The library passes state 1 for inside the region and 0 for outside.
        Log.d(TAG, "I have just switched from seeing/not seeing beacons: "+state);
    }

    // show_FullScreenNotification(String name):
    // Shows alert that takes over the android screen
    public void show_FullScreenNotification(String name) { }
    //endregion

}
