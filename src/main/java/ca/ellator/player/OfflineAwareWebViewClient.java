/*
 * WebView client that serves a request from OfflineMediaCache when the cache returns a response
 * and otherwise defers to Capacitor's BridgeWebViewClient. After each page finishes loading, it
 * posts an inline script to the main thread. The script sets a window flag so running it again on
 * the same page does nothing. It pulls at most one pending AV command from the EllaTorNative
 * interface and dispatches it as an 'ellator-yt' event. It then wraps window.fetch so a response
 * whose URL contains '/player/bootstrap' is cloned, parsed as JSON and sent to
 * EllaTorNative.reportBootstrap.
 */
package ca.ellator.player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Keeps Capacitor's bridge/routing, serves cached media from {@link OfflineMediaCache}
 * and injects a script that:
 * <ul>
 *   <li>Drains a pending native AV command into the page.</li>
 *   <li>Reports the player bootstrap response to native.</li>
 * </ul>
 */
final class OfflineAwareWebViewClient extends BridgeWebViewClient {

    /**
     * The wrapper returns the original response unchanged; reading a clone leaves the page's own
     * body read intact, and JSON or bridge errors are swallowed so the page's fetch never fails
     * because of this hook. If fetch is missing, only the AV drain runs.
     */
    private static final String BOOTSTRAP_INJECT =
            "(function(){"
            + "if(window.__ellatorBootstrapHook)return;"
            + "window.__ellatorBootstrapHook=true;"
            // Drain any AV command queued by native code.
            + "try{"
            + "if(window.EllaTorNative&&window.EllaTorNative.takePendingAvCommand){"
            + "var pending=window.EllaTorNative.takePendingAvCommand();"
            + "if(pending){window.dispatchEvent(new CustomEvent('ellator-yt',{detail:String(pending)}));}"
            + "}"
            + "}catch(e){}"
            + "var orig=window.fetch;"
            + "if(typeof orig!=='function')return;"
            + "window.fetch=function(){"
            + "var args=arguments;"
            + "return orig.apply(this,args).then(function(res){"
            + "try{"
            + "var req=args[0];"
            + "var url=typeof req==='string'?req:(req&&req.url)||'';"
            + "if(url&&String(url).indexOf('/player/bootstrap')!==-1){"
            + "res.clone().json().then(function(data){"
            + "if(window.EllaTorNative&&window.EllaTorNative.reportBootstrap){"
            + "window.EllaTorNative.reportBootstrap(JSON.stringify(data));}"
            + "}).catch(function(){});"
            + "}"
            + "}catch(e){}"
            + "return res;"
            + "});"
            + "};"
            + "})();";

    private final OfflineMediaCache mediaCache;
    /**
     * evaluateJavascript must be called on the UI thread, so the injection goes through this
     * main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    OfflineAwareWebViewClient(Bridge bridge, OfflineMediaCache mediaCache) {
        super(bridge);
        this.mediaCache = mediaCache;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        // This runs on a WebView worker thread rather than the UI thread; a null from the cache
        // leaves the request to Capacitor, which serves the app's bundled assets and routes.
        if (request != null && mediaCache != null) {
            WebResourceResponse cached = mediaCache.intercept(request.getUrl());
            if (cached != null) {
                return cached;
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Capacitor's own page-finished handling runs first; the window flag resets on every new
        // page, so each load gets a fresh injection.
        super.onPageFinished(view, url);
        if (view == null) {
            return;
        }
        mainHandler.post(
                () -> {
                    try {
                        // A null callback discards the script's result, since the script reports
                        // back only through EllaTorNative.
                        view.evaluateJavascript(BOOTSTRAP_INJECT, null);
                    } catch (Exception ignored) {
                        // page may not be ready yet
                    }
                });
    }
}
