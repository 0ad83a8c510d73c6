/*
 * Robolectric tests of how MainActivity reacts to being launched. A plain launch from the launcher
 * must leave other notifications alone and ask once for the full-screen-intent permission. A
 * launch or new intent carrying the call notification's intent must show the activity over the
 * lock screen until it stops, and must clear that notification. Call intents come from running
 * MbokaMessagingService on a call message and reading the intent saved inside its full-screen
 * PendingIntent, so these tests also depend on that service. MainActivity.foreground is static and
 * outlives each test's activities, which is why setUp resets it.
 */
package cg.mboka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        MainActivity.foreground = false;
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    /**
     * A plain home-screen launch with no call extra, used as the baseline against the call intent.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    /** The intent of the call notification that MbokaMessagingService posts. */
    private Intent callIntent() {
        // Posting through the real service makes the test's call intent exactly what the
        // notification would deliver; the shadow exposes the intent wrapped inside the
        // PendingIntent.
        Robolectric.setupService(MbokaMessagingService.class)
                .onMessageReceived(MbokaMessagingServiceTest.message("type", "call", "callId", "c1"));
        Notification n = shadowOf(nm).getNotification(MbokaMessagingService.NOTIF_CALL);
        return shadowOf(n.fullScreenIntent).getSavedIntent();
    }

    /**
     * Checks the three window states that together put the activity over a locked screen:
     * show-when-locked, turn-screen-on and the keep-screen-on flag; with on false, all three must
     * be off.
     */
    private static void assertOverLock(Activity a, boolean on) {
        assertEquals(on, shadowOf(a).getShowWhenLocked());
        assertEquals(on, shadowOf(a).getTurnScreenOn());
        int flags = a.getWindow().getAttributes().flags;
        assertEquals(on, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void launchOpensTheAppAndAsksForFullScreenNotifications() {
        // A foreign notification with id 7 must survive a normal launch.
        nm.notify(7, new Notification());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();

        assertFalse(a.isFinishing());
        assertOverLock(a, false);
        assertNotNull(shadowOf(nm).getNotification(7));
        assertEquals("Autorisez les notifications plein écran pour que Mboka réveille l'écran lors d'un appel.",
                ShadowToast.getTextOfLatestToast());
        // The permission request opens the system settings page for this package, started after
        // the explanatory toast.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        assertEquals("package:cg.mboka.app", settings.getDataString());
        // fsi_asked in the mboka_native preferences records that the request was made.
        assertTrue(app.getSharedPreferences("mboka_native", Context.MODE_PRIVATE).getBoolean("fsi_asked", false));
    }

    @Test
    public void fullScreenPermissionIsAskedOnceAndNotWhenGranted() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertNotNull(shadowOf(first).getNextStartedActivity());
        // With fsi_asked already set, a second launch starts nothing and shows no toast, so the
        // count stays at one.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());

        // Clearing the preferences removes fsi_asked, so from here only a granted permission can
        // stop the request.
        app.getSharedPreferences("mboka_native", Context.MODE_PRIVATE).edit().clear().commit();
        INotificationManager system = NotificationManager.getService();
        // Wraps the notification service in a proxy that answers canUseFullScreenIntent with true
        // and forwards every other call to the original, so NotificationManager reports the
        // permission as granted.
        INotificationManager granting = (INotificationManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {INotificationManager.class},
                (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent")
                        ? Boolean.TRUE : method.invoke(system, args));
        // NotificationManager keeps its service in the static sService, which is where the
        // activity's check reaches it; the finally block puts the original back so later code does
        // not see the proxy.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", granting);
        try {
            MainActivity granted = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
            assertNull(shadowOf(granted).getNextStartedActivity());
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", system);
        }
    }

    @Test
    public void callNotificationOpensTheAppOverTheLockScreenUntilItStops() {
        Intent call = callIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, call).setup();
        MainActivity a = controller.get();

        assertOverLock(a, true);
        // Opening from the call removes the ringing notification, and EXTRA_CALL is taken off the
        // activity's intent once it has been used.
        assertNull(shadowOf(nm).getNotification(MbokaMessagingService.NOTIF_CALL));
        assertFalse(a.getIntent().hasExtra(MainActivity.EXTRA_CALL));

        // Pausing and stopping turns all three lock-screen states off again.
        controller.pause().stop();
        assertOverLock(a, false);
    }

    @Test
    public void callIntentBroughtToTheRunningAppBecomesItsIntent() {
        // The app is already running but stopped, so the call reaches it through onNewIntent and
        // not through onCreate.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher()).setup().pause().stop();
        Intent call = callIntent();
        controller.newIntent(call);
        MainActivity a = controller.get();

        // assertSame shows the new intent becomes the activity's intent itself, not a copy, so
        // removing EXTRA_CALL is visible on the caller's object.
        assertSame(call, a.getIntent());
        assertOverLock(a, true);
        assertNull(shadowOf(nm).getNotification(MbokaMessagingService.NOTIF_CALL));
        assertFalse(call.hasExtra(MainActivity.EXTRA_CALL));
    }

    @Test
    public void foregroundIsTrueFromResumeUntilPause() {
        // create and start alone leave foreground false; only resume sets it and pause clears it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).create().start();
        assertFalse(MainActivity.foreground);
        controller.resume();
        assertTrue(MainActivity.foreground);
        controller.pause();
        assertFalse(MainActivity.foreground);
    }
}
