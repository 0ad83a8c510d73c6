/*
 * Robolectric tests of how MbokaMessagingService routes cloud messages. Data with type call posts
 * a ringing full-screen notification under NOTIF_CALL and holds a wake lock for between nine and
 * eleven seconds. Type call_end cancels that notification when the callId matches or is absent.
 * Any other message, and any new token, goes unchanged to the push plugin. Each test calls
 * onMessageReceived directly and reads the results from the shadow notification manager, the
 * latest wake lock and the plugin's static fields, which setUp resets together with
 * MainActivity.foreground.
 */
package cg.mboka.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MbokaMessagingServiceTest {

    private MbokaMessagingService service;
    private NotificationManager nm;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        MainActivity.foreground = false;
        PushNotificationsPlugin.lastMessage = null;
        service = Robolectric.setupService(MbokaMessagingService.class);
        nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications = shadowOf(nm);
    }

    /**
     * Takes alternating keys and values: message("type", "call", "callId", "c1") gives data
     * {type=call, callId=c1}. Arguments must come in pairs, because an odd count makes
     * keysAndValues[i + 1] out of range. The method is package-private so MainActivityTest can
     * reuse it.
     */
    static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("mboka@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) b.addData(keysAndValues[i], keysAndValues[i + 1]);
        return b.build();
    }

    private Notification call() {
        return notifications.getNotification(MbokaMessagingService.NOTIF_CALL);
    }

    @Test
    public void incomingCallRingsFullScreenAndWakesTheScreen() {
        service.onMessageReceived(message("type", "call", "callId", "c1", "fromName", "Aline", "video", "1"));

        // Sound, vibration and importance are checked on the channel, because from Android 8
        // onwards the channel and not the notification decides them.
        NotificationChannel ch = nm.getNotificationChannel("mboka_calls_v1");
        assertEquals("Appels entrants", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertEquals("android.resource://cg.mboka.app/" + R.raw.mboka_ringtone, ch.getSound().toString());
        // Timings are in milliseconds, alternating off and on from a 0 ms start: three 800 ms
        // buzzes 500 ms apart, then 1500 ms of silence.
        assertArrayEquals(new long[] {0, 800, 500, 800, 500, 800, 1500}, ch.getVibrationPattern());

        Notification n = call();
        assertEquals("mboka_calls_v1", n.getChannelId());
        assertEquals("Aline", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Appel vidéo entrant", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(R.drawable.ic_stat_call, n.getSmallIcon().getResId());
        // The notification times out after 45 s, and FLAG_INSISTENT repeats its sound until then
        // or until it is cancelled.
        assertEquals(45000, n.getTimeoutAfter());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // Tapping the notification and the full-screen launch use the same PendingIntent.
        assertSame(n.contentIntent, n.fullScreenIntent);
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The action carries the callId because PendingIntent matching ignores extras; with a
        // shared action, a second call's intent would match the first call's.
        assertEquals("mboka.INCOMING_CALL.c1", open.getAction());
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_CALL, false));
        assertEquals("c1", open.getStringExtra("callId"));

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Checking at 9 s (still held) and again at 11 s (released) bounds the wake lock's timed
        // release between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(lock.isHeld());
    }

    @Test
    public void titleFallsBackToMbokaAndTextTellsVoiceFromVideo() {
        service.onMessageReceived(message("type", "call", "callId", "c1"));
        assertEquals("Mboka", call().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Appel vocal entrant", call().extras.getString(Notification.EXTRA_TEXT));

        // A blank fromName falls back to Mboka like a missing one, and video "0" gives the voice
        // text like a missing value; only "1" gives the video text.
        service.onMessageReceived(message("type", "call", "callId", "c2", "fromName", "  ", "video", "0"));
        assertEquals("Mboka", call().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Appel vocal entrant", call().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void callWhileTheAppIsInTheForegroundShowsNothing() {
        // With the app in front, a call posts nothing and is not passed on to the plugin either.
        MainActivity.foreground = true;
        service.onMessageReceived(message("type", "call", "callId", "c1", "fromName", "Aline"));
        assertNull(call());
        assertNull(PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void callEndCancelsTheShownCall() {
        service.onMessageReceived(message("type", "call", "callId", "c1"));
        service.onMessageReceived(message("type", "call_end", "callId", "c1"));
        assertNull(call());
    }

    @Test
    public void lateCallEndOfAnOlderCallLeavesTheNewerRingingAndOneWithoutIdEndsIt() {
        service.onMessageReceived(message("type", "call", "callId", "old", "fromName", "A"));
        service.onMessageReceived(message("type", "call", "callId", "new", "fromName", "B"));
        // The older call's end leaves the newer call ringing, even though both calls share the
        // NOTIF_CALL id.
        service.onMessageReceived(message("type", "call_end", "callId", "old"));
        assertEquals("B", call().extras.getString(Notification.EXTRA_TITLE));

        // A call_end without a callId cancels whatever call is showing.
        service.onMessageReceived(message("type", "call_end"));
        assertNull(call());
    }

    @Test
    public void otherMessagesGoToThePluginUnchanged() {
        RemoteMessage chat = message("type", "chat", "body", "Mbote");
        service.onMessageReceived(chat);
        // assertSame shows the very message object is handed on, not a copy.
        assertSame(chat, PushNotificationsPlugin.lastMessage);

        // A message with no type at all is treated like any non-call type.
        RemoteMessage untyped = message("body", "Mbote");
        service.onMessageReceived(untyped);
        assertSame(untyped, PushNotificationsPlugin.lastMessage);
        assertNull(call());
    }

    @Test
    public void newTokenGoesToThePlugin() {
        service.onNewToken("token-1");
        assertEquals("token-1", PushNotificationsPlugin.lastToken);
    }
}
