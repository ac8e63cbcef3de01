/*
 * A FrameLayout that owns the WebView and the state that MusicWebChromeClient and
 * MusicWebViewClient both read and write through public fields: the progress bar, the error views,
 * the pending file callback and the fullscreen custom view. It also holds a resource cache and
 * injected collaborators, and returns itself from getView as its Viewable.
 */
package app.scan;

import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ble.BleDeviceManager;
import eeg.EegRecorder;
import webcache.ResourceCacheManager;

public final class MusicWebView extends FrameLayout implements Viewable {
    public ProgressBar progressBar;
    public TextView errorText;
    public LinearLayout errorView;
    public ValueCallback fileCallback;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public WebView webView;
    public RetryOverlay retryOverlay;
    public String currentUrl;
    public UiCallback uiCallback;
    public ResourceCacheManager cache;
    public EegRecorder eegBroadcaster;
    public BleDeviceManager bleDeviceManager;

    public void setEegBroadcaster(EegRecorder broadcaster) {
        this.eegBroadcaster = broadcaster;
    }

    public void setBleDeviceManager(BleDeviceManager manager) {
        this.bleDeviceManager = manager;
    }

    public String getEngineName() {
        return "system";
    }

    @Override
    public View getView() {
        return this;
    }

    public void setUiCallback(UiCallback callback) {
        this.uiCallback = callback;
    }

    /**
     * The constructor only calls FrameLayout's. webView, progressBar, errorView, errorText and
     * cache stay null until assigned elsewhere, and both client classes dereference them without
     * checks.
     */
    public MusicWebView(Context context) {
        super(context);
    }
}
