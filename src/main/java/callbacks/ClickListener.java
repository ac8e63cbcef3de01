/*
 * Handles one click according to kind, using an untyped target that must match that kind. Kind 4
 * expects a Runnable and kind 5 a MusicWebView. Every other kind, including 6, is treated as a
 * RetryOverlay whose retryCallback runs if it is set.
 */
package callbacks;

import android.view.View;

import app.scan.MusicWebView;
import app.scan.RetryOverlay;

/** Click actions by kind: 4 runs a row action, 5 retries the page from the error view, 6 is the overlay's retry button. */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Cast in onClick according to kind, so a target of the wrong type throws ClassCastException
     * only when the click arrives.
     */
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 4:
                ((Runnable) target).run();
                return;
            case 5: {
                MusicWebView host = (MusicWebView) target;
                host.errorView.setVisibility(View.GONE);
                host.webView.setVisibility(View.VISIBLE);
                host.webView.loadUrl(host.currentUrl);
                return;
            }
            default: {
                RetryOverlay overlay = (RetryOverlay) target;
                // An overlay with no callback set makes the click do nothing.
                if (overlay.retryCallback != null) {
                    overlay.retryCallback.onRetry();
                }
            }
        }
    }
}
