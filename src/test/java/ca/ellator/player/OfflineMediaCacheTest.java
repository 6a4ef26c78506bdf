/*
 * Checks that media URLs named in bootstrap JSON are downloaded from a loopback server into the
 * app's media_cache folder. It checks that they are served back by the WebView client and by
 * OfflineMediaCache.intercept. A second cache built on the same activity reads the same stored
 * files. Bad JSON, and failed, relative, ftp or .html URLs, leave nothing stored.
 */
package ca.ellator.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OfflineMediaCacheTest {

    /**
     * Fixed bodies the server returns, compared byte for byte with what the cache hands back.
     */
    private static final byte[] VIDEO = "video bytes".getBytes();
    private static final byte[] IMAGE = "image bytes".getBytes();

    @Test
    public void bootstrapMediaIsStoredAndServedToTheWebView() throws Exception {
        MainActivity activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        WebView webView = activity.getBridge().getWebView();
        MainActivity.EllaTorNative page =
                (MainActivity.EllaTorNative) shadowOf(webView).getJavascriptInterface("EllaTorNative");
        OfflineAwareWebViewClient client = (OfflineAwareWebViewClient) shadowOf(webView).getWebViewClient();
        try (LocalHttpServer server = new LocalHttpServer(Map.of("/v/clip.mp4", VIDEO, "/i/logo.PNG", IMAGE))) {
            String video = server.url("/v/clip.mp4");
            String image = server.url("/i/logo.PNG");
            // The bootstrap names the clip in playlist[0].src and the logo in layout.logo, and
            // both should be fetched in the background.
            page.reportBootstrap("{\"playlist\":[{\"src\":\"" + video + "\"}],\"layout\":{\"logo\":\""
                    + image + "\",\"title\":\"Lobby\"}}");
            OfflineMediaCache cache = new OfflineMediaCache(activity);
            // Waits on the logo only; the clip is then read without a wait of its own.
            LocalHttpServer.waitFor(() -> cache.intercept(Uri.parse(image)) != null);

            WebResourceResponse cached = client.shouldInterceptRequest(webView, request(video));
            assertArrayEquals(VIDEO, cached.getData().readAllBytes());
            // The client answers the clip from the cache with a video/mp4 type.
            assertEquals("video/mp4", cached.getMimeType());
            assertArrayEquals(IMAGE, cache.intercept(Uri.parse(image)).getData().readAllBytes());
            // A URL on the same server that was never listed is not cached.
            assertNull(cache.intercept(Uri.parse(server.url("/v/other.mp4"))));
        }
    }

    @Test
    public void onlyCompleteDownloadsOfAbsoluteMediaUrlsAreStored() throws Exception {
        MainActivity activity = PlayerStart.launch(PlayerStart.launcherIntent()).get();
        OfflineMediaCache cache = new OfflineMediaCache(activity);
        try (LocalHttpServer server = new LocalHttpServer(Map.of("/page.html", IMAGE, "/ok.webp", IMAGE))) {
            // Text that is not JSON must be ignored without throwing.
            cache.cacheFromBootstrap("not json");
            // Downloads run one at a time in order, so the last one ends after the others.
            cache.cacheFromBootstrap("[\"" + server.url("/missing.mp4") + "\",\"" + server.url("/page.html")
                    + "\",\"/relative.mp4\",\"ftp://host/a.mp4\",\"" + server.url("/ok.webp") + "\"]");
            Uri ok = Uri.parse(server.url("/ok.webp"));
            LocalHttpServer.waitFor(() -> cache.intercept(ok) != null);
            assertNotNull(cache.intercept(ok));
            // Only ok.webp is kept. The count of one includes temporary files, so the 404, the
            // .html page, the relative path and the ftp URL left no file behind.
            assertEquals(1, stored(activity));
            assertNull(cache.intercept(Uri.parse(server.url("/missing.mp4"))));
        }
        // A null URI gets no response.
        assertNull(cache.intercept(null));
    }

    /** Files in the cache folder, temporary ones included. */
    private static int stored(MainActivity activity) {
        String[] names = new File(activity.getFilesDir(), "media_cache").list();
        return names == null ? 0 : names.length;
    }

    private static android.webkit.WebResourceRequest request(String url) {
        // A bare GET for a sub-resource with no headers, enough for shouldInterceptRequest to look
        // up the URL.
        return new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
