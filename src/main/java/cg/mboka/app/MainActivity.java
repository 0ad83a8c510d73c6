package cg.mboka.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

/*
 * Activity principale (BridgeActivity de Capacitor).
 *
 * Appel entrant :
 *  1) L'intent « appel reçu » porte l'extra booléen EXTRA_CALL. On le détecte
 *     dans onCreate / onNewIntent, et on ACTIVE le mode « sur l'écran verrouillé »
 *     + le réveil de l'écran (setShowWhenLocked / setTurnScreenOn / KEEP_SCREEN_ON).
 *     On ÉTEINT ce mode dès que l'Activity n'est plus visible (onStop).
 *  2) Sur Android 14+, on demande une fois la permission « notifications plein écran »
 *     (NotificationManager.canUseFullScreenIntent), ce qui permet au full-screen intent
 *     du service de s'afficher écran verrouillé.
 *  3) `foreground` sert au MessagingService pour ne PAS notifier si l'app est ouverte.
 */
public class MainActivity extends BridgeActivity {

    public static final String EXTRA_CALL = "mboka_call"; // = extra booléen posé par MbokaMessagingService

    /** true tant que l'Activity est au premier plan (lu par MbokaMessagingService).
     *  volatile : écrit par l'UI, lu par le thread de service de messagerie. */
    public static volatile boolean foreground = false;

    /** vrai tant qu'on est en mode « sur l'écran verrouillé » (appel en cours depuis
     *  l'écran de verrouillage) → sert à le désactiver en sortant. */
    private boolean overLock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleCallIntent(getIntent());
        askFullScreenPermissionOnce();
    }

    /** Activity déjà existante : le nouvel intent arrive ici. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with this call intent instead of the intent the Activity was
        // first started with.
        setIntent(intent);
        handleCallIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause and set after super.onResume, so the flag is true only
        // while the Activity is fully resumed.
        foreground = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop rather than on pause, so the Activity stays above the lock screen while
        // it is still partly visible, e.g. behind a dialog.
        if (overLock) allowOverLock(false); // l'Activity n'est plus visible → on repasse normal
    }

    /** Si l'intent vient d'un appel entrant : on autorise l'affichage sur l'écran
     *  verrouillé + le réveil écran, et on efface la notif d'appel du tiroir. */
    private void handleCallIntent(Intent intent) {
        // A missing extra counts as false, so normal launches and intents already handled leave
        // the lock-screen mode untouched.
        if (intent == null || !intent.getBooleanExtra(EXTRA_CALL, false)) return;
        intent.removeExtra(EXTRA_CALL); // évite de re-déclencher avec le même intent
        allowOverLock(true);
        // Le full-screen a ouvert l'UI → on retire la notification du tiroir.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id as the call notification posted by the service; only that notification is
            // removed.
            if (nm != null) nm.cancel(MbokaMessagingService.NOTIF_CALL);
        } catch (Exception ignore) {}
    }

    /** Active/désactive l'affichage par-dessus l'écran verrouillé + le réveil écran. */
    private void allowOverLock(boolean on) {
        overLock = on;
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases use the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        } else {
            int f = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (on) getWindow().addFlags(f); else getWindow().clearFlags(f);
        }
        // Garde l'écran allumé pendant l'appel (et toute la durée où on est ici).
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Sur Android 14+, le full-screen intent de la notif d'appel n'est affiché que si
     *  cette permission est accordée. On la demande UNE fois via l'écran système,
     *  avec un message explicatif. */
    private void askFullScreenPermissionOnce() {
        // canUseFullScreenIntent and its settings screen exist only from API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return; // pas nécessaire < Android 14
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || nm.canUseFullScreenIntent()) return; // déjà accordé
            SharedPreferences sp = getSharedPreferences("mboka_native", MODE_PRIVATE);
            if (sp.getBoolean("fsi_asked", false)) return; // déjà demandé, on n'embête plus
            // The flag is saved before the settings screen opens, so the prompt is never shown
            // twice, even if startActivity throws or the user declines.
            sp.edit().putBoolean("fsi_asked", true).apply();
            Toast.makeText(this,
                    "Autorisez les notifications plein écran pour que Mboka réveille l'écran lors d'un appel.",
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignore) {}
    }
}
