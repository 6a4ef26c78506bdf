/*
 * Holds the currently bound MainActivity in a static field and turns install outcomes into JSON
 * results passed to its deliverClientUpdateResult along with the caller's callback id. bind has to
 * run before any result can reach the page; with no bound activity, pending and failure results
 * are dropped silently. Success still schedules the app relaunch and process exit even when no
 * activity is bound.
 */
package ca.ellator.player;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Bridges asynchronous install results back to the client update callback on
 * {@link MainActivity}.
 */
final class ApkUpdateCoordinator {

    /**
     * Volatile so an activity set or cleared by bind or unbind is seen by whichever thread reads
     * it next.
     */
    private static volatile MainActivity activity;

    private ApkUpdateCoordinator() {}

    static void bind(MainActivity main) {
        activity = main;
    }

    /**
     * Only the instance that is still bound can clear the field, so a late unbind from an older
     * activity cannot drop a newer one.
     */
    static void unbind(MainActivity main) {
        if (activity == main) {
            activity = null;
        }
    }

    static void onInstallPending(
            Context context, String callbackId, String local, String remote) {
        // Read once into a local so an unbind between the null check and the call cannot cause a
        // NullPointerException.
        MainActivity main = activity;
        if (main == null) {
            return;
        }
        try {
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("updated", false);
            ok.put("pendingInstall", true);
            ok.put("local", local);
            // An empty remote falls back to local: local "1.2" with remote "" reports remote
            // "1.2".
            ok.put("remote", remote != null && !remote.isEmpty() ? remote : local);
            main.deliverClientUpdateResult(callbackId, ok);
        } catch (Exception ignored) {
        }
    }

    static void onInstallSuccess(
            Context context, String callbackId, String local, String remote) {
        MainActivity main = activity;
        if (main != null) {
            try {
                JSONObject ok = new JSONObject();
                ok.put("ok", true);
                ok.put("updated", true);
                ok.put("local", local);
                ok.put("remote", remote != null && !remote.isEmpty() ? remote : local);
                main.deliverClientUpdateResult(callbackId, ok);
            } catch (Exception ignored) {
            }
        }
        // Runs 1200 ms later on the main thread whether or not a result was delivered: it starts
        // the app's launch intent if one exists, then ends the process with System.exit(0) even if
        // the launch threw.
        new Handler(Looper.getMainLooper())
                .postDelayed(
                        () -> {
                            try {
                                Intent launch =
                                        context.getPackageManager()
                                                .getLaunchIntentForPackage(
                                                        context.getPackageName());
                                if (launch != null) {
                                    launch.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(launch);
                                }
                            } catch (Exception ignored) {
                            }
                            System.exit(0);
                        },
                        1200L);
    }

    static void onInstallFailed(
            Context context,
            String callbackId,
            String local,
            String remote,
            String error) {
        MainActivity main = activity;
        if (main == null) {
            return;
        }
        try {
            JSONObject fail = new JSONObject();
            fail.put("ok", false);
            fail.put("local", local);
            // Unlike the success and pending results, remote is passed through as is here, even
            // when empty.
            fail.put("remote", remote);
            // A null error falls back to "Install failed".
            fail.put("error", error != null ? error : "Install failed");
            main.deliverClientUpdateResult(callbackId, fail);
        } catch (Exception ignored) {
        }
    }
}
