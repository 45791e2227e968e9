// Stand-in for the Firebase Cloud Messaging client (com.google.firebase:firebase-messaging): FCM needs Google's
// service and Play services, which cannot be had here. The push service's part (creating this service and handing
// it a message or a new token) is played by the test harness.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    // a data message arrived
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    // the registration token of this app changed
    public void onNewToken(String token) {
    }

    /**
     * Gives null here, unlike Firebase, where onBind is final and gives the service's binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
