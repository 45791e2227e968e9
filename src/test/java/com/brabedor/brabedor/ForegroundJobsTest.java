/*
 * Tests the screens a user works with: the launcher's routing, sign-in checks, the sign-up link,
 * and the main screen's tabs and Bluetooth header. Also covered are gate buttons from ranged
 * beacons, the pool check-in dialog, the help message, the two setting switches and sign-out. Each
 * test acts through views and Harness helpers, waits with until for the app's background requests,
 * and checks what the gate server logged with sent or last. endProcess after each test clears that
 * log and the beacon state.
 */
package com.brabedor.brabedor;

import static com.brabedor.brabedor.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForegroundJobsTest {

    @After
    public void endTheProcess() throws Exception {
        endProcess();
    }

    /**
     * The toast text the app shows when a request to the server fails.
     */
    private static final String TROUBLE = "We had trouble sending this information to Gatewise!";

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The most recent request of this action; throws when none was logged.
     */
    private static Map<String, String> last(String action) {
        List<Map<String, String>> sent = sent(action);
        return sent.get(sent.size() - 1);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Needs the adapter on, since the scanner is null while it is off.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void startGoesToSignInPrefilledOrToTheMainScreen() {
        // Saved names without a session: the launcher ends on the sign-in screen with the fields
        // filled from these preferences.
        prefs().edit().putString("Username", "ann@example.com").putString("FirstName", "Ann").putString("LastName", "Lee").commit();
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals("ann@example.com", text(login, R.id.input_email).getText().toString());
        assertEquals("Lee", text(login, R.id.input_lname).getText().toString());

        signIn("ann@example.com", "secret1");
        // After signing in, the launcher goes to the main screen, which shows the saved names and
        // the property's name.
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertEquals("Ann Lee", text(main, R.id.text_Name).getText().toString());
        assertEquals("Maple Grove Commons", text(main, R.id.text_PropertyName).getText().toString());
    }

    @Test
    public void signInChecksTheFieldsAndSavesTheSession() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Three faults at once: the email lacks a domain, the password has 5 of the 6 required
        // characters, and the first name is empty; nothing is sent.
        type(login, "input_email", "ann@", "input_password", "12345");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter a valid email address", text(login, R.id.input_email).getError().toString());
        assertEquals("Password must be at least 6 characters", text(login, R.id.input_password).getError().toString());
        assertEquals("Please enter your first name", text(login, R.id.input_fname).getError().toString());
        assertEquals("Login failed", toast());
        assertTrue(sent("AndroidLogin").isEmpty());

        // A rejected password shows an error dialog and keeps the sign-in screen open.
        type(login, "input_email", "ann@example.com", "input_password", "wrong-password", "input_fname", "Ann", "input_lname", "Lee");
        login.findViewById(R.id.btn_login).performClick();
        until(() -> "Login Error!".equals(dialogTitle()));
        assertFalse(login.isFinishing());

        Activity main = signIn("ann@example.com", "secret1");
        assertTrue(main instanceof MainActivity);
        // The session saved from the reply: property 101 with Access+ on, then a token refresh
        // sent with the stored user token.
        assertEquals(101, prefs().getInt("PropertyID", -1));
        assertTrue(prefs().getBoolean("PropertyAccessPlus", false));
        until(() -> !sent("RefreshFCMToken").isEmpty());
        assertEquals(prefs().getString("UserToken", ""), last("RefreshFCMToken").get("Token"));
    }

    @Test
    public void signUpLinkOpensTheBrowserWithTheEnteredData() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "input_email", "ann+1@example.com", "input_fname", "Ann Marie", "input_lname", "Lee");
        login.findViewById(R.id.link_signup).performClick();
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Query values are percent-encoded: '+' becomes %2B, '@' %40 and the space %20.
        assertEquals("https://www.residentgate.example/Residents/SignUp?username=ann%2B1%40example.com&first_name=Ann%20Marie&last_name=Lee",
                browser.getDataString());
    }

    @Test
    public void mainScreenShowsTheAccountTabsAndBluetoothState() {
        Activity main = signIn("ann@example.com", "secret1");
        // Signing in before any device setup shows this dialog.
        assertEquals("Location prompt", "Access+ Issue!", dialogTitle());
        assertEquals("Gatewise v1.0", text(main, R.id.txt_ppVersion).getText().toString());
        assertEquals("https://www.gatewise.example/Residents/Login.aspx?isApp=true&username=ann@example.com&DeviceType=Android&Token="
                + prefs().getString("UserToken", ""), shadowOf((android.webkit.WebView) main.findViewById(R.id.account_Webview)).getLastLoadedUrl());

        // Pairs of tab item and the layout it shows; each click must show its own layout and set
        // the other three to GONE.
        int[][] tabs = {{R.id.navigation_account, R.id.account_Layout}, {R.id.navigation_help, R.id.help_Layout},
                {R.id.navigation_settings, R.id.settings_Layout}, {R.id.navigation_access_plus, R.id.accessPlus_Layout}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            for (int[] other : tabs) assertEquals(other == tab ? View.VISIBLE : View.GONE, visibility(main, other[1]));
        }

        assertEquals("Please enable bluetooth on this device in order for Access+ to work!", text(main, R.id.headerAccessPlus_Text).getText().toString());
        // Bluetooth on and a STATE_ON broadcast update the header and start the foreground scan.
        device();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        until(() -> true);
        assertEquals("Scanning for nearby gates..", text(main, R.id.headerAccessPlus_Text).getText().toString());
        assertTrue(scanning());
        // With Bluetooth unsupported, a fresh launch shows the unsupported text instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Unfortunately, your phone lacks bluetooth support. Access+ will not work on this device.",
                text(launch(), R.id.headerAccessPlus_Text).getText().toString());

        // A second account whose property lacks Access+: the header says so and the Access+ layout
        // stays hidden.
        Activity other = signIn("max@example.com", "secret2");
        assertEquals("Your property does not support Access+ at this time.", text(other, R.id.headerAccessPlus_Text).getText().toString());
        assertEquals(View.VISIBLE, visibility(other, R.id.account_Layout));
        assertEquals(View.GONE, visibility(other, R.id.accessPlus_Layout));
    }

    @Test
    public void rangedGateOfThePropertyOpensWithASwipe() throws Exception {
        device();
        Activity main = signIn("ann@example.com", "secret1");
        // One ranging pass with two gates of property 101; each gets a view whose id is its
        // equipment id.
        range(beacon(101, 11, "Front Gate"), beacon(101, 12, "Pool Gate"));
        TextView button = main.findViewById(11);
        assertEquals("Front Gate", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        until(() -> sent("Nearby").size() == 2);
        assertEquals("11", sent("Nearby").get(0).get("EquipmentID"));
        // A swipe from the left edge across the view's full width opens a gate; gate 12 opens the
        // pool check-in dialog instead of a toast.
        swipe(button);
        until(() -> "Gate Opened Successfully!".equals(toast()));
        assertEquals("11", last("OpenGate").get("EquipmentID"));
        swipe(main.findViewById(12));
        until(() -> "Pool Check In".equals(dialogTitle()));
        assertEquals("12", last("OpenGate").get("EquipmentID"));

        // Passes with no beacons; after seven of them, gate 11's button is hidden.
        for (int pass = 0; pass < 7; pass++) range();
        assertEquals(View.GONE, button.getVisibility());
        range(beacon(101, 13, "North Gate"));
        swipe(main.findViewById(13));
        until(() -> "Gate Closed!".equals(dialogTitle()));

        // Property 202 is not the user's, so there is no view and no Nearby report; the count of 3
        // covers gates 11, 12 and 13.
        range(beacon(202, 21, "Cedar Gate"));
        assertNull(main.findViewById(21));
        assertEquals(3, sent("Nearby").size());

        // With the server unreachable, the swipe fails with an error dialog; restoring port
        // reconnects for the next step.
        serverDown();
        swipe(main.findViewById(13));
        until(() -> "Open Gate Error!".equals(dialogTitle()));
        port = server.port();

        // With a stored token of 'expired', the swipe shows 'Bad Token' and sends the user back to
        // sign-in.
        prefs().edit().putString("UserToken", "expired").commit();
        swipe(main.findViewById(13));
        until(() -> "Bad Token".equals(toast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void poolGateAsksForTheCheckIn() {
        device();
        Activity main = signIn("ann@example.com", "secret1");
        range(beacon(101, 12, "Pool Gate"));
        swipe(main.findViewById(12));
        until(() -> "Pool Check In".equals(dialogTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView holding the form; its children 3 and 4 are the guest
        // counter and the warning.
        LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        ElegantNumberButton guests = (ElegantNumberButton) form.getChildAt(3);
        TextView warning = (TextView) form.getChildAt(4);
        // Five clicks on the counter's third child leave it at 3, the pool's maximum, and the
        // warning names that limit.
        for (int click = 0; click < 5; click++) ((ViewGroup) guests).getChildAt(2).performClick();
        assertEquals("3", guests.getNumber());
        assertTrue(warning.getText().toString().startsWith("This pool only allows a maximum of 3 guests."));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Gate Opened Successfully!".equals(toast()));
        // Confirming sends the check-in with one group and the 3 guests.
        assertEquals("1", last("OpenGate").get("TotalGroup"));
        assertEquals("3", last("OpenGate").get("TotalGuests"));
    }

    @Test
    public void helpMessageIsSentOrRefusedWhenTooShort() throws Exception {
        Activity main = signIn("ann@example.com", "secret1");
        TextView message = text(main, R.id.txt_helpMessage);
        // Only a space-padded single letter, refused with a toast and never sent.
        message.setText(" x ");
        main.findViewById(R.id.btn_Help).performClick();
        assertEquals("Please enter a message!", toast());
        assertTrue(sent("SendMessage").isEmpty());

        // '&' and '=' must survive the request's encoding; after success the field is cleared.
        message.setText("The pool gate & the garage = broken");
        main.findViewById(R.id.btn_Help).performClick();
        until(() -> "Message Sent Successfully!".equals(toast()));
        assertEquals("The pool gate & the garage = broken", last("SendMessage").get("Message"));
        assertEquals("", message.getText().toString());

        // On failure the trouble toast shows and the text stays for another try.
        serverDown();
        message.setText("The garage door is stuck");
        main.findViewById(R.id.btn_Help).performClick();
        until(() -> TROUBLE.equals(toast()));
        assertEquals("The garage door is stuck", message.getText().toString());
    }

    @Test
    public void pushSettingIsSentWithTheFcmToken() throws Exception {
        Activity main = signIn("ann@example.com", "secret1");
        Switch push = main.findViewById(R.id.switch_pushN);
        assertTrue(push.isChecked());
        // With the server down the toggle fails: the switch and the saved setting both stay on.
        serverDown();
        push.performClick();
        until(() -> TROUBLE.equals(toast()));
        assertTrue(push.isChecked());
        assertTrue(prefs().getBoolean("isPushN", false));

        port = server.port();
        push.performClick();
        until(() -> !prefs().getBoolean("isPushN", true));
        assertEquals("false", last("TogglePushN").get("isActive"));

        // Waits for sign-in's own token refresh and clears the log, so the refresh checked below
        // can only come from switching push back on.
        until(() -> !sent("RefreshFCMToken").isEmpty());
        server.requests.clear();
        push.performClick();
        until(() -> prefs().getBoolean("isPushN", false) && !sent("RefreshFCMToken").isEmpty());
        assertEquals("true", last("TogglePushN").get("isActive"));
        // The refreshed token is the one FirebaseInstanceId reports.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), last("RefreshFCMToken").get("FCMToken"));
    }

    @Test
    public void nearbySettingStopsAndRestartsTheBackgroundScan() {
        device();
        Activity main = signIn("ann@example.com", "secret1");
        assertTrue(scanning());
        Switch nearby = main.findViewById(R.id.switch_nearbyNotif);
        // Turning nearby notifications off stops the background scan, and turning them on starts
        // it again.
        nearby.performClick();
        assertFalse(prefs().getBoolean("isNearbyNotif", true));
        assertFalse(scanning());
        nearby.performClick();
        assertTrue(prefs().getBoolean("isNearbyNotif", false));
        assertTrue(scanning());

        // With the adapter off and scanning not always available, toggling off and on still saves
        // the setting as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        nearby.performClick();
        nearby.performClick();
        assertTrue(prefs().getBoolean("isNearbyNotif", false));
    }

    @Test
    public void logOutClearsTheSession() {
        Activity main = signIn("ann@example.com", "secret1");
        // Sign-out sets the user token to an empty string and the property id to -1, then opens
        // sign-in.
        main.findViewById(R.id.btn_Logout).performClick();
        assertEquals("", prefs().getString("UserToken", null));
        assertEquals(-1, prefs().getInt("PropertyID", 0));
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
