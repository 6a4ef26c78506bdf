/*
 * Robolectric checks of the boot receiver as seen from outside. Each test sets preferences, sends
 * a system broadcast through the manifest, then inspects which service, activity and alarms were
 * started. Boot and package replacement are expected to reset state and restart the player. A
 * clean exit, start-on-boot off or an active settings escape must leave nothing started.
 */
package ca.ellator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivered as Android does, to the receivers that the manifest registers. */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the queued broadcast on the main looper, so the receiver has finished before the
        // assertions read state.
        ShadowLooper.idleMainLooper();
    }

    static int alarms(Application app) {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    private void assertNothingStarted() {
        // All three must be empty: no keep-alive service, no player launch and no scheduled alarm.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, alarms(app));
    }

    @Test
    public void bootRelaunchesThePlayerWithFourRetries() {
        // Boot must clear both the clean-exit flag and a pending settings escape before
        // relaunching, or the player would stay closed after a restart.
        PlayerPrefs.setCleanExit(app, true);
        PlayerPrefs.beginSystemSettingsEscape(app, 120_000L);
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertFalse(PlayerPrefs.cleanExit(app));
        assertFalse(PlayerPrefs.isSystemSettingsEscape(app));
        assertEquals(PlayerKeepAliveService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // One direct launch plus four retry alarms, against the three that package replacement
        // gets below.
        assertEquals(4, alarms(app));
    }

    @Test
    public void bootWithStartOnBootOffOnlyResets() {
        // Arguments follow applyConfig's order: lock off, empty password, start-on-boot off,
        // auto-relaunch on, Home override on. The vendor QUICKBOOT action must still reset
        // cleanExit like boot does.
        PlayerPrefs.applyConfig(app, false, "", false, true, true);
        PlayerPrefs.setCleanExit(app, true);
        broadcast("android.intent.action.QUICKBOOT_POWERON");
        assertFalse(PlayerPrefs.cleanExit(app));
        assertNothingStarted();
    }

    @Test
    public void unlockAfterACleanExitAndRestartInTheSettingsEscapeDoNothing() {
        PlayerPrefs.setCleanExit(app, true);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNothingStarted();

        PlayerPrefs.setCleanExit(app, false);
        // cleanExit is now false, so only this escape is left to keep ACTION_RESTART from starting
        // anything.
        PlayerPrefs.beginSystemSettingsEscape(app, 0L);
        broadcast(BootReceiver.ACTION_RESTART);
        assertNothingStarted();
    }

    @Test
    public void packageReplacedClearsTheUpdateAndTurnsHomeOverrideOn() {
        // The saved update path is expected to be cleared once the new package is in place.
        PlayerPrefs.setPendingUpdateApk(app, "/data/update.apk");
        PlayerPrefs.setHomeOverride(app, false);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertEquals("", PlayerPrefs.pendingUpdateApk(app));
        assertTrue(PlayerPrefs.homeOverride(app));
        assertEquals(PlayerKeepAliveService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals(3, alarms(app));
    }
}
