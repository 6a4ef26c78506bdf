/*
 * Sorts incoming broadcasts into four cases: boot (including two quick-boot actions), user unlock,
 * replacement of this package, and ACTION_RESTART; it ignores every other action. Each case checks
 * PlayerPrefs flags (clean exit, auto relaunch, start on boot, settings escape) before starting
 * PlayerKeepAliveService. It then tries an immediate MainActivity start and queues alarm-clock
 * PendingIntents at increasing delays as retries in case a background start is blocked.
 * scheduleLaunch is also called from other classes, and the request code decides which alarms
 * replace each other.
 */
package ca.ellator.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relaunches the player after boot, package replacement, unlock or a restart request,
 * using alarm-clock PendingIntents as retries.
 */
public class BootReceiver extends BroadcastReceiver {

    /** Custom action requesting a player restart. */
    public static final String ACTION_RESTART = "ca.ellator.player.RESTART";

    /**
     * Base request code. The cases below add offsets (+1 to +8), so each retry gets its own
     * PendingIntent; reusing a code matches the same PendingIntent, and AlarmManager then replaces
     * that earlier alarm instead of adding one.
     */
    private static final int REQ_LAUNCH = 77;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        // Two vendor quick-boot actions count as boot alongside the standard and locked-boot
        // completions.
        boolean boot =
                Intent.ACTION_BOOT_COMPLETED.equals(action)
                        || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                        || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                        || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
        boolean userPresent = Intent.ACTION_USER_PRESENT.equals(action);
        boolean replaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        boolean restart = ACTION_RESTART.equals(action);

        if (!boot && !userPresent && !replaced && !restart) return;

        if (boot) {
            // Fresh boot — reset cleanExit (system restart is not the operator manually closing).
            PlayerPrefs.setCleanExit(context, false);
            // An escape window left from before a reboot would otherwise keep blocking relaunches.
            PlayerPrefs.clearSystemSettingsEscape(context);
            // With start-on-boot off, the flags are still reset but nothing is launched.
            if (!PlayerPrefs.startOnBoot(context)) return;
            PlayerKeepAliveService.start(context);
            tryStartNow(context);
            // Retries at 2.5 s, 8 s, 20 s and 45 s after boot, using request codes 78, 79, 80 and
            // 83.
            scheduleLaunch(context, 2500L, REQ_LAUNCH + 1);
            scheduleLaunch(context, 8000L, REQ_LAUNCH + 2);
            scheduleLaunch(context, 20000L, REQ_LAUNCH + 3);
            scheduleLaunch(context, 45000L, REQ_LAUNCH + 6);
            return;
        }

        if (userPresent) {
            // Screen wake / user unlocks — relaunch if the operator didn't close cleanly.
            if (PlayerPrefs.cleanExit(context)) return;
            if (!PlayerPrefs.autoRelaunch(context)) return;
            // Not over a settings or install confirmation screen opened from the player.
            if (PlayerPrefs.isSystemSettingsEscape(context)) return;
            // A single 1.5 s retry with code 82 backs up the immediate start.
            PlayerKeepAliveService.start(context);
            tryStartNow(context);
            scheduleLaunch(context, 1500L, REQ_LAUNCH + 5);
            return;
        }

        if (replaced) {
            // APK updated. Treat as an interruption so the player auto-relaunches.
            PlayerPrefs.setCleanExit(context, false);
            PlayerPrefs.clearSystemSettingsEscape(context);
            // The stored APK path is only needed by ApkInstallResultReceiver's VIEW fallback, and
            // it is cleared once the update has landed.
            PlayerPrefs.setPendingUpdateApk(context, "");
            if (PlayerPrefs.autoRelaunch(context)) {
                // Auto relaunch also switches on the home override, which HomeOverrideService
                // requires before it reclaims the foreground.
                PlayerPrefs.setHomeOverride(context, true);
            }
            // Launch goes ahead if either start-on-boot or auto relaunch is on.
            if (!PlayerPrefs.startOnBoot(context) && !PlayerPrefs.autoRelaunch(context)) return;
            PlayerKeepAliveService.start(context);
            tryStartNow(context);
            // Short retries at 400 ms, 1.2 s and 3 s, because the replaced package is running
            // again at once.
            scheduleLaunch(context, 400L, REQ_LAUNCH + 4);
            scheduleLaunch(context, 1200L, REQ_LAUNCH + 7);
            scheduleLaunch(context, 3000L, REQ_LAUNCH + 8);
            return;
        }

        // RESTART action: if the player closed cleanly (operator intentionally quit), do not relaunch.
        if (PlayerPrefs.cleanExit(context)) return;
        // System settings were opened from the player — do not relaunch over them.
        if (PlayerPrefs.isSystemSettingsEscape(context)) return;
        if (!PlayerPrefs.autoRelaunch(context)) return;
        PlayerKeepAliveService.start(context);
        tryStartNow(context);
        // A delay of 0 is raised to 300 ms inside scheduleLaunch; code 77 is shared with the
        // single-argument overload, so those alarms replace each other.
        scheduleLaunch(context, 0L, REQ_LAUNCH);
    }

    /**
     * Direct start; on newer Android versions a start from the background can throw or be refused,
     * so failures are swallowed and the alarms act as retries.
     */
    private static void tryStartNow(Context context) {
        try {
            Context app = context.getApplicationContext();
            Intent launch = new Intent(app, MainActivity.class);
            launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            app.startActivity(launch);
        } catch (Exception ignored) {
            // Background start blocked — the scheduled alarms retry
        }
    }

    public static void scheduleLaunch(Context context, long delayMs) {
        scheduleLaunch(context, delayMs, REQ_LAUNCH);
    }

    /**
     * Queues a MainActivity start as an exact alarm-clock alarm; if AlarmManager is missing it
     * starts the activity at once, and if anything throws it tries a plain direct start.
     */
    public static void scheduleLaunch(Context context, long delayMs, int requestCode) {
        Context app = context.getApplicationContext();
        try {
            Intent launch = new Intent(app, MainActivity.class);
            launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12+;
            // UPDATE_CURRENT reuses an existing PendingIntent for the same code with the latest
            // extras.
            int piFlags =
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(app, requestCode, launch, piFlags);

            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                app.startActivity(launch);
                return;
            }
            // Delays under 300 ms are raised to 300 ms: 0 becomes 300, while 1200 stays 1200.
            long delay = Math.max(300L, delayMs);
            long wallAt = System.currentTimeMillis() + delay;
            // setAlarmClock takes wall-clock time, so the delay is added to currentTimeMillis; it
            // can throw SecurityException where exact alarms are not permitted, which lands in the
            // catch below.
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(wallAt, pi);
            am.setAlarmClock(info, pi);
        } catch (Exception e) {
            // Last resort with only NEW_TASK and SINGLE_TOP; if this also fails, the request is
            // dropped.
            try {
                Intent launch = new Intent(app, MainActivity.class);
                launch.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                app.startActivity(launch);
            } catch (Exception ignored) {
                // Nothing more to do
            }
        }
    }
}
