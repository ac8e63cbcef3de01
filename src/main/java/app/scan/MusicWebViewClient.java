/*
 * Drives page-load UI on a MusicWebView host and serves cacheable subresources from a disk cache.
 * When a page starts, the progress bar is shown and the error view cleared. A main-frame load
 * error swaps the WebView for a retry message. Requests that pass the filters are answered from a
 * cache file less than 30 days old, or downloaded into it by the first request for that URL. Every
 * other request returns null to the WebView's default handling. Links with schemes other than http
 * or https open in an external app.
 */
package app.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import tasks.IndexedTask;
import webcache.ResourceCacheManager;

public final class MusicWebViewClient extends WebViewClient {
    public final MusicWebView host;

    public MusicWebViewClient(MusicWebView host) {
        super();
        this.host = host;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        host.progressBar.setVisibility(View.VISIBLE);
        host.progressBar.setProgress(10);
        host.errorView.setVisibility(View.GONE);
        host.webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        host.progressBar.setVisibility(View.GONE);
        host.progressBar.setProgress(100);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // Only main-frame failures replace the page with the error view; failed images, scripts
        // and similar subresources are ignored.
        if (!request.isForMainFrame()) return;
        Log.e("MusicBrainWebView", "Page load error: " + error.getDescription());
        host.webView.setVisibility(View.GONE);
        host.errorView.setVisibility(View.VISIBLE);
        host.errorText.setText("页面加载失败，点击重试");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        ResourceCacheManager cache = host.cache;
        WebResourceResponse resp = null;
        if (request != null && request.getUrl() != null) {
            String url = request.getUrl().toString();
            // The query is cut off and the path lower-cased before the extension checks, so a URL
            // ending in "seg1.TS?token=x" is checked as "seg1.ts" and skipped.
            String path = (url.contains("?") ? url.substring(0, url.indexOf('?')) : url).toLowerCase();
            // Streaming segments and ranged video requests go straight to the network
            if (!path.endsWith(".m3u8") && !path.endsWith(".ts") && !path.endsWith(".mpd") && !path.endsWith(".m4s")
                    && (request.getRequestHeaders() == null
                        || request.getRequestHeaders().get("Range") == null
                        || !ResourceCacheManager.mimeTypeFor(url).startsWith("video/"))
                    && ResourceCacheManager.isCacheable(url)) {
                File file = cache.cacheFile(ResourceCacheManager.cacheKey(url));
                // Cached copies are served for up to 30 days
                if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 2592000000L) {
                    // Touching the file on each hit makes the 30-day window slide, so a resource
                    // used at least once a month never expires.
                    file.setLastModified(System.currentTimeMillis());
                    resp = ResourceCacheManager.buildResponse(request, file, url);
                } else if (cache.inFlight.add(url)) {
                    resp = downloadAndServe(cache, request, file, url);
                }
            }
        }
        // A null response, whether from a filtered URL, a failed download or a concurrent request,
        // hands the request back to the default WebView handling.
        return resp != null ? resp : super.shouldInterceptRequest(view, request);
    }

    /**
     * Downloads the full resource into the cache file and then serves it from disk. It returns
     * null on a non-200 status, an IO error or a failed rename, so the caller falls back to the
     * network. The finally block releases the URL's in-flight mark on every path.
     */
    private WebResourceResponse downloadAndServe(ResourceCacheManager cache, WebResourceRequest request,
                                                 File file, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            if (request.getRequestHeaders() != null) {
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    // Range is dropped so the server returns the whole body with status 200; a 206
                    // partial response would be rejected by the status check below.
                    if (!"range".equalsIgnoreCase(header.getKey())) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("ResourceCacheManager", "Download failed [" + responseCode + "]: " + url);
                return null;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Write to a temporary file first, then move it into place
            File tmp = new File(parent, file.getName() + ".tmp");
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            // Any old expired copy is deleted so the rename can take its place.
            if (file.exists()) {
                file.delete();
            }
            // If the rename fails, the temporary file is removed and null is returned, leaving no
            // cache file for this URL.
            if (!tmp.renameTo(file)) {
                Log.w("ResourceCacheManager", "Rename tmp failed: " + url);
                tmp.delete();
                return null;
            }
            cache.executor.execute(new IndexedTask(10, cache));
            return ResourceCacheManager.buildResponse(request, file, url);
        } catch (IOException e) {
            Log.w("ResourceCacheManager", "IO error caching: " + url, e);
            return null;
        } finally {
            cache.inFlight.remove(url);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // http and https URLs load inside the WebView; any other scheme is handed to the system as
        // a view intent.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.w("MusicBrainWebView", "Cannot handle url: " + url);
        }
        // Returns true even when no app could open the URL, so the WebView never tries to load a
        // non-web scheme itself.
        return true;
    }
}
