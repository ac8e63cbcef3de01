/*
 * Back first steps the container's web view back through its history. With no container, no web
 * view or no history, it hands the press to the activity's own back handling.
 */
package com.calrovo.musicbrain;

import android.webkit.WebView;

/** MainActivity's back callback: back goes back in the page's history, else the default back action. */
public final class WebBackCallback {
    public final MainActivity activity;
    public boolean enabled = true;

    public WebBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        WebView webView = activity.webContainer != null ? activity.webContainer.webView : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Clearing enabled for the duration of the call means a dispatcher that checks enabled,
        // such as CompatActivity.onBackPressed, skips this callback instead of calling it again in
        // a loop.
        enabled = false;
        activity.onBackPressed();
        enabled = true;
    }
}
