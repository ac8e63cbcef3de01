/*
 * Keeps a disk cache of static web resources in one process-wide directory under the app's cache
 * dir. A url is cacheable when it is http(s) and its path extension is in TYPES, and cacheKey
 * turns it into a hex file name inside dir. buildResponse serves such a file to the WebView, and
 * preload fetches missing files on one background thread, with inFlight preventing duplicate
 * downloads. Downloads land in a .tmp file first, which listFiles, getSize and getInfoJson all
 * ignore.
 */
package webcache;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.IndexedTask;

/** The web resource cache on disk: one per process, shared by the WebView and the server. */
public final class ResourceCacheManager {
    /**
     * 200 MiB, i.e. 209715200 bytes; in this class it is only reported by getInfoJson.
     */
    public static final long LIMIT_BYTES = 200L * 1024 * 1024;
    /**
     * Maps a lower-case extension without its dot to a MIME type, and doubles as the whitelist for
     * isCacheable.
     */
    static final Map<String, String> TYPES = new HashMap<>();
    static ResourceCacheManager instance;

    static {
        // Flat extension/type pairs read two at a time, so the array length must stay even.
        String[] pairs = {"js", "application/javascript", "mjs", "application/javascript", "css", "text/css",
                "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                "gif", "image/gif", "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon",
                "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
                "mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg", "m4a", "audio/mp4",
                "mid", "audio/midi", "mp4", "video/mp4", "webm", "video/webm", "wasm", "application/wasm"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    public final File dir;
    /**
     * Urls being downloaded right now; add returns false for a url already present, which makes
     * preload skip it.
     */
    public final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * A single worker, so queued preload batches run strictly one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    ResourceCacheManager(File dir) {
        this.dir = dir;
    }

    /**
     * Lazily creates the one instance under the class lock; later calls return it and ignore their
     * context.
     */
    public static synchronized ResourceCacheManager create(Context context) {
        if (instance == null) {
            instance = new ResourceCacheManager(new File(context.getApplicationContext().getCacheDir(), "resource_cache"));
        }
        return instance;
    }

    /**
     * Takes the text after the last dot of the path before any query, lower-cased, or an empty
     * string when no dot follows the last slash; e.g. a/App.JS?v=3 gives js, while v1.2/app gives
     * an empty string.
     */
    static String extension(String url) {
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static String mimeTypeFor(String url) {
        String type = TYPES.get(extension(url));
        return type != null ? type : "application/octet-stream";
    }

    /** Static files over http(s) with a known type; pages and API calls are never cached. */
    public static boolean isCacheable(String url) {
        return (url.startsWith("http://") || url.startsWith("https://")) && TYPES.containsKey(extension(url));
    }

    /**
     * MD5 of the UTF-8 url as 32 lower-case hex digits; the query is part of the url, so
     * app.js?v=1 and app.js?v=2 get separate files, and %02x on a byte prints two digits even when
     * it is negative (-1 gives ff).
     */
    public static String cacheKey(String url) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            // Without MD5 the key falls back to the hex of String.hashCode, at most 8 digits.
            return Integer.toHexString(url.hashCode());
        }
    }

    public File cacheFile(String key) {
        return new File(dir, key);
    }

    /**
     * Wraps the file as a 200 OK response with a wildcard CORS header, a 30-day max-age (2592000
     * s) and the file's current length; null is returned when the file cannot be opened.
     */
    public static WebResourceResponse buildResponse(WebResourceRequest request, File file, String url) {
        try {
            String mime = mimeTypeFor(url);
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "max-age=2592000");
            headers.put("Content-Length", String.valueOf(file.length()));
            InputStream in = new FileInputStream(file);
            // Text and JavaScript types are declared utf-8 (text/css, application/javascript);
            // binary types such as image/png get a null encoding.
            String encoding = mime.startsWith("text/") || mime.endsWith("javascript") ? "utf-8" : null;
            return new WebResourceResponse(mime, encoding, HttpURLConnection.HTTP_OK, "OK", headers, in);
        } catch (IOException e) {
            Log.w("ResourceCacheManager", "Cannot read cached file: " + url, e);
            return null;
        }
    }

    public File[] listFiles() {
        // Partial .tmp downloads are left out; listFiles gives null when dir is missing or
        // unreadable, and that becomes an empty array.
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().endsWith(".tmp"));
        return files != null ? files : new File[0];
    }

    public long getSize() {
        long total = 0;
        for (File f : listFiles()) {
            total += f.length();
        }
        return total;
    }

    public String getInfoJson() {
        return "{\"totalBytes\":" + getSize() + ",\"fileCount\":" + listFiles().length + ",\"limitBytes\":" + LIMIT_BYTES + "}";
    }

    /** Downloads the cacheable urls not yet on disk, in the background, then trims the cache. */
    public void preload(String[] urls) {
        executor.execute(() -> {
            for (String url : urls) {
                // Null, uncacheable and already cached urls are skipped before the url is claimed
                // in inFlight, so a claim is made only for a download about to start.
                if (url == null || !isCacheable(url) || cacheFile(cacheKey(url)).exists() || !inFlight.add(url)) {
                    continue;
                }
                File file = cacheFile(cacheKey(url));
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // dir may not exist yet on the first download.
                        dir.mkdirs();
                        // Writing to a side file and then moving it means the final name never
                        // holds a partial body.
                        File tmp = new File(dir, file.getName() + ".tmp");
                        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(tmp.toPath())) {
                            in.transferTo(out);
                        }
                        // REPLACE_EXISTING lets the move succeed if the file appeared meanwhile.
                        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w("ResourceCacheManager", "Preload failed: " + url, e);
                } finally {
                    // Released on every outcome so a later preload can retry a url that failed.
                    inFlight.remove(url);
                }
            }
            // Runs once per batch, after all of its urls, on the executor thread.
            new IndexedTask(10, this).run();
        });
    }
}
