package ca.ellator.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches MainActivity as the launcher does, with Robolectric as the Android host, and
 * prints what the player shows. Run it with {@code mvn test -Dtest=PlayerStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    /** Starts the player as Android does; the tests start it this way too. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // A device's WebView package has a version; Capacitor reads it.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcherIntent()).get();

        WebView webView = activity.getBridge().getWebView();
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Web view client: " + shadowOf(webView).getWebViewClient().getClass().getName());
        Object page = shadowOf(webView).getJavascriptInterface("EllaTorNative");
        System.out.println("Page interface: " + (page != null ? "EllaTorNative (" + page.getClass().getName() + ")" : "none"));
        // Robolectric records the service start; the start runs it as Android would.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("Service started: " + service.getComponent().getClassName());
        PlayerKeepAliveService keepAlive =
                Robolectric.buildService(PlayerKeepAliveService.class, service).create().get();
        Notification n = shadowOf(keepAlive).getLastForegroundNotification();
        System.out.println("Keep-alive notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Status: " + HomeLauncher.statusLine(activity));
        System.out.println("Activity started by the player: " + shadowOf(activity).getNextStartedActivity());
    }
}
