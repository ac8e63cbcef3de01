/*
 * Checks connectivity with the host's context first. Only when a network is present does it fade
 * the overlay out, show the web view and reload the host's currentUrl.
 */
package callbacks;

import android.util.Log;
import android.view.View;

import app.scan.MusicWebView;
import app.scan.RetryCallback;
import network.Connectivity;

/** The no-network overlay's retry (kind 4): once the network is back the overlay fades out and the page loads. */
public final class ActionCallback implements RetryCallback {
    public final MusicWebView host;

    public ActionCallback(int kind, MusicWebView host) {
        this.host = host;
    }

    @Override
    public void onRetry() {
        // Without a network nothing changes on screen, so a later onRetry call simply repeats the
        // check.
        if (!Connectivity.isNetworkAvailable(host.getContext())) {
            Log.w("MusicBrainWebView", "Still no network");
            return;
        }
        host.retryOverlay.hideWithFade();
        host.webView.setVisibility(View.VISIBLE);
        host.webView.loadUrl(host.currentUrl);
    }
}
