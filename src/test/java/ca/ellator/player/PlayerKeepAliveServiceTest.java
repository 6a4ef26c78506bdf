/*
 * Runs the keep-alive service with start, stop and nudge intents and checks the results. These are
 * a foreground notification, relaunching MainActivity once the static resumed flag turns false,
 * and stopping itself on stop or after a clean exit. While the settings escape is open, a nudge
 * only schedules alarms.
 */
package ca.ellator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerKeepAliveServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void playerNotOnScreen() {
        // An earlier test may have left one resumed.
        ReflectionHelpers.setStaticField(MainActivity.class, "uiResumed", false);
    }

    private ServiceController<PlayerKeepAliveService> command(String action) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(PlayerKeepAliveService.class, new Intent(action)).create().startCommand(0, 1);
    }

    @Test
    public void watchdogBringsThePlayerBackWhenItLeavesTheScreen() {
        ReflectionHelpers.setStaticField(MainActivity.class, "uiResumed", true);
        PlayerKeepAliveService service = command(PlayerKeepAliveService.ACTION_START).get();
        // While the player is on screen, the start goes foreground with notification 42 and
        // neither relaunches nor schedules anything.
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, BootReceiverTest.alarms(app));

        ReflectionHelpers.setStaticField(MainActivity.class, "uiResumed", false);
        // After the flag drops, two seconds of main-looper time let the watchdog run. It
        // relaunches MainActivity, posts notification 43 and leaves four alarms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(notifications).getNotification(43) != null);
        assertEquals(4, BootReceiverTest.alarms(app));
    }

    @Test
    public void stopAndCleanExitEndTheService() {
        ServiceController<PlayerKeepAliveService> started = command(PlayerKeepAliveService.ACTION_START);
        // A stop on the same instance, with start id 2, makes it stop itself, leave foreground and
        // remove notification 43.
        started.withIntent(new Intent(PlayerKeepAliveService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(started.get()).isStoppedBySelf());
        assertTrue(shadowOf(started.get()).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(43));

        PlayerPrefs.setCleanExit(app, true);
        // With clean exit set, even a nudge makes a new instance stop itself.
        assertTrue(shadowOf(command(PlayerKeepAliveService.ACTION_NUDGE).get()).isStoppedBySelf());
    }

    @Test
    public void nudgeInTheSettingsEscapeOnlySchedulesDelayedLaunches() {
        PlayerPrefs.beginSystemSettingsEscape(app, 0L);
        // Read after the escape begins and before the nudge, so the two trigger times must be at
        // least 45 s and 90 s past it.
        long now = System.currentTimeMillis();
        PlayerKeepAliveService.nudge(app);

        // Inside the escape the nudge starts no service and schedules exactly two alarms instead.
        assertNull(shadowOf(app).getNextStartedService());
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertFalse(alarms.get(0).getTriggerAtMs() < now + 45_000L);
        assertFalse(alarms.get(1).getTriggerAtMs() < now + 90_000L);
    }
}
