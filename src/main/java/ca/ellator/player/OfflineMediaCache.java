package ca.ellator.player;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores the media that the player bootstrap names, so the web view can play it offline. Files
 * live under getFilesDir(), which survives restarts and has no network dependency.
 */
final class OfflineMediaCache {

    private static final Set<String> MEDIA_EXTENSIONS =
            new HashSet<>(
                    Arrays.asList(
                            "mp4", "webm", "mov", "m4v", "mp3", "m4a", "jpg", "jpeg", "png",
                            "gif", "webp"));

    private final File dir;
    /** One download at a time, off the web view's threads. */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /** URLs queued or downloading, so a repeated bootstrap does not fetch them twice. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    OfflineMediaCache(Context context) {
        dir = new File(context.getFilesDir(), "media_cache");
        dir.mkdirs();
    }

    /** Queues every media URL in the bootstrap JSON that is not stored yet. Not JSON: ignored. */
    void cacheFromBootstrap(String json) {
        Object root;
        try {
            root = new JSONTokener(json).nextValue();
        } catch (Exception ignored) {
            return;
        }
        if (root instanceof JSONObject || root instanceof JSONArray) {
            collect(root);
        }
    }

    private void collect(Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                collect(obj.opt(keys.next()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                collect(arr.opt(i));
            }
        } else if (value instanceof String) {
            String url = (String) value;
            File file = fileFor(url);
            if (file != null && !file.isFile() && pending.add(url)) {
                downloader.execute(
                        () -> {
                            try {
                                download(url, file);
                            } catch (Exception ignored) {
                                // offline or refused: a later bootstrap tries again
                            } finally {
                                pending.remove(url);
                            }
                        });
            }
        }
    }

    /** The stored file's response, or null for anything that is not stored. */
    WebResourceResponse intercept(Uri uri) {
        if (uri == null) {
            return null;
        }
        File file = fileFor(uri.toString());
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            String mime =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(uri));
            return new WebResourceResponse(mime, null, new FileInputStream(file));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The file for an absolute http(s) media URL: its SHA-256 plus its extension; else null. */
    private File fileFor(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
            String ext = extension(uri);
            if (uri.getHost() == null || !MEDIA_EXTENSIONS.contains(ext)) {
                return null;
            }
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"))) {
                name.append(String.format(Locale.US, "%02x", b));
            }
            return new File(dir, name + "." + ext);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String extension(Uri uri) {
        String path = uri.getPath();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** Into a temporary file renamed when complete, so a failed download leaves nothing. */
    static void download(String url, File file) throws IOException {
        File part = new File(file.getParentFile(), file.getName() + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("Download failed (HTTP " + conn.getResponseCode() + ")");
                }
                try (InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(part)) {
                    copy(in, out);
                }
            } finally {
                conn.disconnect();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Could not store " + file.getName());
            }
        } finally {
            part.delete();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
