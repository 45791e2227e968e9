package com.brabedor.brabedor;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One receiver handles boot, background BLE scan results and every gate or message notification
 * action, and onReceive routes each broadcast by its action or extras. Android creates a new
 * instance for each broadcast, so state that must last between broadcasts lives in static fields,
 * and only while the process is alive.
 */
public class NotificationReceiver extends BroadcastReceiver {

    //region Class Fields

    public static final String KEY_INTENT_GATE = "keyintentgate";
    public static final String KEY_INTENT_GATE_HIDE = "keyintentgatedelete";
    public static final int REQUEST_CODE_GATE = 103;
    public static final int REQUEST_CODE_GATE_HIDE = 104;
    public static final String GATE_CHANNEL_ID = "GateChannel";
    /**
     * Set just before each open-gate request and read by OpenGateResp. OpenGateAsync keeps its own
     * copy because a later tap can overwrite this before the first response arrives.
     */
    public static int curOpenGateEquipmentID = -1;
    /**
     * Maps an equipment ID to a time in ms. A gate is skipped while that time is newer than now
     * minus TimeOutWindow. A dismissal stores a time 5 minutes ahead to stretch the skip.
     */
    private static Map<Integer, Long> LastOpen = new HashMap<>();
    /**
     * Maps an equipment ID to the time that gate was last notified, refreshed on every call to
     * SendNearbyAlert.
     */
    private static Map<Integer, Long> AlreadySeenNearby = new HashMap<>();

    /**
     * Suppression window in ms, counted from the time stored in LastOpen.
     */
    private long TimeOutWindow = 60000; // 60 seconds
    /**
     * The server nearby alert is sent again only after a gate has gone this long without a new
     * notification.
     */
    private long TimeOutWindowNearby = 600000; // 10 minutes

    private Context thisContext;
    private final String URL = "https://www.gatewise.example/admin/Crons.aspx";
    private String Data;

    public static PendingIntent BLEScanIntent;
    public static ScanCallback BLEScanCallback;

    //endregion

    // onReceive: Catch-all state catching through intent extras or actions
    @Override
    public void onReceive(Context context, Intent intent) {
        // The helpers and async tasks read preferences and post notifications through this
        // context.
        thisContext = context;
        // Rebuilt on each broadcast so a token saved since the last one is used. Every request
        // appends its own Action to this.
        Data = "hash=YOUR_API_HASH&command=AndroidAction&Token=" + getUserTokenEncoded(); // Reset base Data
        // Only the direct-reply and ask branches below set this. The chain stops at the first
        // match, so an intent carrying several checked extras takes the earliest branch.
        String doSendDmMessage = "";

        // CASE: Scanning started on phone boot
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { onBoot(); }

        // CASE: Passive BLE scan has completed
        else if ((intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)) != -1) { onBLEResult(intent); }

        // CASE: Notification Direct Message reply
        else if (RemoteInput.getResultsFromIntent(intent) != null) { doSendDmMessage = onRemoteInput(intent); }

        // ASK CASE: Assign Vehicle
        else if (intent.getIntExtra(Firebase.KEY_INTENT_ASSIGN, -1) == Firebase.REQUEST_CODE_ASSIGN) { doSendDmMessage = "Assign Vehicle"; }

        // ASK CASE: Unassign Vehicle
        else if (intent.getIntExtra(Firebase.KEY_INTENT_UNASSIGN, -1) == Firebase.REQUEST_CODE_UNASSIGN) { doSendDmMessage = "Unassign Vehicle"; }

        // ASK CASE: Unrecognized Vehicle
        else if (intent.getIntExtra(Firebase.KEY_INTENT_NOTKNOWN, -1) == Firebase.REQUEST_CODE_NOTKNOWN) { doSendDmMessage = "Don't Recognize"; }

        // Open Gate Notification: Button pressed
        else if (intent.getIntExtra(KEY_INTENT_GATE, -1) == REQUEST_CODE_GATE) { onOpenGate(intent); }

        // Open Gate Notification: Dismissed
        else if (intent.getIntExtra(KEY_INTENT_GATE_HIDE, -1) == REQUEST_CODE_GATE_HIDE) { onDismissGateNotif(intent); }

        // Run message reply process if intent has sent a reply
        if (!doSendDmMessage.isEmpty()) { doSendMessage(intent, doSendDmMessage); }
    }

    // onBoot: Catch call after phone boot
    private void onBoot() {

        // Set up BLE scanner to check for BLE devices nearby
        startBLEScan();
    }

    // onBLEResult: Catch call from Background BLE scan
    private void onBLEResult(Intent intent) {
        // Runs for results delivered through the PendingIntent from startBLEScan, which the system
        // marks with EXTRA_CALLBACK_TYPE.
        Log.d("BEACONFOUND", "Passive background scan callback type: ");
        if (!isNearbyNotif()) { return; } // EXIT if nearby notifications are turned off

        // Extract out BLE Scan Results array
        String Name;
        // Each entry is one sighting that passed the scan filter set in startBLEScan.
        ArrayList<ScanResult> Results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

        // Go through results and notify for each gate of the user's property
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            byte[] LManufacturerData = null;
            for (ScanResult result : Results) {

                // Set Vars
                Name = result.getDevice().getName();
                if (Name == null) { Name = "Unknown Gate"; }
                // Bytes 18-19 of this manufacturer data become the property ID and bytes 20-21 the
                // equipment ID, each converted by ConversionUtils.
                LManufacturerData = result.getScanRecord().getManufacturerSpecificData(76);

                // Convert Beacon Vars
                byte i2b0 = LManufacturerData[18]; // Explode out integers into bytes
                byte i2b1 = LManufacturerData[19];
                byte i2b2 = LManufacturerData[20];
                byte i2b3 = LManufacturerData[21];
                byte[] bPropertyID = new byte[] {i2b0, i2b1};
                byte[] bEquipmentID = new byte[] {i2b2, i2b3};
                Integer PropertyID = MainActivity.ConversionUtils.byteArrayToInteger(bPropertyID);
                Integer EquipmentID = MainActivity.ConversionUtils.byteArrayToInteger(bEquipmentID);

                // Skip if equipment was timed out
                Long tLastOpen = LastOpen.get(EquipmentID);
                // After an open at time t, the gate stays skipped until t + 60 s. A dismissal
                // stores t + 300000, so the gate stays skipped until t + 360000 ms, which is six
                // minutes.
                if (tLastOpen != null) { if (tLastOpen > (System.currentTimeMillis() - TimeOutWindow)) { continue; } }

                // Divert if gate is a pool gate
                Boolean mustCheckIn = false; if ((Name.contains("Pool")) && (isAdminUser() == false)) { mustCheckIn = true; }

                // Skip if coming in with wrong property ID
                if ((PropertyID.equals(getPropertyID())) ||
                        (PropertyID.equals(getPropertyID_2())) ||
                        (isAdminUser() == true)) {
                    // Non-admins need a match with either stored property ID, while admins are
                    // notified for every gate. For non-admins, a name containing "Pool" gets a
                    // Check In button instead of Open Gate. These notifications close after 15 s.
                    sendNotif_Gate(Name, "", EquipmentID, 15, true, mustCheckIn);
                } else {
                    Log.d("BEACONFOUND", "Found beacon, but not right property: " + Name);
                }
            }
        } else {
            sendNotif_Gate("Gate Unknown", "Please update Android!", -1, 30, false, false);
        }


    }

    // onRemoteInput: Get the push notification reply text message
    private String onRemoteInput(Intent intent) {
        // Reached only after onReceive found non-null RemoteInput results. The text is read under
        // Firebase.NOTIFICATION_REPLY.
        String LMessageToSend = RemoteInput.getResultsFromIntent(intent).getCharSequence(Firebase.NOTIFICATION_REPLY).toString();
        return LMessageToSend;
    }

    // onOpenGate: Send open gate command to server
    private void onOpenGate(Intent intent) {
        // Falls back to -1 when the intent has no EquipmentID, as with the button built in
        // PPBackground.sendNotif_Gate, and -1 is then sent to the server.
        curOpenGateEquipmentID = intent.getIntExtra("EquipmentID", -1);
        String data = Data + "&Action=OpenGate" + "&EquipmentID=" + curOpenGateEquipmentID;
        // OpenGateAsync copies curOpenGateEquipmentID when constructed, so it must be created
        // after the assignment above.
        new OpenGateAsync().execute(URL, data);
    }

    // onDismissGateNotif: Ignore gate for a while after its notification was dismissed
    private void onDismissGateNotif(Intent intent) {

        // Get equipment ID of dismissed notification
        Integer IntentEquipmentID = intent.getIntExtra("EquipmentID", -1);

        // Add equipment ID to timeout ignore list
        LastOpen.put(IntentEquipmentID, System.currentTimeMillis() + 300000);

    }

    // doSendMessage: Send a DM message via server
    private void doSendMessage(Intent intent, String textToSend) {
        //Send data
        String encodedText = textToSend;
        // Encoding keeps &, = and spaces in the text from breaking the form body. If encoding
        // fails, the raw text is sent.
        try { encodedText = URLEncoder.encode(textToSend, "UTF-8");
        } catch (Exception e) { }
        String LData = Data + "&Action=SendMessage" + "&Message=" + encodedText;
        Integer IntentCodeReply = intent.getIntExtra(Firebase.KEY_INTENT_DMREPLY, -1);
        // Direct replies carry the DM reply code and report on the DM channel. Ask buttons without
        // that code report on the entry channel.
        if (IntentCodeReply == Firebase.REQUEST_CODE_DMREPLY) {
            new ReplyMessageAsync().execute(URL, LData);
        } else {
            new EntryMessageAsync().execute(URL, LData);
        }


    }

    // updateNotification: Update a client notification with text
    public void updateNotification(String Title, String Message, String ChannelID, Integer Identifier, Integer TimeoutSec) {
        // Notify alert center
        NotificationCompat.Builder builder = new NotificationCompat.Builder(thisContext, ChannelID)
                .setSmallIcon(R.drawable.ic_action_name)
                .setContentTitle(Title)
                .setContentText(Message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Message))
                .setTimeoutAfter(TimeoutSec*1000);
        // Posting with an Identifier already in use replaces that notification. TimeoutSec is in
        // seconds, so 10 becomes 10000 ms.
        NotificationManager notificationManager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Identifier, builder.build());
    }

    // Send Open Gate notification
    public void sendNotif_Gate(String Tag, String Desc, Integer EquipmentID, Integer TimeoutSec, Boolean bOpenGate, Boolean bCheckIn) {
        // Every gate notification passes through here, including open-gate results and errors, so
        // each one counts as a sighting for the nearby alert.
        SendNearbyAlert(EquipmentID);
        NotificationCompat.Builder builder;

        // Fall back to default description if none given
        String NotificationName = getPropertyName() + " Nearby Gate";
        String AlertMessage = Desc; if (AlertMessage.isEmpty()) { AlertMessage = NotificationName; }

        // TAP ACTION -> Launch app main page
        Intent TapIntent = new Intent(thisContext, MainActivity.class);
        // This PendingIntent can be sent only once, and the Check In button reuses it.
        PendingIntent TapPI = PendingIntent.getActivity(thisContext, 0, TapIntent, PendingIntent.FLAG_ONE_SHOT);

        // BUTTON ACTION -> Send Open Gate request out to server
        Intent BroadcastIntent = new Intent(thisContext, NotificationReceiver.class);
        BroadcastIntent.putExtra(KEY_INTENT_GATE, REQUEST_CODE_GATE);
        BroadcastIntent.putExtra("EquipmentID", EquipmentID);
        BroadcastIntent.setAction(KEY_INTENT_GATE + EquipmentID); // one PendingIntent per gate: Android does not compare extras
        // All gates share REQUEST_CODE_GATE, so only the action keeps their PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent GatePendingIntent = PendingIntent.getBroadcast(thisContext, REQUEST_CODE_GATE, BroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // DISMISS ACTION -> Hide gate notification
        Intent BroadcastIntentDismiss = new Intent(thisContext, NotificationReceiver.class);
        BroadcastIntentDismiss.putExtra(KEY_INTENT_GATE_HIDE, REQUEST_CODE_GATE_HIDE);
        BroadcastIntentDismiss.putExtra("EquipmentID", EquipmentID);
        BroadcastIntentDismiss.setAction(KEY_INTENT_GATE_HIDE + EquipmentID); // one PendingIntent per gate: Android does not compare extras
        // Uses the same request-code sharing as the button intent. When this fires,
        // onDismissGateNotif suppresses the gate for six minutes.
        PendingIntent GatePendingIntentDismiss = PendingIntent.getBroadcast(thisContext, REQUEST_CODE_GATE_HIDE, BroadcastIntentDismiss, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification default for custom tap action and name provided
        builder = new NotificationCompat.Builder(thisContext, GATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_enter)
                .setContentTitle(Tag)
                .setContentText(AlertMessage)
                .setAutoCancel(true)
                .setContentIntent(TapPI)
                .setDeleteIntent(GatePendingIntentDismiss)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(new long[]{0L})
                .setTimeoutAfter(TimeoutSec*1000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(AlertMessage));

        // Add check-in or open gate action to notification
        if (bCheckIn) {
            // A pool gate opens the app for check-in instead of requesting the gate. When both
            // flags are false, no button is added.
            builder.addAction(R.drawable.ic_enter, "Check In", TapPI);
        } else if (bOpenGate) {
            builder.addAction(R.drawable.ic_enter, "Open Gate", GatePendingIntent);
        }

        // Notify alert center
        NotificationManager notificationManager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(GATE_CHANNEL_ID, "Nearby Gates", NotificationManager.IMPORTANCE_LOW);
            // PPBackground uses this same channel ID with IMPORTANCE_HIGH, so both classes post to
            // one channel and share its settings.
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The equipment ID is the notification ID, so each gate has one slot. A new sighting, the
        // open-gate result or an error for that gate replaces whatever is shown.
        notificationManager.notify(EquipmentID, builder.build());
    }

    // Get user token
    public String getUserToken() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        // Empty until a token is saved. The empty value is still sent.
        return sharedPref.getString("UserToken","") ; }

    // Get user token formatted for posting
    public String getUserTokenEncoded() {
        String LString = getUserToken();
        try { LString = URLEncoder.encode(LString, "UTF-8");
        } catch (Exception e) { }
        return LString;
    }

    // Get Property ID
    public Integer getPropertyID() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        // -1 when unset. onBLEResult compares each beacon's property ID with this value and with
        // PropertyID_2.
        return sharedPref.getInt("PropertyID",-1) ; }

    // Get Property ID 2
    public Integer getPropertyID_2() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        return sharedPref.getInt("PropertyID_2",-1) ; }

    // Get property name
    public String getPropertyName() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        return sharedPref.getString("PropertyName", "Unknown Property");
    }

    // Check if feature upgrades are turned on
    public Boolean isPropertyAccessPlus() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        // Treated as on when the preference was never saved.
        return sharedPref.getBoolean("PropertyAccessPlus", true);
    }


    // Check if user is admin
    public Boolean isAdminUser() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        return sharedPref.getBoolean("isAdminUser", false);
    }

    // Tell the server a gate is nearby, at most once per nearby timeout window
    public void SendNearbyAlert(Integer EquipmentID) {
        Log.d("NEARBY", "sending nearby alert");
        Boolean bSendNotification = false;

        // Set flag to send if first time gates sent for equipment
        Long tLastOpen = AlreadySeenNearby.get(EquipmentID);
        // The time is refreshed on every call, so a gate that keeps reappearing stays quiet.
        // Sightings at 0, 5, 9 and 14 minutes send only the first alert, because no gap reaches 10
        // minutes.
        if (tLastOpen != null) { if (tLastOpen < (System.currentTimeMillis() - TimeOutWindowNearby)) { bSendNotification = true; } }
        else { bSendNotification = true; }

        // If notification should be tripped, send async command
        if (bSendNotification) {
            String data = Data + "&Action=Nearby" + "&EquipmentID=" + EquipmentID;
            new NearbyAsync().execute(URL, data);
        }

        // Add equipment ID to timeout ignore list
        AlreadySeenNearby.put(EquipmentID, System.currentTimeMillis());

    }

    // Nearby notification action allowed?
    public Boolean isNearbyNotif() {
        // Scanning with a PendingIntent needs Android O, so nearby notifications are always off
        // below it. Otherwise they default to on.
        if ((!isPropertyAccessPlus()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) { return false; }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(thisContext);
        return sharedPref.getBoolean("isNearbyNotif", true);
    }

    // Return if BLE notification of particular equipment ID is active in Alert Bar or not
    private Boolean isNotificationActive(Integer EquipmentID) {
        NotificationManager LNotificationManager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = LNotificationManager.getActiveNotifications();
        for(StatusBarNotification notification : notifications) {
            if(notification.getId() == EquipmentID) {
                return true;
            }
        }
        return false;
    }

    // Set up passive background scanning for BLE devices
    public void startBLEScan() {

        // Make sure correct phone version and flag is set
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || (!isNearbyNotif())) { return; }

        // Set up balanced scan settings
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        // Get Scan filter
        ScanFilter scanFilter = MainActivity.getScanFilter(-1, -1);
        // The system delivers only results that match this filter.
        List<ScanFilter> Filters = new ArrayList<>();
        Filters.add(scanFilter);

        // Get bluetooth adapter and scanner
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without coarse location, no scan starts and nothing is shown to the user.
        Boolean bManualPermission = (ContextCompat.checkSelfPermission(thisContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // Handle null scanner and bad permissions
        if ((bluetoothAdapter != null) && (bluetoothAdapter.getBluetoothLeScanner() != null) && (bManualPermission)) {

            // Set up intent to run scan results through
            Intent intentBLEResult = new Intent(thisContext, NotificationReceiver.class);
            intentBLEResult.putExtra("o-scan", true);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
            // Results arrive as broadcasts to this receiver even when the app is not running.
            PendingIntent BLEIntent = PendingIntent.getBroadcast(thisContext, 0, intentBLEResult, PendingIntent.FLAG_UPDATE_CURRENT);

            // Start scanner, delivering results via intent
            bluetoothAdapter.getBluetoothLeScanner().startScan(Filters, settings, BLEIntent);
            // Static so the PendingIntent stays reachable after this receiver instance ends.
            BLEScanIntent = BLEIntent;
        }
    }

    //region Messaging Code

    // Post message Async task objects
    private class ReplyMessageAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Posts params[1] as a form body to params[0] on a worker thread. Any failure returns
            // "Error!", which the Resp methods treat as the failure marker, so a server body of
            // exactly that text counts as a failure.
            String resp;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept","*/*");
                urlConnection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.write(params[1]);
                writer.close();
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                StringBuffer sb = new StringBuffer(); int chr;
                while ((chr = in.read()) != -1) { sb.append((char) chr); }
                resp = sb.toString();
                urlConnection.disconnect();
            } catch (Exception e) { resp = "Error!"; String sMessage = e.getMessage(); Log.e("HttpRequest Error!", "Something with request: " + sMessage);
                // A failure replaces the DM notification with an error that closes after 30 s, and
                // ReplyMessageResp leaves it in place.
                updateNotification("Error!", "We had trouble sending this information to Gatewise!", Firebase.DM_CHANNEL_ID, Firebase.DM_NOTIFICATION_ID, 30);
            }
            return resp;
        }
        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(String result) { ReplyMessageResp(result); }
    }

    private class EntryMessageAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String resp;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept","*/*");
                urlConnection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.write(params[1]);
                writer.close();
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                StringBuffer sb = new StringBuffer(); int chr;
                while ((chr = in.read()) != -1) { sb.append((char) chr); }
                resp = sb.toString();
                urlConnection.disconnect();
            } catch (Exception e) { resp = "Error!"; String sMessage = e.getMessage(); Log.e("HttpRequest Error!", "Something with request: " + sMessage);
            // Same failure handling as ReplyMessageAsync, but on the entry channel.
            updateNotification("Error!", "We had trouble sending this information to Gatewise!", Firebase.ENTRY_CHANNEL_ID, Firebase.ENTRY_NOTIFICATION_ID, 30);
            }
            return resp;
        }
        protected void onPostExecute(String result) { EntryMessageResp(result); }
    }
    //endregion

    //region Async Return Results

    // After opening gate, send message to user
    void OpenGateResp(String AsyncResult) {
        // Expects a JSON object with "Response" and "Message". A missing key or a non-JSON body,
        // including the "Error!" marker, goes to the catch block and shows the exception text.
        String LMessage = ""; String LTitle = "Open Gate Error!";
        try {
            JSONObject json = new JSONObject(AsyncResult);
            String Response = json.getString("Response");
            // The server's Message is shown for Closed and Unauthorized. Success and Pool replace
            // it with fixed text, and an unknown Response shows the code itself.
            LMessage = json.getString("Message");
            if (Response.equals("Success")) {
                LTitle = "Success!";
                LMessage = "The gate is opening. Thank you!";
            } else if (Response.equals("Pool")) {
                LTitle = "Check-In Needed!";
                LMessage = "This gate requires check-in before entering. Tap here to check-in";
            } else if (Response.equals("Closed")) {
                LTitle = "Gate Closed!";
            } else if (Response.equals("Unauthorized")) {
                LTitle = "Not Authorized!";
            } else {
                LMessage = "Error: " + Response + " -- Please contact Gatewise.";
            }

        } catch (Exception e) {
            LMessage = "Error: " + e.getMessage() + " -- Please contact Gatewise.";
        }
        // Uses the gate's notification ID, so this replaces its nearby notification. LastOpen then
        // starts the 60 s suppression, whatever the outcome.
        sendNotif_Gate(LTitle, LMessage, curOpenGateEquipmentID, 30, false, false);

        // Add equipment ID to timeout ignore list
        LastOpen.put(curOpenGateEquipmentID, System.currentTimeMillis());

    }

    // Response to nearby alert is not used
    void NearbyResp(String AsyncResult) {
    }

    // After replying to message, send success message asking for more informatino if needed
    void ReplyMessageResp(String AsyncResult) {
        if (AsyncResult.equals("Error!")) { return; } // keep the error notification
        // Uses the reply notification's ID, so the thank-you replaces it and closes after 10 s.
        updateNotification("Thank you!", "We will follow-up if we need anything else. Have a great day!", Firebase.DM_CHANNEL_ID, Firebase.DM_NOTIFICATION_ID, 10);
    }

    // After initial message entry, send success message asking for more information if needed
    void EntryMessageResp(String AsyncResult) {
        if (AsyncResult.equals("Error!")) { return; } // keep the error notification
        updateNotification("Thank you!", "We will follow-up if we need anything else. Have a great day!", Firebase.ENTRY_CHANNEL_ID, Firebase.ENTRY_NOTIFICATION_ID, 10);
    }

    //endregion

    //region Async Tasks

    private class OpenGateAsync extends AsyncTask<String, String, String> {
        /**
         * The field initializer runs at construction, capturing the gate that was tapped.
         */
        private final Integer EquipmentID = curOpenGateEquipmentID; // the gate of this request
        @Override
        protected String doInBackground(String... params) {
            String resp;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept","*/*");
                urlConnection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.write(params[1]);
                writer.close();
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                StringBuffer sb = new StringBuffer(); int chr;
                while ((chr = in.read()) != -1) { sb.append((char) chr); }
                resp = sb.toString();
                urlConnection.disconnect();
            } catch (Exception e) { resp = "Error!"; String sMessage = e.getMessage(); Log.e("HttpRequest Error!", "Something with request: " + sMessage);
                // Posted from the worker thread under the gate's ID. OpenGateResp later replaces
                // it when "Error!" fails to parse.
                sendNotif_Gate("Error!", "We had trouble sending this information to Gatewise!", EquipmentID, 30, false, false);
            }
            return resp;
        }
        /**
         * Restores this request's gate before OpenGateResp reads the static, since another tap may
         * have changed it in the meantime.
         */
        protected void onPostExecute(String result) { curOpenGateEquipmentID = EquipmentID; OpenGateResp(result); }
    }

    private class NearbyAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String resp;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("Accept","*/*");
                urlConnection.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
                writer.write(params[1]);
                writer.close();
                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();
                StringBuffer sb = new StringBuffer(); int chr;
                while ((chr = in.read()) != -1) { sb.append((char) chr); }
                resp = sb.toString();
                urlConnection.disconnect();
            } catch (Exception e) { resp = "Error!"; String sMessage = e.getMessage(); Log.e("HttpRequest Error!", "Something with request: " + sMessage);
            }
            return resp;
        }
        protected void onPostExecute(String result) { NearbyResp(result); }
    }

    //endregion

}
