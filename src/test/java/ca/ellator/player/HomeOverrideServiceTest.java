/*
 * Drives the accessibility service with window-change events and checks what it starts. A stock
 * launcher window brings MainActivity back and schedules one alarm, and a repeat inside the
 * debounce does nothing. Settings, the package installer, or a switched-off override start
 * nothing. Each test resets the static resumed flag and moves the clock before the service is
 * created.
 */
package ca.ellator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeOverrideServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeOverrideService service;

    @Before
    public void connect() {
        // The player is not on screen; an earlier test may have left one resumed.
        ReflectionHelpers.setStaticField(MainActivity.class, "uiResumed", false);
        // Moves the shadow clock on 5 s before the service exists. The debounce test then sends
        // its second event with no further advance, so both events fall at the same clock time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        service = Robolectric.setupService(HomeOverrideService.class);
    }

    private void windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        // Runs whatever the service posted to the main thread, so started activities and alarms
        // are recorded before the asserts read them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stockLauncherBringsThePlayerBackOncePerDebounce() {
        windowOf("com.google.android.tvlauncher");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, BootReceiverTest.alarms(app));

        windowOf("com.google.android.tvlauncher");
        // The second launcher window arrives at the same clock time, so no second start is
        // recorded.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void protectedPackagesAndTheOverrideOffAreLeftAlone() {
        windowOf("com.android.tv.settings");
        windowOf("com.google.android.packageinstaller");
        PlayerPrefs.setHomeOverride(app, false);
        windowOf("com.google.android.tvlauncher");
        // One null check covers all three events, because any start from any of them would still
        // be queued here.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, BootReceiverTest.alarms(app));
    }
}
