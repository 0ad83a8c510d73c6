package cg.mboka.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Mboka — service de cloud messaging (FCM). Intercepte les messages d'appel
 * (data.type = call / call_end) et transmet tout le reste à PushNotificationsPlugin
 * pour que les notifications système + les listeners JS continuent de fonctionner.
 *
 * Un appel entrant n'est notifié que si l'app n'est pas au premier plan.
 */
public class MbokaMessagingService extends FirebaseMessagingService {

    /**
     * A channel keeps its sound and vibration once created; changes made in ensureChannel apply
     * only under a new channel id.
     */
    static final String CHANNEL_CALLS = "mboka_calls_v1";
    /**
     * One fixed id, so a new call replaces the notification of the previous one, and MainActivity
     * cancels it with this same id.
     */
    static final int NOTIF_CALL = 4242; // id unique de la notification d'appel

    /** callId de l'appel en cours (pour annuler au call_end). Une notif = un appel à la fois. */
    private static volatile String currentCallId = null;

    // Motif de vibration d'appel (attente, vibre, attente, vibre, ...)
    private static final long[] VIBRATION = {0, 800, 500, 800, 500, 800, 1500};

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data == null ? null : data.get("type");

        if ("call".equals(type)) {
            // App au premier plan → on ne montre PAS de notif (évite le doublon).
            if (!MainActivity.foreground) showIncomingCall(data);
            // Call messages never reach the plugin, so JS listeners do not receive them.
            return; // NE PAS forwarder au plugin → pas de notification parasite « call »
        }

        if ("call_end".equals(type)) {
            // Annule SI le call_end concerne bien l'appel affiché (callId identique) OU si
            // l'id n'est pas précisé : un call_end d'un appel PRÉCÉDENT arrivé après un
            // nouvel appel ne doit PAS supprimer la sonnerie du nouvel appel.
            String cid = data.get("callId");
            // Example: call A is shown, then call B arrives and sets currentCallId to B; a late
            // call_end for A no longer matches, so B keeps ringing. A call_end without callId
            // cancels whatever is shown.
            if (cid == null || cid.equals(currentCallId)) cancelCall();
            return;
        }

        // Tout le reste → comportement standard Capacitor (notification système + listeners).
        PushNotificationsPlugin.sendRemoteMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    /** URI brut de la sonnerie bundlée (res/raw/mboka_ringtone). */
    private Uri ringtoneUri(Context ctx) {
        int resId = ctx.getResources().getIdentifier("mboka_ringtone", "raw", ctx.getPackageName());
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + resId);
    }

    private void ensureChannel(Context ctx, NotificationManager nm) {
        // Channels exist from API 26; older releases get sound and vibration from the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_CALLS, "Appels entrants", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Sonnerie et écran allumé lors d'un appel Mboka");
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        ch.setSound(ringtoneUri(ctx), audio);
        ch.enableVibration(true);
        ch.setVibrationPattern(VIBRATION);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // visible sur l'écran verrouillé
        nm.createNotificationChannel(ch);
    }

    /** Construit et affiche la notification d'appel plein écran + réveille l'écran. */
    private void showIncomingCall(Map<String, String> data) {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // A missing callId becomes "", so that call is cancelled only by a call_end with no callId
        // or an empty one.
        String callId   = data.get("callId") == null ? "" : data.get("callId");
        String fromName = data.get("fromName");
        if (fromName == null || fromName.trim().isEmpty()) fromName = "Mboka";
        boolean video   = "1".equals(data.get("video"));
        currentCallId   = callId; // mémorise pour pouvoir l'annuler au call_end / décrochage

        ensureChannel(ctx, nm);

        // Tap (ou plein écran) → ouvre l'app directement sur l'appel, depuis l'écran verrouillé.
        Intent open = new Intent(ctx, MainActivity.class);
        // Action unique PAR appel et différente du lancement normal (no-action) → Android ne réutilise
        // PAS un PendingIntent d'un appel précédent (FLAG_UPDATE_CURRENT fusionnerait sinon les extras).
        open.setAction("mboka.INCOMING_CALL." + callId);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity on top receives onNewIntent
        // instead of a second instance being created.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(MainActivity.EXTRA_CALL, true);
        open.putExtra("callId", callId);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 or later;
        // UPDATE_CURRENT refreshes the extras of a matching one.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is always 7; PendingIntents differ only by the action set above, which
        // Intent.filterEquals compares.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7, open, piFlags);

        int smallIcon = ctx.getResources().getIdentifier("ic_stat_call", "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        if (smallIcon == 0) smallIcon = ctx.getApplicationInfo().icon; // fallback icône app

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, CHANNEL_CALLS)
                : new Notification.Builder(ctx);
        b.setSmallIcon(smallIcon)
         .setContentTitle(fromName)
         .setContentText(video ? "Appel vidéo entrant" : "Appel vocal entrant")
         .setCategory(Notification.CATEGORY_CALL)
         .setPriority(Notification.PRIORITY_MAX)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setAutoCancel(true)
         .setShowWhen(true)
         .setWhen(System.currentTimeMillis())
         .setContentIntent(pi)
         .setFullScreenIntent(pi, true); // réveille l'écran + UI par-dessus l'écran verrouillé

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no timeout is set, so the notification stays until it is cancelled.
            b.setTimeoutAfter(45000); // l'appel sonne max 45 s
        } else {
            // < Android 8 : pas de canal → son + vibration via la notification directement.
            b.setSound(ringtoneUri(ctx), AudioManager.STREAM_RING);
            b.setVibrate(VIBRATION);
        }

        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT; // fait sonner en boucle jusqu'à décroché/raccroché
        nm.notify(NOTIF_CALL, n);

        wakeScreen(ctx);
    }

    /** Réveille l'écran quelques secondes. */
    @SuppressWarnings("deprecation")
    private void wakeScreen(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                      | PowerManager.ACQUIRE_CAUSES_WAKEUP
                      | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = pm.newWakeLock(flags, "mboka:incoming_call");
            // The timeout releases the lock by itself; ON_AFTER_RELEASE keeps the screen on a
            // little longer after that.
            wl.acquire(10_000); // 10 s
        } catch (Exception ignore) {}
    }

    /** Annule la sonnerie + la notification d'appel (appel décroché / raccroché / annulé). */
    private void cancelCall() {
        // Cleared first, so no later call_end can match the call just cancelled.
        currentCallId = null;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_CALL);
        } catch (Exception ignore) {}
    }
}
