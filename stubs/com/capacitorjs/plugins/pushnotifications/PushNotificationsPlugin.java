/*
 * Stand-in for Capacitor's push notifications plugin, which hands cloud messages and tokens on to
 * the web app's listeners. Maven Central does not serve it, and the web app is not in this
 * repository: it keeps what it is handed where the web app's side would read it.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationsPlugin {

    public static volatile RemoteMessage lastMessage;
    public static volatile String lastToken;

    /**
     * Each call only overwrites the static field, so only the latest message or token stays
     * readable.
     */
    public static void sendRemoteMessage(RemoteMessage message) {
        lastMessage = message;
    }

    public static void onNewToken(String token) {
        lastToken = token;
    }
}
