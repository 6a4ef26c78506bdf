/*
 * Static helpers for the kiosk home setup. They classify a foreground package name as a stock
 * launcher or as one to leave alone, check whether this app resolves as the default HOME activity,
 * and check whether HomeOverrideService appears among the enabled accessibility services.
 * statusLine combines those checks with the PlayerPrefs override flag. The open methods send the
 * user to the system screens for choosing the home app or enabling accessibility, each falling
 * back through less specific intents and finally a toast with manual directions.
 * bringPlayerToFront moves an existing app task forward, else starts MainActivity, else schedules
 * a BootReceiver alarm.
 */
package ca.ellator.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps EllaTor Player as the active home (kiosk). Stock TV launchers are recognized so
 * the player can be brought back to the foreground when one of them appears.
 */
final class HomeLauncher {

    /** Built-in Google TV / vendor launchers to replace with EllaTor on Home. */
    static final Set<String> STOCK_HOME_PACKAGES = new HashSet<>();

    static {
        // Filled once in the static initializer; isStockHomePackage checks these exact names
        // before its substring rules.
        STOCK_HOME_PACKAGES.add("com.google.android.apps.tv.launcherx");
        STOCK_HOME_PACKAGES.add("com.google.android.tvlauncher");
        STOCK_HOME_PACKAGES.add("com.google.android.leanbacklauncher");
        STOCK_HOME_PACKAGES.add("com.google.android.tvrecommendations");
        STOCK_HOME_PACKAGES.add("com.amazon.tv.launcher");
        STOCK_HOME_PACKAGES.add("com.amazon.firebat");
        STOCK_HOME_PACKAGES.add("com.amazon.tv.livetv");
        STOCK_HOME_PACKAGES.add("com.amazon.venezia");
    }

    /** The role screen answers only a request started for a result. */
    private static final int REQ_HOME_ROLE = 78;

    private HomeLauncher() {}

    /**
     * Exact set match first, then lower-cased substring rules using Locale.US so results do not
     * change with the device language. Example: "com.vendor.TV.Launcher2" lower-cases to contain
     * "tv.launcher" and matches, while "com.amazon.tv.player" fails the Amazon rule because it
     * lacks "launcher". Null or empty returns false.
     */
    static boolean isStockHomePackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        if (STOCK_HOME_PACKAGES.contains(packageName)) {
            return true;
        }
        String p = packageName.toLowerCase(Locale.US);
        return p.contains("tv.launcher")
                || p.contains("leanbacklauncher")
                || (p.startsWith("com.amazon.tv.") && p.contains("launcher"));
    }

    /** Packages the override must not fight (system UI, installer, settings). */
    static boolean isProtectedPackage(String packageName, String selfPackage) {
        // Null or empty counts as protected, so an event without a package never triggers a
        // reclaim. HomeOverrideService checks this before isStockHomePackage, so a name matching
        // both lists, such as one containing "settings" and "tv.launcher", is left alone. The
        // substring rules are broad: any name containing "files" or "provision" is also protected.
        if (packageName == null || packageName.isEmpty()) {
            return true;
        }
        if (packageName.equals(selfPackage)) {
            return true;
        }
        String p = packageName.toLowerCase(Locale.US);
        return p.contains("settings")
                || p.contains("packageinstaller")
                || p.contains("permissioncontroller")
                || p.contains("systemui")
                || p.equals("android")
                || p.contains("setupwizard")
                || p.contains("provision")
                || p.contains(".packageinstaller")
                || p.contains("com.google.android.packageinstaller")
                || p.contains("com.android.packageinstaller")
                || p.contains("documentsui")
                || p.contains("files")
                || p.contains("filemanager");
    }

    /**
     * With no default chosen, resolveActivity returns the system chooser rather than this package,
     * so that case and any exception both give false.
     */
    static boolean isDefaultHome(Context context) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri =
                    context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null
                    && ri.activityInfo != null
                    && context.getPackageName().equals(ri.activityInfo.packageName);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of flattened component names. Each
     * entry is compared case-insensitively against both the full form
     * "pkg/ca.ellator.player.HomeOverrideService" and the short form "pkg/.HomeOverrideService",
     * because either can appear. A missing or empty setting returns false.
     */
    static boolean isHomeOverrideServiceEnabled(Context context) {
        try {
            String enabled =
                    Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(enabled)) {
                return false;
            }
            ComponentName expected =
                    new ComponentName(context, HomeOverrideService.class);
            String flat = expected.flattenToString();
            String flatShort = expected.flattenToShortString();
            TextUtils.SimpleStringSplitter splitter =
                    new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabled);
            while (splitter.hasNext()) {
                String item = splitter.next();
                if (flat.equalsIgnoreCase(item) || flatShort.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    /**
     * Example: player is default home, override on, service not enabled, Android 13 gives "Home
     * app: EllaTor (default) · Override: needs Accessibility enable". On Android 14 and later an
     * extra setup hint is appended in parentheses.
     */
    static String statusLine(Context context) {
        boolean home = isDefaultHome(context);
        boolean a11y = isHomeOverrideServiceEnabled(context);
        boolean wantOverride = PlayerPrefs.homeOverride(context);
        StringBuilder sb = new StringBuilder();
        sb.append(home ? "Home app: EllaTor (default)" : "Home app: not set as default");
        sb.append(" · Override: ");
        if (!wantOverride) {
            sb.append("off");
        } else if (a11y) {
            sb.append("on (Accessibility)");
        } else {
            sb.append("needs Accessibility enable");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                sb.append(" (Onn/TV14: adb install + ACCESS_RESTRICTED_SETTINGS)");
            }
        }
        return sb.toString();
    }

    /** Prompt the user to choose EllaTor as the HOME app (RoleManager on Android 10+). */
    static void openSetAsHome(Activity activity) {
        try {
            // The role request is used only from API 29 when the home role exists and is not held
            // yet; if it is already held, the method falls through to the home settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm =
                        activity.getSystemService(RoleManager.class);
                if (rm != null
                        && rm.isRoleAvailable(RoleManager.ROLE_HOME)
                        && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    Intent role = rm.createRequestRoleIntent(
                            RoleManager.ROLE_HOME);
                    activity.startActivityForResult(role, REQ_HOME_ROLE);
                    Toast.makeText(
                                    activity,
                                    "Choose EllaTor Player as Home",
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }
        } catch (Exception ignored) {
            // fall through to generic intent
        }
        // Fallback chain: the home-app settings screen, then a plain HOME intent that may show the
        // launcher chooser, then only a toast with manual directions.
        try {
            Intent settings = new Intent(Settings.ACTION_HOME_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(settings);
            Toast.makeText(
                            activity,
                            "Select EllaTor Player as Home app",
                            Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
            try {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(home);
                Toast.makeText(
                                activity,
                                "If asked, pick EllaTor Player → Always",
                                Toast.LENGTH_LONG)
                        .show();
            } catch (Exception e2) {
                Toast.makeText(
                                activity,
                                "Open Settings → Apps → Home app → EllaTor Player",
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /** Open Accessibility settings so the user can enable EllaTor Player. */
    static void openAccessibilitySettings(Activity activity) {
        // Only one intent is tried; if the accessibility settings screen cannot be opened, a toast
        // gives the path instead.
        try {
            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            Toast.makeText(
                            activity,
                            "Turn on EllaTor Player → Home button override",
                            Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
            Toast.makeText(
                            activity,
                            "Open Settings → Accessibility → EllaTor Player",
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /** Bring the player task to the foreground (or start it if not running). */
    static void bringPlayerToFront(Context context) {
        // getAppTasks lists this app's own tasks; the first one whose moveToFront does not throw
        // ends the method.
        Context app = context.getApplicationContext();
        try {
            ActivityManager am =
                    (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                if (tasks != null) {
                    for (ActivityManager.AppTask task : tasks) {
                        try {
                            task.moveToFront();
                            return;
                        } catch (Exception ignored) {
                            // try next / launch below
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        try {
            // Reached when no task could be moved forward. The MAIN/HOME action and category plus
            // REORDER_TO_FRONT bring an existing MainActivity forward rather than stacking a copy.
            Intent launch = new Intent(app, MainActivity.class);
            launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_HOME);
            app.startActivity(launch);
        } catch (Exception ignored) {
            // The alarm uses BootReceiver's base request code, so it replaces a pending restart
            // alarm with that code rather than adding a second one.
            BootReceiver.scheduleLaunch(app, 300L);
        }
    }
}
