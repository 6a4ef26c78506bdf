/*
 * Accessibility service that watches window-state and window-list events and brings the player
 * back when the event's package is classified by HomeLauncher as a stock launcher. Each event
 * passes gates in order: override flag on, no clean exit, no active settings escape, player UI not
 * resumed, matching event type, and a package that is not protected. Reclaiming is debounced per
 * service instance and re-checks the PlayerPrefs and UI gates on the main thread before moving the
 * player forward and queuing one backup alarm.
 */
package ca.ellator.player;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility-based home override. When {@link PlayerPrefs#homeOverride} is on and a
 * stock Google TV / Amazon launcher comes to the foreground while the player is not
 * visible, the player is brought back.
 */
public class HomeOverrideService extends AccessibilityService {

    private static final String TAG = "SignTechA11y";
    /**
     * Launcher events within 900 ms of the last accepted one are ignored; events at 0, 400 and
     * 1000 ms trigger reclaims at 0 and 1000 only.
     */
    private static final long DEBOUNCE_MS = 900L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0 and is compared against elapsedRealtime, time since boot, so the first event
     * passes unless the device booted less than 900 ms ago.
     */
    private long lastLaunchMs = 0;

    @Override
    public void onServiceConnected() {
        try {
            super.onServiceConnected();
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                // Set at runtime so only these two event types are requested, overriding whatever
                // the service's XML configuration declares; notificationTimeout spaces same-type
                // events by 100 ms.
                info.eventTypes =
                        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                                | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
                info.notificationTimeout = 100;
                info.flags =
                        AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                                | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
                setServiceInfo(info);
            }
            Log.i(TAG, "Home override accessibility connected");
        } catch (Exception e) {
            Log.w(TAG, "onServiceConnected: " + e.getMessage());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        try {
            if (!PlayerPrefs.homeOverride(this)) return;
            if (PlayerPrefs.cleanExit(this)) return;
            // Player (or Settings) is already visible — never fight the foreground UI.
            if (PlayerPrefs.isSystemSettingsEscape(this)) return;
            if (MainActivity.isUiResumed()) return;

            int type = event.getEventType();
            // Other event types are dropped even if they are delivered.
            if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    && type != AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                return;
            }

            // A null package becomes "", which isProtectedPackage treats as protected, so the
            // event is ignored.
            String pkg = event.getPackageName() == null
                    ? ""
                    : event.getPackageName().toString();
            if (HomeLauncher.isProtectedPackage(pkg, getPackageName())) {
                return;
            }
            if (!HomeLauncher.isStockHomePackage(pkg)) {
                return;
            }

            reclaimSoon();
        } catch (Exception e) {
            Log.w(TAG, "onAccessibilityEvent: " + e.getMessage());
        }
    }

    @Override
    public void onInterrupt() {
        // no-op
    }

    private void reclaimSoon() {
        long now = SystemClock.elapsedRealtime();
        // lastLaunchMs is updated before the posted check runs, so a run that the gates stop still
        // uses up the 900 ms window.
        if (now - lastLaunchMs < DEBOUNCE_MS) return;
        lastLaunchMs = now;

        // The gates are checked again because the flags or the player's visibility can change
        // between the event and this main-thread run.
        handler.post(() -> {
            try {
                if (PlayerPrefs.cleanExit(this) || !PlayerPrefs.homeOverride(this)) return;
                if (PlayerPrefs.isSystemSettingsEscape(this)) return;
                if (MainActivity.isUiResumed()) return;

                // The backup alarm uses its own request code, so repeated reclaims replace one
                // pending alarm instead of stacking several, and they do not replace
                // BootReceiver's alarms.
                HomeLauncher.bringPlayerToFront(this);
                // One delayed fallback alarm only (BootReceiver.scheduleLaunch min is 300ms).
                BootReceiver.scheduleLaunch(
                        getApplicationContext(), 1200L, 0x5E);
            } catch (Exception e) {
                Log.w(TAG, "reclaimSoon: " + e.getMessage());
            }
        });
    }
}
