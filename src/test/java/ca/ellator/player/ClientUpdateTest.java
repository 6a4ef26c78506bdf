/*
 * Drives the client update path from the page's updateClient call through a local HTTP download,
 * the PackageInstaller session and the status broadcast. That broadcast ends in an
 * 'ellator-client-update' script run in the web view. A shadow session records the bytes written
 * and the committed status receiver, so the test thread can wait for the background download
 * thread and then play the installer's part. The remaining tests feed status broadcasts straight
 * to ApkInstallResultReceiver and read the last script to check what the page would be told.
 */
package ca.ellator.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClientUpdateTest {

    /**
     * Arbitrary bytes; the installer is shadowed, so nothing parses them as a package.
     */
    private static final byte[] APK = "PK an update apk".getBytes();

    /** Robolectric's session drops what is written to it; this one keeps it, and the receiver. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so the test can read what the activity's download thread wrote; reset before each
         * test.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Volatile because commit runs on the download thread while the test thread polls this
         * field.
         */
        static volatile IntentSender statusReceiver;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            OutputStream session = super.openWrite(name, offset, length);
            // Writes go to the shared buffer, while close is passed on to the session's own stream
            // and leaves the buffer readable for the assertions.
            return new FilterOutputStream(written) {
                @Override
                public void close() throws IOException {
                    session.close();
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            super.commit(receiver);
            statusReceiver = receiver;
        }
    }

    private MainActivity activity;

    @Before
    public void startPlayer() {
        // Both recorders are static, so bytes or a receiver left by an earlier test would satisfy
        // the waits and assertions too early.
        RecordingSession.written.reset();
        RecordingSession.statusReceiver = null;
        activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
    }

    @Test
    @Config(shadows = RecordingSession.class)
    public void pageStartsAnUpdateThatIsInstalledAndReported() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer(Map.of("/client.apk", APK))) {
            // 1.1.0 differs from the installed 1.0.0, so updateClient starts downloadAndInstall on
            // a new thread.
            MainActivityTest.page(activity).updateClient("cb-7", server.url("/client.apk"), "1.1.0");
            // Commit is the last step of downloadAndInstall, so once the receiver is set the APK
            // has been written and its path saved.
            LocalHttpServer.waitFor(() -> RecordingSession.statusReceiver != null);
        }
        assertArrayEquals(APK, RecordingSession.written.toByteArray());
        assertTrue(new File(PlayerPrefs.pendingUpdateApk(activity)).isFile());

        // The installer reports success through the committed receiver, which carries the
        // callback id and both versions to ApkInstallResultReceiver.
        RecordingSession.statusReceiver.sendIntent(activity, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        // JSONObject.quote wraps the callback id in double quotes, hence the escaped quotes in
        // each expected fragment.
        String script = MainActivityTest.lastScript(activity);
        assertTrue(script, script.contains("callbackId:\"cb-7\""));
        assertTrue(script, script.contains("\"updated\":true"));
        assertTrue(script, script.contains("\"local\":\"1.0.0\""));
        assertTrue(script, script.contains("\"remote\":\"1.1.0\""));
    }

    @Test
    public void updateClientAnswersWithoutDownloadingWhenItCannotOrNeedNot() throws Exception {
        // Same version as installed: the answer comes at once with updated false, and the .invalid
        // host is never contacted. This runs on the main thread, so runOnUiThread evaluates the
        // script immediately. The contains check relies on ok being serialised before updated, in
        // put order.
        MainActivityTest.page(activity).updateClient("same", "http://unused.invalid/a.apk", "1.0.0");
        String script = MainActivityTest.lastScript(activity);
        assertTrue(script, script.contains("callbackId:\"same\""));
        assertTrue(script, script.contains("\"ok\":true,\"updated\":false"));

        // An empty URL fails through ApkUpdateCoordinator.onInstallFailed before any thread
        // starts.
        MainActivityTest.page(activity).updateClient("no-url", "", "1.1.0");
        script = MainActivityTest.lastScript(activity);
        assertTrue(script, script.contains("callbackId:\"no-url\""));
        assertTrue(script, script.contains("\"ok\":false"));
        assertTrue(script, script.contains("\"error\":\"No update URL\""));

        // No routes, so the download gets HTTP 404 and download throws before setPendingUpdateApk
        // is reached.
        try (LocalHttpServer server = new LocalHttpServer(Map.of())) {
            MainActivityTest.page(activity).updateClient("gone", server.url("/client.apk"), "1.1.0");
            LocalHttpServer.waitFor(() -> {
                // The failure is reported from the download thread through runOnUiThread, so the
                // main looper must be idled for the script to run.
                ShadowLooper.idleMainLooper();
                return MainActivityTest.lastScript(activity).contains("gone");
            });
        }
        script = MainActivityTest.lastScript(activity);
        assertTrue(script, script.contains("\"error\":\"Download failed (HTTP 404)\""));
        assertEquals("", PlayerPrefs.pendingUpdateApk(activity));
    }

    private String receive(int status, Intent extras) {
        // Builds the same intent MainActivity commits with the session, adds the EXTRA_STATUS the
        // installer would add, and sends it straight to the receiver.
        activity.sendBroadcast(extras.setClass(activity, ApkInstallResultReceiver.class)
                .setAction(ApkInstallResultReceiver.ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(ApkInstallResultReceiver.EXTRA_CALLBACK_ID, "cb")
                .putExtra(ApkInstallResultReceiver.EXTRA_LOCAL, "1.0.0")
                .putExtra(ApkInstallResultReceiver.EXTRA_REMOTE, "1.1.0"));
        return MainActivityTest.lastScript(activity);
    }

    @Test
    public void confirmationScreenOrFileProviderFallbackOrFailure() throws Exception {
        // Launching the player starts its keep-alive service and may open a settings screen.
        // Clearing them lets the next getNext calls see only what the receiver started.
        shadowOf(activity.getApplication()).clearStartedServices();
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // With EXTRA_INTENT present, the confirmation screen is opened, a settings escape begins
        // and the keep-alive service gets ACTION_STOP.
        String script = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertTrue(script, script.contains("\"pendingInstall\":true"));
        assertEquals(confirm.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertTrue(PlayerPrefs.isSystemSettingsEscape(activity));
        assertEquals(PlayerKeepAliveService.ACTION_STOP,
                shadowOf(activity.getApplication()).getNextStartedService().getAction());

        File apk = new File(activity.getCacheDir(), "updates/update.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(APK);
        }
        PlayerPrefs.setPendingUpdateApk(activity, apk.getAbsolutePath());
        // Without EXTRA_INTENT, the saved APK is expected to be viewed through the FileProvider,
        // at the updates/update.apk path downloadAndInstall uses, with read permission granted.
        script = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertTrue(script, script.contains("\"pendingInstall\":true"));
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ca.ellator.player.fileprovider/updates/update.apk", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With neither a confirmation intent nor a saved APK, only a failure is left to report.
        PlayerPrefs.setPendingUpdateApk(activity, "");
        script = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertTrue(script, script.contains("\"ok\":false"));
        assertTrue(script, script.contains("Could not open install confirmation"));
    }

    @Test
    public void failureCarriesTheSystemMessageOrTheStatus() {
        // The system's status message becomes the error text, and the versions are still passed
        // through.
        String script = receive(PackageInstaller.STATUS_FAILURE_CONFLICT,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        assertTrue(script, script.contains("\"error\":\"INSTALL_FAILED_UPDATE_INCOMPATIBLE\""));
        assertTrue(script, script.contains("\"remote\":\"1.1.0\""));

        // With no message, the status code is used: STATUS_FAILURE_STORAGE, which is 6, gives
        // "Install failed (status 6)".
        script = receive(PackageInstaller.STATUS_FAILURE_STORAGE, new Intent());
        assertTrue(script, script.contains("\"error\":\"Install failed (status "
                + PackageInstaller.STATUS_FAILURE_STORAGE + ")\""));
    }
}
