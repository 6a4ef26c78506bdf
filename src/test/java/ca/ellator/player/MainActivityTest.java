/*
 * Launches MainActivity through PlayerStart and checks the page bridge and the activity. This
 * covers the WebView client, the EllaTorNative interface, keep-alive starts and nudges, update
 * events sent as scripts, settings and role requests, and config and layout prefs. It also covers
 * the lock-guarded exit, one-shot AV commands and the first-run home and battery prompts. Most
 * checks read the intents Robolectric records, after idling the main looper so posted work has
 * run.
 */
package ca.ellator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fetches the object MainActivity registered on its WebView under EllaTorNative, so tests call
     * it as page script would.
     */
    static MainActivity.EllaTorNative page(MainActivity activity) {
        return (MainActivity.EllaTorNative)
                shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("EllaTorNative");
    }

    /** The last script run on the page, after the main thread has caught up. */
    static String lastScript(MainActivity activity) {
        // Idles first, so a script posted to the main thread has run before the last one is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startShowsThePlayerWithCacheInterfaceKeepAliveAndUpdateResults() {
        ActivityController<MainActivity> controller = PlayerStart.launch(PlayerStart.launcherIntent());
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();

        assertTrue(shadowOf(webView).getWebViewClient() instanceof OfflineAwareWebViewClient);
        assertNotNull(page(activity));
        // The launcher start sends ACTION_START to the keep-alive service and marks the UI
        // resumed.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PlayerKeepAliveService.ACTION_START, service.getAction());
        assertTrue(MainActivity.isUiResumed());

        // An install-pending result for callback cb-1 and remote 1.0.0 must reach the page as an
        // ellator-client-update event carrying those values.
        ApkUpdateCoordinator.onInstallPending(activity, "cb-1", "1.0.0", "");
        String script = lastScript(activity);
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('ellator-client-update'"));
        assertTrue(script, script.contains("callbackId:\"cb-1\""));
        assertTrue(script, script.contains("\"pendingInstall\":true"));
        assertTrue(script, script.contains("\"remote\":\"1.0.0\""));

        // Leaving the screen nudges the keep-alive service (outside the battery prompt's escape).
        PlayerPrefs.clearSystemSettingsEscape(activity);
        // Pausing then stopping clears the resumed flag; the next recorded service start must be
        // the nudge.
        controller.pause().stop();
        assertFalse(MainActivity.isUiResumed());
        assertEquals(PlayerKeepAliveService.ACTION_NUDGE,
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void onlyAMainLaunchEndsACleanExit() {
        // A set clean-exit flag survives a launch with no action; only the ACTION_MAIN launcher
        // launch clears it.
        PlayerPrefs.setCleanExit(RuntimeEnvironment.getApplication(), true);
        // BootReceiver's alarm launches carry no action.
        PlayerStart.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(PlayerPrefs.cleanExit(RuntimeEnvironment.getApplication()));
        PlayerStart.launch(PlayerStart.launcherIntent());
        assertFalse(PlayerPrefs.cleanExit(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void homeStatusAndSetAsHomeFromThePage() {
        MainActivity activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        PlayerPrefs.clearSystemSettingsEscape(activity);
        // Drops the activities the launch itself started, such as a first-run prompt, so later
        // reads see only what the page opens.
        shadowOf(activity).clearNextStartedActivities();

        assertEquals(HomeLauncher.statusLine(activity), page(activity).statusLine());
        // With no home role available, openSetAsHome enters the settings escape and opens home
        // settings with a plain start.
        page(activity).openSetAsHome();
        ShadowLooper.idleMainLooper();
        assertTrue(PlayerPrefs.isSystemSettingsEscape(activity));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Clears the escape so the next assert proves that openAccessibilitySettings sets it
        // itself.
        PlayerPrefs.clearSystemSettingsEscape(activity);
        page(activity).openAccessibilitySettings();
        ShadowLooper.idleMainLooper();
        assertTrue(PlayerPrefs.isSystemSettingsEscape(activity));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Android 10+: the role screen answers only a request that waits for its result.
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        page(activity).openSetAsHome();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult role = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.intent.getAction());
        // Only a request code of zero or more makes startActivityForResult deliver a result; a
        // negative one acts as a plain start.
        assertTrue(role.requestCode >= 0);
    }

    @Test
    public void configAndLayoutAvFromThePage() {
        MainActivity activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        MainActivity.EllaTorNative page = page(activity);
        // A fresh launch reports muted on and captions off.
        assertTrue(page.layoutMuted());
        assertFalse(page.layoutCaptions());

        // Per the asserts below, the five flags map to lock enabled, lock password, start on boot,
        // auto relaunch and home override.
        page.applyConfig(true, "4321", false, true, false);
        page.setLayoutAv(false, true);
        assertFalse(page.layoutMuted());
        assertTrue(page.layoutCaptions());
        assertTrue(PlayerPrefs.lockEnabled(activity));
        assertEquals("4321", PlayerPrefs.lockPassword(activity));
        assertFalse(PlayerPrefs.startOnBoot(activity));
        assertTrue(PlayerPrefs.autoRelaunch(activity));
        assertFalse(PlayerPrefs.homeOverride(activity));
    }

    @Test
    public void exitPlayerNeedsTheLockPassword() {
        MainActivity activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        // Drops the ACTION_START from the launch, so the null check below sees only what
        // exitPlayer starts.
        shadowOf(activity.getApplication()).clearStartedServices();
        page(activity).applyConfig(true, "4321", true, true, true);

        // A wrong password returns false and changes nothing: no clean exit, no finish and no
        // service start. The right one sets clean exit, finishes the activity and sends
        // ACTION_STOP.
        assertFalse(page(activity).exitPlayer("1234"));
        ShadowLooper.idleMainLooper();
        assertFalse(PlayerPrefs.cleanExit(activity));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        assertTrue(page(activity).exitPlayer("4321"));
        ShadowLooper.idleMainLooper();
        assertTrue(PlayerPrefs.cleanExit(activity));
        assertTrue(activity.isFinishing());
        assertEquals(PlayerKeepAliveService.ACTION_STOP,
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void avCommandReachesThePageOnce() {
        ActivityController<MainActivity> controller =
                PlayerStart.launch(PlayerStart.launcherIntent().putExtra(MainActivity.EXTRA_AV_COMMAND, "unmute"));
        MainActivity.EllaTorNative page = page(controller.get());
        // A command from the launch extra is handed out once, then an empty string. An extra on a
        // later intent is queued the same way.
        assertEquals("unmute", page.takePendingAvCommand());
        assertEquals("", page.takePendingAvCommand());

        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_AV_COMMAND, "captions-on"));
        assertEquals("captions-on", page.takePendingAvCommand());
        assertEquals("", page.takePendingAvCommand());
    }

    @Test
    public void homeAndBatteryPromptsShowOnceEach() {
        // With the stock launcher as default home, the first launch opens home settings only. The
        // second asks to ignore battery optimisation for this package, and the third opens
        // nothing.
        HomeLauncherTest.makeStockLauncherDefaultHome(RuntimeEnvironment.getApplication());

        MainActivity first = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        assertFalse(HomeLauncher.isDefaultHome(first));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());
        assertNull(shadowOf(first).getNextStartedActivity());
        assertTrue(PlayerPrefs.isSystemSettingsEscape(first));
        // Ends the escape the home prompt began before the next launch.
        PlayerPrefs.clearSystemSettingsEscape(first);

        MainActivity second = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        Intent battery = shadowOf(second).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:ca.ellator.player", battery.getDataString());
        assertTrue(PlayerPrefs.isSystemSettingsEscape(second));

        MainActivity third = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        assertNull(shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void noBatteryPromptWhenOptimisationIsAlreadyIgnored() {
        PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // When the system already ignores optimisation for the package, no prompt opens and the
        // shown flag stays false.
        shadowOf(pm).setIgnoringBatteryOptimizations("ca.ellator.player", true);
        MainActivity activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(PlayerPrefs.batteryPromptShown(activity));
    }
}
