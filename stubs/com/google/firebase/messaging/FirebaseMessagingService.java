/*
 * Stand-in for Firebase Cloud Messaging's service, the client of Google's messaging server.
 * Its library is served, but its dependencies do not resolve from Maven Central. Android starts
 * the subclass for each cloud message; the host's part calls onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Starting this stub with an intent only does what Service does; the real service turns each
 * delivered message into an onMessageReceived call, so the tests call that method directly.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
