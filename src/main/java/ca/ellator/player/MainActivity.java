package ca.ellator.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The player: Capacitor's bridge shows the web player page, with the media cache in its web view
 * client and {@link EllaTorNative} as the page's way into native code.
 */
public class MainActivity extends BridgeActivity {

    /** String extra: an A/V command queued for the page, which takes it once. */
    public static final String EXTRA_AV_COMMAND = "avCommand";

    /** Settings screens opened from the player keep the watchdog off for this long. */
    private static final long SETTINGS_ESCAPE_MS = 120_000L;

    /** Set between onResume and onPause; the keep-alive and Home override read it. */
    private static volatile boolean uiResumed;

    private OfflineMediaCache mediaCache;

    static boolean isUiResumed() {
        return uiResumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A launch by hand, from the launcher or Home ends a clean exit. BootReceiver's alarm
        // launches carry no action and leave it.
        if (getIntent() != null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            PlayerPrefs.setCleanExit(this, false);
        }
        // BridgeActivity hands the start intent to onNewIntent, which queues its A/V command.
        super.onCreate(savedInstanceState);
        mediaCache = new OfflineMediaCache(this);
        if (bridge != null) {
            bridge.setWebViewClient(new OfflineAwareWebViewClient(bridge, mediaCache));
            bridge.getWebView().addJavascriptInterface(new EllaTorNative(), "EllaTorNative");
        }
        ApkUpdateCoordinator.bind(this);
        PlayerKeepAliveService.start(this);
        showOneTimePrompt();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String command = intent != null ? intent.getStringExtra(EXTRA_AV_COMMAND) : null;
        if (command != null) {
            PlayerPrefs.setPendingAvCommand(this, command);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        uiResumed = true;
    }

    @Override
    public void onPause() {
        uiResumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The service notices the player leaving. nudge honours cleanExit and the settings escape.
        PlayerKeepAliveService.nudge(this);
    }

    @Override
    public void onDestroy() {
        ApkUpdateCoordinator.unbind(this);
        super.onDestroy();
    }

    /** Home setup first; the battery prompt waits for a start that has no home prompt to show. */
    private void showOneTimePrompt() {
        if (!HomeLauncher.isDefaultHome(this) && !PlayerPrefs.homeSetupPromptShown(this)) {
            PlayerPrefs.setHomeSetupPromptShown(this, true);
            openSetAsHome();
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())
                || PlayerPrefs.batteryPromptShown(this)) {
            return;
        }
        PlayerPrefs.setBatteryPromptShown(this, true);
        PlayerPrefs.beginSystemSettingsEscape(this, SETTINGS_ESCAPE_MS);
        try {
            Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            battery.setData(Uri.parse("package:" + getPackageName()));
            startActivity(battery);
        } catch (Exception ignored) {
        }
    }

    /** Escape first, so the keep-alive watchdog does not relaunch over the settings screen. */
    private void openSetAsHome() {
        PlayerPrefs.beginSystemSettingsEscape(this, SETTINGS_ESCAPE_MS);
        HomeLauncher.openSetAsHome(this);
    }

    /** Hands a client update result to the page as an 'ellator-client-update' event. */
    public void deliverClientUpdateResult(String callbackId, JSONObject result) {
        String js = "window.dispatchEvent(new CustomEvent('ellator-client-update',{detail:{callbackId:"
                + JSONObject.quote(callbackId) + ",result:" + result + "}}));";
        runOnUiThread(
                () -> {
                    try {
                        bridge.getWebView().evaluateJavascript(js, null);
                    } catch (Exception ignored) {
                        // page may not be ready yet
                    }
                });
    }

    private String installedVersion() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Downloads the APK into the folder that @xml/file_paths shares and commits it to a
     * PackageInstaller session; ApkInstallResultReceiver gets the session's status.
     */
    private void downloadAndInstall(String callbackId, String apkUrl, String local, String remote) {
        try {
            File dir = new File(getCacheDir(), "updates");
            dir.mkdirs();
            File apk = new File(dir, "update.apk");
            OfflineMediaCache.download(apkUrl, apk);
            PlayerPrefs.setPendingUpdateApk(this, apk.getAbsolutePath());

            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                        OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    OfflineMediaCache.copy(in, out);
                    session.fsync(out);
                }
                Intent status =
                        new Intent(this, ApkInstallResultReceiver.class)
                                .setAction(ApkInstallResultReceiver.ACTION)
                                .putExtra(ApkInstallResultReceiver.EXTRA_CALLBACK_ID, callbackId)
                                .putExtra(ApkInstallResultReceiver.EXTRA_LOCAL, local)
                                .putExtra(ApkInstallResultReceiver.EXTRA_REMOTE, remote);
                // MUTABLE, so the installer can add its status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pi = PendingIntent.getBroadcast(this, sessionId, status, flags);
                session.commit(pi.getIntentSender());
            }
        } catch (Exception e) {
            ApkUpdateCoordinator.onInstallFailed(this, callbackId, local, remote, e.getMessage());
        }
    }

    /** window.EllaTorNative: what the web player page may ask of the native side. */
    final class EllaTorNative {

        @JavascriptInterface
        public String takePendingAvCommand() {
            return PlayerPrefs.takePendingAvCommand(MainActivity.this);
        }

        @JavascriptInterface
        public void reportBootstrap(String json) {
            mediaCache.cacheFromBootstrap(json);
        }

        @JavascriptInterface
        public String statusLine() {
            return HomeLauncher.statusLine(MainActivity.this);
        }

        @JavascriptInterface
        public void openSetAsHome() {
            runOnUiThread(MainActivity.this::openSetAsHome);
        }

        @JavascriptInterface
        public void openAccessibilitySettings() {
            runOnUiThread(
                    () -> {
                        PlayerPrefs.beginSystemSettingsEscape(MainActivity.this, SETTINGS_ESCAPE_MS);
                        HomeLauncher.openAccessibilitySettings(MainActivity.this);
                    });
        }

        @JavascriptInterface
        public void applyConfig(boolean lockEnabled, String lockPassword, boolean startOnBoot,
                                boolean autoRelaunch, boolean homeOverride) {
            PlayerPrefs.applyConfig(MainActivity.this, lockEnabled, lockPassword, startOnBoot,
                    autoRelaunch, homeOverride);
        }

        @JavascriptInterface
        public boolean layoutMuted() {
            return PlayerPrefs.layoutMuted(MainActivity.this);
        }

        @JavascriptInterface
        public boolean layoutCaptions() {
            return PlayerPrefs.layoutCaptions(MainActivity.this);
        }

        @JavascriptInterface
        public void setLayoutAv(boolean muted, boolean captions) {
            PlayerPrefs.setLayoutAv(MainActivity.this, muted, captions);
        }

        /** With the lock on, only its password closes the player. */
        @JavascriptInterface
        public boolean exitPlayer(String password) {
            if (PlayerPrefs.lockEnabled(MainActivity.this)
                    && !PlayerPrefs.lockPassword(MainActivity.this).equals(password)) {
                return false;
            }
            PlayerPrefs.setCleanExit(MainActivity.this, true);
            PlayerKeepAliveService.stop(MainActivity.this);
            runOnUiThread(MainActivity.this::finishAndRemoveTask);
            return true;
        }

        @JavascriptInterface
        public void updateClient(String callbackId, String apkUrl, String remoteVersion) {
            String local = installedVersion();
            String remote = remoteVersion != null ? remoteVersion : "";
            if (remote.equals(local)) {
                try {
                    JSONObject same = new JSONObject();
                    same.put("ok", true);
                    same.put("updated", false);
                    same.put("local", local);
                    same.put("remote", remote);
                    deliverClientUpdateResult(callbackId, same);
                } catch (Exception ignored) {
                }
                return;
            }
            if (apkUrl == null || apkUrl.isEmpty()) {
                ApkUpdateCoordinator.onInstallFailed(
                        MainActivity.this, callbackId, local, remote, "No update URL");
                return;
            }
            new Thread(() -> downloadAndInstall(callbackId, apkUrl, local, remote)).start();
        }
    }
}
