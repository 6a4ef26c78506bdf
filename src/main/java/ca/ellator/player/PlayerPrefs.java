package ca.ellator.player;

import android.content.Context;
import android.content.SharedPreferences;

/** Player configuration and runtime flags, persisted in SharedPreferences. */
final class PlayerPrefs {

    /**
     * Every flag lives in this one private file. The service, the activity and the receivers share
     * it through the application context.
     */
    private static final String PREFS = "ellator_player";

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean lockEnabled(Context context) {
        return prefs(context).getBoolean("lockEnabled", false);
    }

    static String lockPassword(Context context) {
        return prefs(context).getString("lockPassword", "");
    }

    static boolean startOnBoot(Context context) {
        // startOnBoot, autoRelaunch and homeOverride default to true. A fresh install therefore
        // keeps the player alive before any config is applied.
        return prefs(context).getBoolean("startOnBoot", true);
    }

    static boolean autoRelaunch(Context context) {
        return prefs(context).getBoolean("autoRelaunch", true);
    }

    static boolean homeOverride(Context context) {
        return prefs(context).getBoolean("homeOverride", true);
    }

    static void setHomeOverride(Context context, boolean value) {
        prefs(context).edit().putBoolean("homeOverride", value).apply();
    }

    /**
     * Mark a window during which the watchdog should NOT auto-relaunch the player, because the user is deliberately interacting with system Settings.
     *
     * The window lasts at least 30 seconds.
     */
    static void beginSystemSettingsEscape(Context context, long durationMs) {
        // Example: a durationMs of 10_000 gives a 30 s window, and 120_000 gives 120 s. The
        // deadline is wall-clock time, so changing the device time shifts it.
        long until = System.currentTimeMillis() + Math.max(30_000L, durationMs);
        prefs(context).edit().putLong("settingsEscapeUntil", until).apply();
    }

    /** True while the no-relaunch window is open. */
    static boolean isSystemSettingsEscape(Context context) {
        // A missing key reads as 0, so no window is open by default.
        return System.currentTimeMillis() < prefs(context).getLong("settingsEscapeUntil", 0L);
    }

    /** Close the no-relaunch window. */
    static void clearSystemSettingsEscape(Context context) {
        prefs(context).edit().remove("settingsEscapeUntil").apply();
    }

    /**
     * "I chose to close this" flag. While set, nothing may silently bring the player back.
     */
    static boolean cleanExit(Context context) {
        // Defaults to false, so relaunching is allowed until the user chooses to close.
        return prefs(context).getBoolean("cleanExit", false);
    }

    static void setCleanExit(Context context, boolean value) {
        prefs(context).edit().putBoolean("cleanExit", value).apply();
    }

    /** True once the one-time battery prompt has been shown. */
    static boolean batteryPromptShown(Context context) {
        return prefs(context).getBoolean("batteryPromptShown", false);
    }

    static void setBatteryPromptShown(Context context, boolean value) {
        prefs(context).edit().putBoolean("batteryPromptShown", value).apply();
    }

    /** True once the one-time home app setup prompt has been shown. */
    static boolean homeSetupPromptShown(Context context) {
        return prefs(context).getBoolean("homeSetupPromptShown", false);
    }

    static void setHomeSetupPromptShown(Context context, boolean value) {
        prefs(context).edit().putBoolean("homeSetupPromptShown", value).apply();
    }

    /** Stash the path of the APK pending installation; null is stored as "". */
    static void setPendingUpdateApk(Context context, String absolutePath) {
        // Storing "" instead of null lets readers test only isEmpty().
        prefs(context).edit().putString("pendingUpdateApk", absolutePath == null ? "" : absolutePath).apply();
    }

    static String pendingUpdateApk(Context context) {
        return prefs(context).getString("pendingUpdateApk", "");
    }

    static void applyConfig(Context context, boolean lockEnabled, String lockPassword,
                            boolean startOnBoot, boolean autoRelaunch, boolean homeOverride) {
        // One apply() writes all five settings together, so readers never see half a config. A
        // null password becomes "".
        prefs(context).edit()
            .putBoolean("lockEnabled", lockEnabled)
            .putString("lockPassword", lockPassword == null ? "" : lockPassword)
            .putBoolean("startOnBoot", startOnBoot)
            .putBoolean("autoRelaunch", autoRelaunch)
            .putBoolean("homeOverride", homeOverride)
            .apply();
    }

    /**
     * Layout mute / captions state. Default: muted, captions off.
     */
    static boolean layoutMuted(Context context) {
        return prefs(context).getBoolean("layoutMuted", true);
    }

    static boolean layoutCaptions(Context context) {
        return prefs(context).getBoolean("layoutCaptions", false);
    }

    static void setLayoutAv(Context context, boolean muted, boolean captions) {
        prefs(context).edit()
            .putBoolean("layoutMuted", muted)
            .putBoolean("layoutCaptions", captions)
            .apply();
    }

    /**
     * One-shot A/V command, consumed once by {@link #takePendingAvCommand}. null is stored as "".
     */
    static void setPendingAvCommand(Context context, String command) {
        prefs(context).edit().putString("pendingAvCommand", command == null ? "" : command).apply();
    }

    /** Read the pending A/V command and clear it in the same step so a command is consumed exactly once. Returns "" when there is nothing pending. */
    static String takePendingAvCommand(Context context) {
        String cmd = prefs(context).getString("pendingAvCommand", "");
        // Nothing to remove when nothing is pending.
        if (cmd == null || cmd.isEmpty()) return "";
        prefs(context).edit().remove("pendingAvCommand").apply();
        return cmd;
    }

    private PlayerPrefs() {}
}
