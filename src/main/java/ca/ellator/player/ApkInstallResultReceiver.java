/*
 * Receives PackageInstaller status broadcasts and turns each status into one ApkUpdateCoordinator
 * callback, passing along the callback id and the local and remote values carried as extras. When
 * the installer needs user action, it sets a settings-escape window in PlayerPrefs and stops the
 * keep-alive service. It then tries the system confirmation intent, falling back to a package VIEW
 * intent on the APK path stored in PlayerPrefs and served through the app's FileProvider. Success
 * goes straight to the coordinator, and every other status is reported as a failure with the
 * installer's message or a generated one.
 */
package ca.ellator.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstallResultReceiver extends BroadcastReceiver {
    /**
     * Action of the install-result broadcast; the extra keys below are read back from the same
     * intent in onReceive.
     */
    public static final String ACTION = "ca.ellator.player.ACTION_INSTALL_RESULT";
    public static final String EXTRA_CALLBACK_ID = "callbackId";
    public static final String EXTRA_LOCAL = "local";
    public static final String EXTRA_REMOTE = "remote";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A broadcast with no status extra counts as STATUS_FAILURE, so it reaches the generic
        // failure branch at the end.
        int status =
                intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String callbackId = intent.getStringExtra(EXTRA_CALLBACK_ID);
        String local = intent.getStringExtra(EXTRA_LOCAL);
        String remote = intent.getStringExtra(EXTRA_REMOTE);
        // Missing extras become empty strings so the coordinator always receives non-null values;
        // its pending and success results then substitute local for an empty remote.
        if (local == null) {
            local = "";
        }
        if (remote == null) {
            remote = "";
        }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // While the settings escape reads as active, BootReceiver and HomeOverrideService skip
            // relaunching the player, so the confirmation screen is not covered; 120,000 ms is two
            // minutes.
            PlayerPrefs.beginSystemSettingsEscape(context, 120_000L);
            PlayerKeepAliveService.stop(context);
            Intent confirm;
            // The typed getParcelableExtra overload exists from API 33; older releases only have
            // the untyped, now-deprecated form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            boolean opened = false;
            if (confirm != null) {
                // NEW_TASK is needed because a receiver's context is not an activity, and
                // startActivity from a non-activity context requires it.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    context.startActivity(confirm);
                    opened = true;
                } catch (Exception ignored) {
                    // fall through to FileProvider VIEW fallback
                }
            }
            // Reached when the installer sent no confirmation intent or starting it threw; an
            // empty or missing stored path skips straight to the failure report.
            if (!opened) {
                String path = PlayerPrefs.pendingUpdateApk(context);
                if (path != null && !path.isEmpty()) {
                    try {
                        File apk = new File(path);
                        if (apk.isFile()) {
                            // The authority must match the FileProvider declared for this package;
                            // getUriForFile throws for a file outside its configured paths, which
                            // the catch turns into the failure report.
                            Uri uri =
                                    FileProvider.getUriForFile(
                                            context,
                                            context.getPackageName() + ".fileprovider",
                                            apk);
                            Intent view = new Intent(Intent.ACTION_VIEW);
                            view.setDataAndType(
                                    uri, "application/vnd.android.package-archive");
                            // GRANT_READ_URI_PERMISSION lets the installer activity read the
                            // content URI, which it could not open otherwise.
                            view.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(view);
                            opened = true;
                        }
                    } catch (Exception ignored) {
                        // fall through to failure callback
                    }
                }
            }
            // Both the confirmation intent and the VIEW fallback failed, so the caller gets an
            // error instead of a pending result.
            if (!opened) {
                ApkUpdateCoordinator.onInstallFailed(
                        context,
                        callbackId,
                        local,
                        remote,
                        "Could not open install confirmation — sideload the APK manually");
                return;
            }
            // An opened confirmation screen does not mean the install finished; a later broadcast
            // for the same session delivers the final status.
            ApkUpdateCoordinator.onInstallPending(context, callbackId, local, remote);
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            ApkUpdateCoordinator.onInstallSuccess(context, callbackId, local, remote);
            return;
        }

        // Example: status 4 with no message becomes "Install failed (status 4)".
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (msg == null || msg.isEmpty()) {
            msg = "Install failed (status " + status + ")";
        }
        ApkUpdateCoordinator.onInstallFailed(context, callbackId, local, remote, msg);
    }
}
