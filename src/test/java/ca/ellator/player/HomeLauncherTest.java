/*
 * Checks how HomeLauncher classifies package names, the status line the page reads through
 * statusLine, and the settings escape window kept in PlayerPrefs. Tests change Home resolution,
 * the enabled accessibility services and preferences through Robolectric, then compare the exact
 * strings or flags that result.
 */
package ca.ellator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A stock launcher resolves Home first, so the player is not the default Home. */
    static void makeStockLauncherDefaultHome(Application app) {
        // Adds the stock TV launcher as a resolution for ACTION_MAIN with CATEGORY_HOME.
        ResolveInfo stock = new ResolveInfo();
        stock.activityInfo = new ActivityInfo();
        stock.activityInfo.packageName = "com.google.android.tvlauncher";
        stock.activityInfo.name = "com.google.android.tvlauncher.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), stock);
    }

    @Test
    public void stockAndProtectedPackageNames() {
        // Launcher-named packages count as stock, including numbered and renamed variants. Other
        // packages under the same prefix and ordinary apps do not, and null gives false.
        assertTrue(HomeLauncher.isStockHomePackage("com.amazon.tv.launcher"));
        assertTrue(HomeLauncher.isStockHomePackage("com.vendor.tv.launcher2"));
        assertTrue(HomeLauncher.isStockHomePackage("com.amazon.tv.newlauncher"));
        assertFalse(HomeLauncher.isStockHomePackage("com.amazon.tv.settings"));
        assertFalse(HomeLauncher.isStockHomePackage("com.netflix.ninja"));
        assertFalse(HomeLauncher.isStockHomePackage(null));

        // Empty names, the player itself, the android system package and the documents UI are
        // protected; a stock launcher is not.
        assertTrue(HomeLauncher.isProtectedPackage("", "ca.ellator.player"));
        assertTrue(HomeLauncher.isProtectedPackage("ca.ellator.player", "ca.ellator.player"));
        assertTrue(HomeLauncher.isProtectedPackage("android", "ca.ellator.player"));
        assertTrue(HomeLauncher.isProtectedPackage("com.android.documentsui", "ca.ellator.player"));
        assertFalse(HomeLauncher.isProtectedPackage("com.google.android.tvlauncher", "ca.ellator.player"));
    }

    @Test
    public void statusLineTellsHomeAndOverrideState() {
        // Before any setup the player resolves as default Home, and with the override service not
        // listed the line says it needs Accessibility.
        String needs = " · Override: needs Accessibility enable (Onn/TV14: adb install + ACCESS_RESTRICTED_SETTINGS)";
        assertEquals("Home app: EllaTor (default)" + needs, HomeLauncher.statusLine(app));

        // The enabled list is colon-separated, and here the player's service appears in full
        // component form after another entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:ca.ellator.player/ca.ellator.player.HomeOverrideService");
        assertEquals("Home app: EllaTor (default) · Override: on (Accessibility)", HomeLauncher.statusLine(app));
        // The short form, with a leading dot before the class, must also count as enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "ca.ellator.player/.HomeOverrideService");
        assertTrue(HomeLauncher.isHomeOverrideServiceEnabled(app));

        // With the preference off, the line says off even though the service is still listed as
        // enabled.
        PlayerPrefs.setHomeOverride(app, false);
        makeStockLauncherDefaultHome(app);
        assertEquals("Home app: not set as default · Override: off", HomeLauncher.statusLine(app));
    }

    @Test
    public void settingsEscapeLastsAtLeastThirtySeconds() {
        long now = System.currentTimeMillis();
        // A 10 second request is raised: with now at t, the stored end must lie in [t+30000,
        // t+60000).
        PlayerPrefs.beginSystemSettingsEscape(app, 10_000L);
        assertTrue(PlayerPrefs.isSystemSettingsEscape(app));
        // Reads the raw preference key directly, so the assertion depends on PlayerPrefs storing
        // the end time under this name.
        long until = PlayerPrefs.prefs(app).getLong("settingsEscapeUntil", 0L);
        assertTrue(until >= now + 30_000L && until < now + 60_000L);
        // A longer request moves the end out to at least t+120000, replacing the earlier one.
        PlayerPrefs.beginSystemSettingsEscape(app, 120_000L);
        assertTrue(PlayerPrefs.prefs(app).getLong("settingsEscapeUntil", 0L) >= now + 120_000L);
        PlayerPrefs.clearSystemSettingsEscape(app);
        assertFalse(PlayerPrefs.isSystemSettingsEscape(app));
    }
}
