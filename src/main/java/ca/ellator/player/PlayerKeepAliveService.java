package ca.ellator.player;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the web player foregrounded:
 *
 *  - foreground service with an ongoing notification,
 *  - detects when the user has left MainActivity (Home gesture, recents,
 *    anything that backgrounds us) and relaunches it,
 *  - a fullScreenIntent notification as a second-line fire-and-forget that
 *    can bring the player back if the direct activity start is blocked,
 *  - backup AlarmManager launches via BootReceiver.
 */
public class PlayerKeepAliveService extends Service {

    /**
     * The keep-alive channel is low importance so the ongoing notice stays quiet. The relaunch
     * channel is high importance, which its full-screen intent relies on to show.
     */
    private static final String CHANNEL_ID = "ellator_keepalive";
    private static final String CHANNEL_ALERT = "ellator_relaunch";
    /**
     * Must differ from RELAUNCH_NOTIFY_ID so that cancelling the relaunch notice never removes the
     * foreground notice.
     */
    private static final int NOTIFY_ID = 42;
    private static final int RELAUNCH_NOTIFY_ID = 43;
    private static final long POLL_MS = 2000L;
    /**
     * For the first 60 s after onCreate, every relaunch attempt also schedules the alarm backups,
     * even when the UI comes back.
     */
    private static final long BOOT_GRACE_MS = 60_000L;

    /** (Re)start the service. Safe to call repeatedly. */
    public static final String ACTION_START = "ca.ellator.player.KEEPALIVE_START";
    /** Ask the service to bring the activity to the front. */
    public static final String ACTION_NUDGE = "ca.ellator.player.KEEPALIVE_NUDGE";
    /** Stop the service and tear down its notifications. The player activity keeps running. */
    public static final String ACTION_STOP = "ca.ellator.player.KEEPALIVE_STOP";

    /**
     * Main looper: the poll runs on the same thread as onStartCommand, so pollRunnable needs no
     * locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pollRunnable;
    private long startedAtElapsed;

    public static void start(Context ctx) {
        Context app = ctx.getApplicationContext();
        // cleanExit outranks every other setting: while it is set, nothing starts the service.
        if (PlayerPrefs.cleanExit(app)) return;
        // Only foreground-service ourselves when something actually needs
        // us alive: Auto-relaunch or Start on boot.
        if (!PlayerPrefs.autoRelaunch(app) && !PlayerPrefs.startOnBoot(app)) return;
        Intent i = new Intent(app, PlayerKeepAliveService.class).setAction(ACTION_START);
        try {
            // From O, onCreate must call startForeground soon after startForegroundService, and it
            // always does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(i);
            } else {
                app.startService(i);
            }
        } catch (Exception ignored) {
        }
    }

    public static void nudge(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (PlayerPrefs.cleanExit(app) || !PlayerPrefs.autoRelaunch(app)) return;
        // While the user is deliberately in system Settings, don't relaunch
        // right away; schedule delayed launches instead.
        if (PlayerPrefs.isSystemSettingsEscape(app)) {
            // Back off for 45 s and 90 s. These use the same request codes, 210 and 211, as the
            // denied-start fallback below.
            BootReceiver.scheduleLaunch(app, 45_000L, 210);
            BootReceiver.scheduleLaunch(app, 90_000L, 211);
            return;
        }
        Intent i = new Intent(app, PlayerKeepAliveService.class).setAction(ACTION_NUDGE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(i);
            } else {
                app.startService(i);
            }
        } catch (Exception ignored) {
            // Service start denied: schedule alarms so the player still
            // comes back shortly after.
            BootReceiver.scheduleLaunch(app, 500L, 210);
            BootReceiver.scheduleLaunch(app, 2_000L, 211);
        }
    }

    /** Stop the service and tear down the foreground notification; the player activity itself stays running. */
    public static void stop(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            Intent i = new Intent(app, PlayerKeepAliveService.class).setAction(ACTION_STOP);
            // onStartCommand sees ACTION_STOP, dismisses the relaunch notification, removes the foreground state and stopSelf()s.
            app.startService(i);
        } catch (Exception ignored) {
            // Background-start denial: fall back to stopService.
            try {
                app.stopService(new Intent(app, PlayerKeepAliveService.class));
            } catch (Exception ignored2) {}
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // elapsedRealtime keeps the grace window unaffected by wall-clock changes. It measures
        // time since service creation, not since boot.
        startedAtElapsed = SystemClock.elapsedRealtime();
        ensureChannels();
        // Going foreground here means a startForegroundService call is honoured even when
        // onStartCommand takes a stop branch.
        startAsForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // cleanExit alone stops the service, whatever the action, including the null action of a
        // sticky restart.
        if (ACTION_STOP.equals(action) || PlayerPrefs.cleanExit(this)) {
            stopPolling();
            stopForegroundSafe();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stop entirely when the user has turned off everything that depends on us.
        if (!PlayerPrefs.autoRelaunch(this) && !PlayerPrefs.startOnBoot(this)) {
            stopPolling();
            stopForegroundSafe();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Reposting notice 42 on every command is silent because of setOnlyAlertOnce.
        startAsForeground();
        startPolling();
        // A sticky restart delivers a null intent, so it never forces backups. Only the grace
        // window or a non-resumed UI can trigger them.
        boolean forceAlarmBackup = ACTION_NUDGE.equals(action) || ACTION_START.equals(action);
        maybeBringToFront(forceAlarmBackup);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    // ---- polling watchdog ----

    private void startPolling() {
        // Keeps a single poll chain. Without this, repeated commands would stack runnables and
        // poll faster than POLL_MS.
        if (pollRunnable != null) return;
        pollRunnable = new Runnable() {
            @Override public void run() {
                maybeBringToFront(false);
                // The runnable reschedules itself. Only stopPolling ends the chain.
                handler.postDelayed(this, POLL_MS);
            }
        };
        handler.postDelayed(pollRunnable, POLL_MS);
    }

    private void stopPolling() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    private void maybeBringToFront(boolean forceAlarmBackup) {
        if (PlayerPrefs.cleanExit(this)) {
            // Polling continues until onDestroy calls stopPolling.
            stopSelf();
            return;
        }
        // System Settings open deliberately. Don't fight the
        // user — return them in their own time.
        if (PlayerPrefs.isSystemSettingsEscape(this)) {
            return;
        }
        if (!PlayerPrefs.autoRelaunch(this)) {
            return;
        }
        // Player UI already in front: nothing to do.
        if (MainActivity.isUiResumed()) {
            return;
        }

        // Example: with BOOT_GRACE_MS = 60_000, a poll 45 s after onCreate is early, and one at 61
        // s is not.
        boolean early = (SystemClock.elapsedRealtime() - startedAtElapsed) < BOOT_GRACE_MS;

        // Path 1 — recycle the existing task.
        moveTasksToFront();
        // Path 2 — direct activity start. May fail on devices with background-
        // activity-launch blocking, which is what path 3 then covers.
        try {
            // Same flags as activityPendingIntent, so an existing MainActivity is reused instead
            // of stacked.
            Intent launch = new Intent(this, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launch);
        } catch (Exception ignored) {
        }
        // Path 3 — fullScreenIntent notification.
        fireRelaunchNotification();
        // Layer backup AlarmManager-driven launches so a delayed/killed first attempt still gets a re-show.
        if (forceAlarmBackup || early || !MainActivity.isUiResumed()) {
            // isUiResumed is read again after the launch attempts. Alarms fire at 0.4, 1.5, 4 and
            // 10 s with codes 201–204.
            BootReceiver.scheduleLaunch(this, 400L, 201);
            BootReceiver.scheduleLaunch(this, 1500L, 202);
            BootReceiver.scheduleLaunch(this, 4000L, 203);
            BootReceiver.scheduleLaunch(this, 10_000L, 204);
        }
    }

    private void moveTasksToFront() {
        try {
            ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return;
            // getAppTasks lists only this app's tasks. Each one is moved separately so that a
            // single failure does not skip the rest.
            for (ActivityManager.AppTask t : am.getAppTasks()) {
                try { t.moveToFront(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        }
    }

    private void ensureChannels() {
        // Channels exist only from O. Below that, the builder ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
            "EllaTor player keep-alive",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps the EllaTor player on screen after Home or reboot");
        ch.setShowBadge(false);
        // Creating an existing channel again does not change its importance, so a user's changes
        // survive each onCreate.
        nm.createNotificationChannel(ch);

        NotificationChannel alert = new NotificationChannel(CHANNEL_ALERT,
            "EllaTor player relaunch",
            NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("Brings the player back after Home");
        alert.setShowBadge(false);
        alert.enableVibration(false);
        nm.createNotificationChannel(alert);
    }

    private void startAsForeground() {
        // Request code 0, versus 43 for the relaunch notice, keeps the two PendingIntents
        // distinct. Otherwise FLAG_UPDATE_CURRENT would make them one.
        PendingIntent pi = activityPendingIntent(/* requestCode = */ 0);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("EllaTor Player")
            .setContentText("Keeping the display player on screen")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The foreground service type is required from API 34. If the typed call throws,
                // the untyped call below is tried.
                startForeground(NOTIFY_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } catch (Exception e) {
            // If this also fails, the service keeps running without foreground state.
            try { startForeground(NOTIFY_ID, n); } catch (Exception ignored) {}
        }
    }

    private void fireRelaunchNotification() {
        try {
            PendingIntent pi = activityPendingIntent(/* requestCode = */ RELAUNCH_NOTIFY_ID);
            // Auto-cancel plus an 8 s timeout keep the alert from lingering once the player is
            // back.
            Notification n = new NotificationCompat.Builder(this, CHANNEL_ALERT)
                .setContentTitle("EllaTor Player")
                .setContentText("Returning to the display")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, /* highPriority = */ true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setTimeoutAfter(8000)
                .build();
            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(RELAUNCH_NOTIFY_ID, n);
        } catch (Exception ignored) {
        }
    }

    private PendingIntent activityPendingIntent(int requestCode) {
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // IMMUTABLE: the launch intent is fixed, and an explicit mutability flag is mandatory when
        // targeting S or later.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, requestCode, launch, flags);
    }

    /** Remove the relaunch notification and leave foreground state — invoked on ACTION_STOP / cleanExit. */
    private void stopForegroundSafe() {
        try {
            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Only the relaunch notice needs a direct cancel. STOP_FOREGROUND_REMOVE clears notice
            // 42.
            if (nm != null) nm.cancel(RELAUNCH_NOTIFY_ID);
        } catch (Exception ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Exception ignored) {}
    }
}
