/*
 * Routes WebView chrome events into the shared fields of a MusicWebView host: page progress drives
 * its progress bar, and only error and warning console messages are logged. Fullscreen video swaps
 * the web view for the supplied custom view and back, changing the activity window's system UI
 * flags when the host's context is an Activity. File-chooser requests keep one pending callback.
 * When a UI callback is set, the picker is launched through MainActivity with request code 200;
 * otherwise the request is cancelled right away.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calrovo.musicbrain.MainActivity;

import app.ui.ActivityRef;

public final class MusicWebChromeClient extends WebChromeClient {
    public final MusicWebView host;

    public MusicWebChromeClient(MusicWebView host) {
        super();
        this.host = host;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        host.progressBar.setProgress(newProgress);
        // Progress at 100 or above hides the bar; MusicWebViewClient shows it again when the next
        // page starts.
        if (newProgress >= 100) {
            host.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        String msgText = msg.message();
        String sourceId = msg.sourceId();
        String prefix = "[Console] " + msgText + " (at " + sourceId + ":" + msg.lineNumber() + ")";
        // Levels other than ERROR and WARNING match no case and are dropped, yet the method still
        // returns true, marking every console message as handled.
        switch (msg.messageLevel()) {
            case ERROR:
                Log.e("MusicBrainWebView", prefix);
                break;
            case WARNING:
                Log.w("MusicBrainWebView", prefix);
                break;
        }
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view can be shown at a time. A second request is declined by telling its
        // callback it is hidden, leaving the current one in place.
        if (host.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        host.customView = view;
        host.customViewCallback = callback;
        host.webView.setVisibility(View.GONE);
        host.addView(host.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The system UI flags are applied only when the host sits in an Activity, and
        // onHideCustomView resets them to 0 under the same check.
        if (host.getContext() instanceof Activity) {
            Window window = ((Activity) host.getContext()).getWindow();
            window.getDecorView().setSystemUiVisibility(4102);
        }
    }

    @Override
    public void onHideCustomView() {
        // Does nothing when no custom view is shown; otherwise it removes the view, restores the
        // web view and notifies and clears the stored callback once.
        if (host.customView == null) return;
        host.removeView(host.customView);
        host.customView = null;
        host.webView.setVisibility(View.VISIBLE);
        if (host.customViewCallback != null) {
            host.customViewCallback.onCustomViewHidden();
            host.customViewCallback = null;
        }
        if (host.getContext() instanceof Activity) {
            Window window = ((Activity) host.getContext()).getWindow();
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A still-pending earlier callback is answered with null before being replaced, so it does
        // not stay waiting.
        if (host.fileCallback != null) {
            host.fileCallback.onReceiveValue(null);
        }
        host.fileCallback = filePathCallback;

        if (host.uiCallback != null) {
            Intent intent = fileChooserParams.createIntent();
            // The callback is also stored on MainActivity, which starts the picker with request
            // code 200, so the same callback is reachable from both the host and the activity.
            MainActivity activity = ((ActivityRef) host.uiCallback).activity;
            activity.filePathCallback = filePathCallback;
            // When the WebView gives no intent, the code falls back to a chooser for any openable
            // audio file.
            if (intent == null) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                intent = Intent.createChooser(intent, "选择音频");
            }
            try {
                activity.startActivityForResult(intent, 200);
            } catch (Exception e) {
                Log.w("MainActivity", "Cannot open file chooser", e);
                if (activity.filePathCallback != null) {
                    activity.filePathCallback.onReceiveValue(null);
                    activity.filePathCallback = null;
                }
            }
        } else {
            // Without a UI callback the request is cancelled at once, and the host's stored
            // callback is cleared.
            filePathCallback.onReceiveValue(null);
            host.fileCallback = null;
        }

        // Always returns true, telling the WebView that the callback will be answered; every
        // branch above answers it or hands it to the activity.
        return true;
    }
}
