/*
 * Stand-in for Firebase Cloud Messaging's service, which needs Firebase's servers. Delivering a
 * message is the host's part: the code that plays Firebase creates the service the Android way
 * and calls onMessageReceived. By default each callback does nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {}

    public void onNewToken(String token) {}

    public void onDeletedMessages() {}
}
