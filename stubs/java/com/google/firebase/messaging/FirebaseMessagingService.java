/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that is handed
 * each push as a RemoteMessage (onMessageReceived); here whoever delivers a push calls it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
