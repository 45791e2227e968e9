/*
 * Receives push messages through the Firebase Cloud Messaging service, turns their data payload
 * into one of four kinds of system notification, and sends the device's refreshed push token to
 * the server. onMessageReceived reads the type, title, body and imgUrl fields and hands them to a
 * sendNotif_ method. Each of those builds a notification whose body opens MainActivity and whose
 * action buttons broadcast to NotificationReceiver; it may fetch an image with getBitmapFromURL,
 * then makes sure its channel exists and posts the notification. Both paths depend on shared
 * preferences written at login: isPushN gates every notification, and UserToken must be set before
 * a token refresh is sent.
 */
package com.brabedor.brabedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Firebase extends FirebaseMessagingService {

    private static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * Result key for the inline reply's RemoteInput. The typed text is read back from the reply
     * broadcast's intent under this key, for example with RemoteInput.getResultsFromIntent.
     */
    public static final String NOTIFICATION_REPLY = "NotificationReply";
    /**
     * Each action pairs an extra key with a request code. The code is stored as the extra's value
     * and also used as the PendingIntent request code, so the actions stay separate PendingIntents
     * even though they all target the same receiver class.
     */
    public static final String KEY_INTENT_DMREPLY = "keyintentdmreply";
    public static final int REQUEST_CODE_DMREPLY = 102;
    public static final String KEY_INTENT_ASSIGN = "keyintentassign";
    public static final int REQUEST_CODE_ASSIGN = 100;
    public static final String KEY_INTENT_NOTKNOWN = "keyintentnotknown";
    public static final int REQUEST_CODE_NOTKNOWN = 101;
    public static final String KEY_INTENT_UNASSIGN = "keyintentunassign";
    /**
     * The unassign PendingIntent is registered with request code 105, not this value; only its
     * extra carries 103.
     */
    public static final int REQUEST_CODE_UNASSIGN = 103;
    /**
     * The three entry kinds share ENTRY_CHANNEL_ID and ENTRY_NOTIFICATION_ID, so a new entry
     * notification of any kind replaces the one already shown. DMs use their own pair and never
     * displace an entry notification.
     */
    public static final String DM_CHANNEL_ID = "MessageDMChannel";
    public static final int DM_NOTIFICATION_ID = 201;
    public static final String ENTRY_CHANNEL_ID = "MessageEntryChannel";
    public static final int ENTRY_NOTIFICATION_ID = 200;
    private static final String TAG = "Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Nothing is shown unless the isPushN preference, stored from the login response, is true.
        // It defaults to false, so before any login every message is dropped.
        if(!isPushN()) return;

        // Only the data payload is read. Any field may be null if the sender left it out, and a
        // null imgUrl skips the image branch in every sender.
        String type = remoteMessage.getData().get("type");
        if (type == null) { type = ""; } // no type: a plain message

        if(type.equals("DM")){
            sendNotif_DM(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("imgUrl"));
        }
        else if(type.equals("AssignedEntry")){
            sendNotif_AssignedEntry(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("imgUrl"));
        }
        else if(type.equals("PedestrianEntry")){
            sendNotif_PedestrianEntry(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("imgUrl"));
        }
        else if(type.equals("Entry")){
            sendNotif_Entry(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("imgUrl"));
        }
        else {
            // Any other type, including the empty string set for a missing one, is shown as a
            // direct message.
            sendNotif_DM(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("imgUrl"));
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        // Called when the push token is issued or rotated; sendRegistrationToServer only tells the
        // server when a user is logged in.
        sendRegistrationToServer(token);
    }

    public String getUserToken() {
        // Returns the session token that LoginActivity saved after a successful login, or the
        // empty string when none is stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("UserToken", "");
    }

    public String getUserTokenEncoded() {
        String userToken = getUserToken();
        try {
            // Form-encodes the token so characters such as '+' or '&' can't break the POST body.
            // With UTF-8, a token 'a b+c' becomes 'a+b%2Bc'. If encoding throws, the raw token is
            // returned unchanged.
            userToken = URLEncoder.encode(userToken, "UTF-8");
        } catch (Exception ignored) {
        }
        return userToken;
    }

    public Boolean isPushN() {
        // Defaults to false when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPushN", false);
    }

    private void sendRegistrationToServer(String fcmToken) {

        // Without a stored session token there is no user to attach the push token to, so no
        // request is made.
        if(getUserToken().isEmpty()) return;

        String crypt_key = "YOUR_API_HASH";
        String url = "https://www.residentgate.example/admin/Crons.aspx";
        // Form body for the token refresh command. The stored session token is sent encoded and
        // the push token is sent as received.
        String USERDATA = "hash=" + crypt_key + "&command=AndroidAction&Action=RefreshFCMToken&Token=" + getUserTokenEncoded() + "&FCMToken=" + fcmToken;

        // execute runs doInBackground on a worker thread and delivers its result to onPostExecute
        // on the main thread.
        new Firebase.ValidateFCMTokenAsync().execute(url, USERDATA);
    }

    /**
     * Receives either the token-refresh response or the 'Error!' marker; its body is empty, so the
     * result has no effect.
     */
    void ValidateFCMTokenAsyncResp(String result){}

    /**
     * Posts a form-encoded body to a URL and returns the response text. The parameters are the URL
     * first, then the body.
     */
    private class ValidateFCMTokenAsync extends AsyncTask<String, String, String>
    {
        protected String doInBackground(String... data) {

            int respInt;
            InputStream is;
            StringBuffer buffer;
            String url = data[0];
            String USER_DATA = data[1];

            try {
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "*/*");
                // setDoOutput(true) is what allows getOutputStream, which turns the request into a
                // POST with a body.
                conn.setDoOutput(true);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream()));
                writer.write(USER_DATA);
                // Closing the writer flushes the body. The body must be sent before
                // getInputStream, which waits for the server's response.
                writer.close();

                conn.connect();

                is = conn.getInputStream();

                buffer = new StringBuffer();

                // Reads the response one byte at a time until end of stream, appending each byte
                // as one char.
                while ((respInt = is.read()) != -1){
                    buffer.append((char) respInt);
                }

                String data2 = buffer.toString();
                conn.disconnect();
                return data2;
            } catch (Exception e) {
                Log.e("HttpRequest Error!", "Something with request: " + e.getMessage());
                // Any failure ends here and yields the 'Error!' marker instead of a response. This
                // includes an HTTP error status, which makes getInputStream throw.
                return "Error!";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ValidateFCMTokenAsyncResp(result);
        }
    }

    /**
     * Shows a direct-message notification with an inline reply action; tapping the notification
     * body opens MainActivity.
     */
    public void sendNotif_DM(String title, String body, String large_icon_url){
        // Intent and Pending intent to open the main activity
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_ONE_SHOT means the content intent can be sent only once, after
        // which it is cancelled.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // Create a PendingIntent for the reply action to trigger the BroadcastReceiver
        Intent intent_reply = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_DMREPLY, REQUEST_CODE_DMREPLY);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this request code and replaces
        // its extras, so repeated notifications share one reply target.
        PendingIntent pendingIntent_reply = PendingIntent.getBroadcast(this, REQUEST_CODE_DMREPLY, intent_reply, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification object
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, DM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_name)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        // Use an inline reply action on Android N or higher, otherwise a plain one opening the app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Add a RemoteInput to allow text input from the notification
            RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_REPLY)
                    .setLabel("Enter a message to Resident Gate")
                    .build();

            // The reply action carries the RemoteInput. On N and later the system therefore shows
            // a text field and delivers the typed text to NotificationReceiver under
            // NOTIFICATION_REPLY.
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    android.R.drawable.sym_action_chat, "Reply", pendingIntent_reply)
                    .addRemoteInput(remoteInput)
                    .build();
            notificationBuilder.addAction(replyAction);
        } else {
            // Before N there is no inline input, so the Reply action only opens the app through
            // the content intent.
            notificationBuilder.addAction(android.R.drawable.ic_menu_compass, "Reply", pendingIntent);
        }

        // Expandable text style
        NotificationCompat.BigTextStyle expandableTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(body);

        // This text style stays only when no image URL is given. A builder holds a single style,
        // so the setStyle call below replaces it.
        notificationBuilder.setStyle(expandableTextStyle);

        // A null or empty imgUrl keeps the text-only layout.
        if (large_icon_url != null && !large_icon_url.isEmpty()) {
            //fetch and add the large icon for your notification
            Bitmap large_icon = getBitmapFromURL(large_icon_url);
            // getBitmapFromURL blocks on the network and returns null if the download or the
            // decode fails.
            notificationBuilder.setLargeIcon(large_icon);

            // expandable image style
            NotificationCompat.BigPictureStyle expandableImageNotification = new NotificationCompat.BigPictureStyle()
                    .bigPicture(large_icon)
                    .bigLargeIcon(null);

            // bigLargeIcon(null) hides the thumbnail in the expanded view, where the same bitmap
            // already fills the big picture.
            notificationBuilder.setStyle(expandableImageNotification);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the channel for Android O and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a notification posted to a channel that doesn't exist is not shown, so
            // the channel is created first. Creating a channel that already exists keeps the
            // settings the user chose for it.
            notificationManager.createNotificationChannel(new NotificationChannel(DM_CHANNEL_ID, "Direct Messages", NotificationManager.IMPORTANCE_HIGH));
        }

        // Build and show the notification
        notificationManager.notify(DM_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows an entry notification with Reply, Assign and Don't Recognize actions. It builds the
     * same base as sendNotif_DM but uses the entry channel and ID.
     */
    public void sendNotif_Entry(String title, String body, String large_icon_url){
        // Intent and Pending intent to open the main activity
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // Create a PendingIntent for the reply action to trigger the BroadcastReceiver
        Intent intent_reply = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_DMREPLY, REQUEST_CODE_DMREPLY);
        // Same request code and flag as the DM reply, so both kinds of notification share one
        // reply PendingIntent.
        PendingIntent pendingIntent_reply = PendingIntent.getBroadcast(this, REQUEST_CODE_DMREPLY, intent_reply, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create a PendingIntent for the assign vehicle action to trigger the BroadcastReceiver
        Intent intent_assign = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_ASSIGN, REQUEST_CODE_ASSIGN);
        // Each action needs its own request code. Extras don't count when the system matches
        // PendingIntents, so with one shared code all actions would collapse into a single
        // PendingIntent carrying the last extras.
        PendingIntent pendingIntent_assign = PendingIntent.getBroadcast(this, REQUEST_CODE_ASSIGN, intent_assign, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create a PendingIntent for the not known action to trigger the BroadcastReceiver
        Intent intent_notknown = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_NOTKNOWN, REQUEST_CODE_NOTKNOWN);
        PendingIntent pendingIntent_notknown = PendingIntent.getBroadcast(this, REQUEST_CODE_NOTKNOWN, intent_notknown, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification object
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ENTRY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_name)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH);

        // Use an inline reply action on Android N or higher, otherwise a plain one opening the app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Add a RemoteInput to allow text input from the notification
            RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_REPLY)
                    .setLabel("Enter a message to Resident Gate")
                    .build();

            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    android.R.drawable.sym_action_chat, "Reply", pendingIntent_reply)
                    .addRemoteInput(remoteInput)
                    .build();
            notificationBuilder.addAction(replyAction);
        } else {
            notificationBuilder.addAction(android.R.drawable.ic_menu_compass, "Reply", pendingIntent);
        }

        // Added after the reply action, so the buttons appear in the order Reply, Assign, Don't
        // Recognize.
        notificationBuilder.addAction(android.R.drawable.ic_menu_compass, "Assign", pendingIntent_assign)
                .addAction(android.R.drawable.ic_menu_directions, "Don't Recognize", pendingIntent_notknown);

        // Expandable text style
        NotificationCompat.BigTextStyle expandableTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(body);

        notificationBuilder.setStyle(expandableTextStyle);

        if (large_icon_url != null && !large_icon_url.isEmpty()) {
            //fetch and add the large icon for your notification
            Bitmap large_icon = getBitmapFromURL(large_icon_url);
            notificationBuilder.setLargeIcon(large_icon);

            // expandable image style
            NotificationCompat.BigPictureStyle expandableImageNotification = new NotificationCompat.BigPictureStyle()
                    .bigPicture(large_icon)
                    .bigLargeIcon(null);

            notificationBuilder.setStyle(expandableImageNotification);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the channel for Android O and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(ENTRY_CHANNEL_ID, "Entry Messages", NotificationManager.IMPORTANCE_HIGH));
        }

        // Build and show the notification
        notificationManager.notify(ENTRY_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows an entry notification whose extra action unassigns a vehicle, in place of Assign and
     * Don't Recognize.
     */
    public void sendNotif_AssignedEntry(String title, String body, String large_icon_url){
            // Intent and Pending intent to open the main activity
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            // Create a PendingIntent for the reply action to trigger the BroadcastReceiver
            Intent intent_reply = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_DMREPLY, REQUEST_CODE_DMREPLY);
            PendingIntent pendingIntent_reply = PendingIntent.getBroadcast(this, REQUEST_CODE_DMREPLY, intent_reply, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create a PendingIntent for the unassign vehicle action to trigger the BroadcastReceiver
            Intent intent_unassign = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_UNASSIGN, REQUEST_CODE_UNASSIGN);
            PendingIntent pendingIntent_unassign = PendingIntent.getBroadcast(this, 105, intent_unassign, PendingIntent.FLAG_UPDATE_CURRENT); // not 103: the gates' Open Gate PendingIntents use it

            // Build the notification object
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ENTRY_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_action_name)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH);

            // Use an inline reply action on Android N or higher, otherwise a plain one opening the app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Add a RemoteInput to allow text input from the notification
                RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_REPLY)
                        .setLabel("Enter a message to Resident Gate")
                        .build();

                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                        android.R.drawable.sym_action_chat, "Reply", pendingIntent_reply)
                        .addRemoteInput(remoteInput)
                        .build();
                notificationBuilder.addAction(replyAction);
            } else {
                notificationBuilder.addAction(android.R.drawable.ic_menu_compass, "Reply", pendingIntent);
            }

            // This notification has only two actions: Reply and Unassign Vehicle.
            notificationBuilder.addAction(android.R.drawable.ic_menu_compass, "Unassign Vehicle", pendingIntent_unassign);

            // Expandable text style
            NotificationCompat.BigTextStyle expandableTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(body);

            notificationBuilder.setStyle(expandableTextStyle);

            if (large_icon_url != null && !large_icon_url.isEmpty()) {
                //fetch and add the large icon for your notification
                Bitmap large_icon = getBitmapFromURL(large_icon_url);
                notificationBuilder.setLargeIcon(large_icon);

                // expandable image style
                NotificationCompat.BigPictureStyle expandableImageNotification = new NotificationCompat.BigPictureStyle()
                        .bigPicture(large_icon)
                        .bigLargeIcon(null);

                notificationBuilder.setStyle(expandableImageNotification);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Create the channel for Android O and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(ENTRY_CHANNEL_ID, "Entry Messages", NotificationManager.IMPORTANCE_HIGH));
            }

            // Build and show the notification
            notificationManager.notify(ENTRY_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows an entry notification for pedestrians, with Reply and Don't Recognize but no assign or
     * unassign action.
     */
    public void sendNotif_PedestrianEntry(String title, String body, String large_icon_url){
            // Intent and Pending intent to open the main activity
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            // Create a PendingIntent for the reply action to trigger the BroadcastReceiver
            Intent intent_reply = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_DMREPLY, REQUEST_CODE_DMREPLY);
            PendingIntent pendingIntent_reply = PendingIntent.getBroadcast(this, REQUEST_CODE_DMREPLY, intent_reply, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create a PendingIntent for the not known action to trigger the BroadcastReceiver
            Intent intent_notknown = new Intent(this, NotificationReceiver.class).putExtra(KEY_INTENT_NOTKNOWN, REQUEST_CODE_NOTKNOWN);
            // Uses request code 101, the same as the Don't Recognize action in sendNotif_Entry, so
            // both notifications point to one PendingIntent.
            PendingIntent pendingIntent_notknown = PendingIntent.getBroadcast(this, REQUEST_CODE_NOTKNOWN, intent_notknown, PendingIntent.FLAG_UPDATE_CURRENT);

            // Build the notification object
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ENTRY_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_action_name)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH);

            // Use an inline reply action on Android N or higher, otherwise a plain one opening the app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Add a RemoteInput to allow text input from the notification
                RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_REPLY)
                        .setLabel("Enter a message to Resident Gate")
                        .build();

                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                        android.R.drawable.sym_action_chat, "Reply", pendingIntent_reply)
                        .addRemoteInput(remoteInput)
                        .build();
                notificationBuilder.addAction(replyAction);
            } else {
                notificationBuilder.addAction(android.R.drawable.ic_menu_compass, "Reply", pendingIntent);
            }

            notificationBuilder.addAction(android.R.drawable.ic_menu_directions, "Don't Recognize", pendingIntent_notknown);

            // Expandable text style
            NotificationCompat.BigTextStyle expandableTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(body);

            notificationBuilder.setStyle(expandableTextStyle);

            if (large_icon_url != null && !large_icon_url.isEmpty()) {
                //fetch and add the large icon for your notification
                Bitmap large_icon = getBitmapFromURL(large_icon_url);
                notificationBuilder.setLargeIcon(large_icon);

                // expandable image style
                NotificationCompat.BigPictureStyle expandableImageNotification = new NotificationCompat.BigPictureStyle()
                        .bigPicture(large_icon)
                        .bigLargeIcon(null);

                notificationBuilder.setStyle(expandableImageNotification);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Create the channel for Android O and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(ENTRY_CHANNEL_ID, "Entry Messages", NotificationManager.IMPORTANCE_HIGH));
            }

            // Build and show the notification
            notificationManager.notify(ENTRY_NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Downloads and decodes the image synchronously, so the caller waits on the network. A
     * malformed URL or an I/O error prints the stack trace and returns null. decodeStream also
     * returns null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String link){
        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
