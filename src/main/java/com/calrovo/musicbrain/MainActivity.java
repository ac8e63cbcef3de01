/*
 * Hosts the app's full-screen web page and ties it to the BLE device manager, the BLE MIDI drum
 * connector and the recording manager. onCreate builds the managers and hands each to the shared
 * EegWebSocketHub and its current session. It then builds the web container with its overlays and
 * asks for missing permissions. Once permissions are settled, loadWebAndStartScan loads the page
 * or shows the offline overlay and starts a BLE auto-scan. MIDI reconnection in
 * ensureDeviceConnected waits until that scan has stopped, reposting the single scanRetryTask on
 * mainHandler, and onDestroy detaches everything from the hub and shuts each component down.
 */
package com.calrovo.musicbrain;

import callbacks.ActionCallback;
import callbacks.ClickListener;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.ble.BleDeviceManager;
import app.ble.DeviceTask;
import app.ble.UpdateHelper;
import app.midi.BleMidiConnector;
import app.midi.BleMidiManager;
import app.scan.DeviceManagerDialog;
import app.scan.MusicWebChromeClient;
import app.scan.MusicWebView;
import app.scan.MusicWebViewClient;
import app.scan.RetryOverlay;
import app.websocket.EegWebSocketHub;
import app.websocket.ServiceSession;
import device.SdkCore;
import device.DeviceSupport;

import compatui.CompatActionBar;
import compatui.CompatActivity;
import compatui.ContextListener;

import util.ErrorLogger;

import app.ui.ActivityRef;
import hooks.LayoutListener;
import hooks.ScanRetryTask;
import hooks.UiRunnable;
import hooks.WindowInsetsHelper;

import network.Connectivity;

import webcache.ResourceCacheManager;

import eeg.EegRecorder;

import recording.RecordingManager;

import server.ScanSessionHandle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import state.RestoreStateProvider;

import com.calrovo.musicbrain.update.UpdateCheckTask;
import com.calrovo.musicbrain.update.UpdatePrompt;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tech.brainco.crimsonsdk.CrimsonNative;

public class MainActivity extends CompatActivity {
    public DeviceManagerDialog deviceDialog;
    public FrameLayout rootLayout;
    /**
     * Web file-chooser callback answered in onActivityResult for request code 200; that method
     * clears it after its single onReceiveValue call.
     */
    public ValueCallback filePathCallback;
    public final Object permissionLock;
    /**
     * Result of the permission request with code 101, written under permissionLock; it starts
     * null, so an answer that has not arrived yet can be told apart from a denial.
     */
    public Boolean permissionResult;
    public long lastEventTime;
    public EegRecorder eegRecorder;
    public RecordingManager recordingManager;
    public BleDeviceManager bleManager;
    public BleMidiConnector midiManager;
    public MusicWebView webContainer;

    /**
     * The saved-state provider and context listener are registered in the constructor, so they are
     * in place before onCreate runs; mainHandler is bound to the main looper, so anything posted
     * to it, scanRetryTask included, runs on the UI thread.
     */
    public MainActivity() {
        stateController.registry.registerSavedStateProvider("androidx:appcompat", new RestoreStateProvider(this));
        addContextListener(new ContextListener(this));
        this.wasPaused = false;
        this.wasStopped = false;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.bleScanActive = false;
        this.midiConnecting = false;
        this.scanRetryTask = new ScanRetryTask(this, 0);
        this.lastEventTime = 0L;
        this.permissionLock = new Object();
        this.permissionResult = null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] uris;
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 200 with a pending callback is handled. A result code other than -1 or a
        // missing Intent gives null. Multi-select results come through ClipData with one Uri per
        // item, so picking 3 files yields an array of 3. Otherwise the single getData Uri is
        // wrapped, or null is passed if there is none.
        if (requestCode == 200 && this.filePathCallback != null) {
            if (resultCode != -1 || data == null) {
                uris = null;
            } else if (data.getClipData() != null) {
                int itemCount = data.getClipData().getItemCount();
                uris = new Uri[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else {
                uris = data.getData() != null ? new Uri[]{data.getData()} : null;
            }
            // The callback is answered exactly once and both references are dropped, so a later
            // result for code 200 fails the null check above and skips this block.
            this.filePathCallback.onReceiveValue(uris);
            this.filePathCallback = null;
            this.webContainer.fileCallback = null;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than 1 re-requests 1, the value onCreate sets before
        // super.onCreate, so the screen is held to that one orientation.
        if (newConfig.orientation != 1) {
            setRequestedOrientation(1);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(1);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(128);
        if (getCompatActionBar() != null) {
            CompatActionBar actionBar = getCompatActionBar();
            // The hiddenByApp check means updateVisibility runs only when the bar has not already
            // been hidden by the app.
            if (!actionBar.hiddenByApp) {
                actionBar.hiddenByApp = true;
                actionBar.updateVisibility(false);
            }
        }
        getWindow().clearFlags(67108864);
        getWindow().addFlags(Integer.MIN_VALUE);
        getWindow().setStatusBarColor(0);
        // From API R the status and navigation bars are hidden through WindowInsetsController;
        // older releases fall back to the legacy system-UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.applyEdgeToEdge(getWindow());
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                WindowInsetsHelper.applyBarsBehavior(insetsController);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(5380);
        }
        this.eegRecorder = new EegRecorder(getApplicationContext());
        this.recordingManager = new RecordingManager(getApplicationContext());
        BleDeviceManager bleDeviceManager = new BleDeviceManager(getApplicationContext());
        this.bleManager = bleDeviceManager;
        // Native SDK setup and the adapter-state receiver registration share one try block. Any
        // failure, including an Error from the native library, is only logged, so the activity
        // still goes on to build its UI.
        try {
            SdkCore.logLevel = 4;
            CrimsonNative.cmsn_set_log_level(3);
            CrimsonNative.dev_set_task_session(1);
            // The receiver is registered on the manager's application context, and onDestroy
            // unregisters it on that same context, so the two calls must stay paired.
            bleDeviceManager.appContext.registerReceiver(SdkCore.receiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        } catch (Throwable error) {
            Log.e("BleDeviceManager", "CrimsonSDK init failed", error);
        }
        bleDeviceManager.activityContext = this;
        bleDeviceManager.bridge = this.recordingManager;
        this.midiManager = new BleMidiConnector(getApplicationContext());
        this.midiManager.listener = new ActivityRef(this);
        this.bleManager.uiListener = new ActivityRef(this);
        // Each manager is stored both on the hub and, when one exists, on its current session, so
        // both see the same objects; onDestroy clears the same fields in the same pairs.
        EegWebSocketHub hub = EegWebSocketHub.getInstance(getApplicationContext());
        hub.bleManager = bleDeviceManager;
        ServiceSession serviceSession = hub.session;
        if (serviceSession != null) {
            serviceSession.bleManager = bleDeviceManager;
        }
        BleMidiConnector bleMidiConnector = this.midiManager;
        hub.midiManager = bleMidiConnector;
        serviceSession = hub.session;
        if (serviceSession != null) {
            serviceSession.midiManager = bleMidiConnector;
        }
        RecordingManager recordingManager = this.recordingManager;
        hub.recordingManager = recordingManager;
        serviceSession = hub.session;
        if (serviceSession != null) {
            serviceSession.recordingManager = recordingManager;
        }
        ActivityRef activityRef = new ActivityRef(this);
        hub.activityRef = activityRef;
        serviceSession = hub.session;
        if (serviceSession != null) {
            serviceSession.activityRef = activityRef;
        }
        // When the hub already has a service context, UiRunnable is run on the UI thread straight
        // away with the new activity reference.
        if (hub.serviceContext != null) {
            runOnUiThread(new UiRunnable(activityRef, 0));
        }
        // The hub also becomes the BLE broadcaster and the MIDI status observer, so events from
        // both managers are delivered to it.
        this.bleManager.broadcaster = hub;
        this.midiManager.statusObserver = hub;
        MusicWebView musicWebView = new MusicWebView(this);
        new Handler(Looper.getMainLooper());
        musicWebView.cache = ResourceCacheManager.create(this);
        // Thin loading bar pinned to the top
        musicWebView.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        musicWebView.progressBar.setMax(100);
        musicWebView.progressBar.setProgress(0);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, 8);
        progressParams.gravity = 48;
        musicWebView.addView(musicWebView.progressBar, progressParams);
        // Page load error view, tap to retry
        musicWebView.errorView = new LinearLayout(this);
        musicWebView.errorView.setOrientation(1);
        musicWebView.errorView.setGravity(17);
        musicWebView.errorView.setVisibility(8);
        musicWebView.errorView.setBackgroundColor(Color.parseColor("#F8FAFF"));
        musicWebView.errorText = new TextView(this);
        musicWebView.errorText.setTextColor(Color.parseColor("#8890A4"));
        musicWebView.errorText.setTextSize(15.0f);
        musicWebView.errorText.setGravity(17);
        musicWebView.errorText.setText("\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5");
        musicWebView.errorView.addView(musicWebView.errorText);
        musicWebView.errorView.setOnClickListener(new ClickListener(5, musicWebView));
        musicWebView.addView(musicWebView.errorView, new FrameLayout.LayoutParams(-1, -1));
        // No network view
        RetryOverlay retryOverlay = new RetryOverlay(this);
        retryOverlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#F0F4FF"), Color.parseColor("#E8F0FE")}));
        retryOverlay.setVisibility(8);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(1);
        contentLayout.setGravity(1);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -2);
        contentParams.gravity = 17;
        retryOverlay.addView(contentLayout, contentParams);
        retryOverlay.iconView = new ImageView(this);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_no_network);
        retryOverlay.iconView.setImageDrawable(drawable);
        int iconSize = RetryOverlay.dpToPx(this, 96);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.bottomMargin = RetryOverlay.dpToPx(this, 32);
        contentLayout.addView(retryOverlay.iconView, iconParams);
        TextView titleView = new TextView(this);
        titleView.setText("\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5");
        titleView.setTextColor(Color.parseColor("#1A1A2E"));
        titleView.setTextSize(22.0f);
        Typeface typeface = Typeface.DEFAULT_BOLD;
        titleView.setTypeface(typeface);
        titleView.setGravity(17);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.bottomMargin = RetryOverlay.dpToPx(this, 12);
        contentLayout.addView(titleView, titleParams);
        TextView hintView = new TextView(this);
        hintView.setText("\u8bf7\u68c0\u67e5 WiFi \u6216\u79fb\u52a8\u6570\u636e\u8bbe\u7f6e\n\u786e\u4fdd\u8bbe\u5907\u5df2\u8fde\u63a5\u5230\u7f51\u7edc");
        hintView.setTextColor(Color.parseColor("#8890A4"));
        hintView.setTextSize(14.0f);
        hintView.setGravity(17);
        hintView.setLineSpacing(0.0f, 1.5f);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2);
        hintParams.bottomMargin = RetryOverlay.dpToPx(this, 36);
        contentLayout.addView(hintView, hintParams);
        TextView retryButton = new TextView(this);
        retryButton.setText("  \u91cd\u65b0\u8fde\u63a5  \u21ba  ");
        retryButton.setTextColor(-1);
        retryButton.setTextSize(15.0f);
        retryButton.setTypeface(typeface);
        retryButton.setGravity(17);
        retryButton.setPadding(RetryOverlay.dpToPx(this, 32), RetryOverlay.dpToPx(this, 14), RetryOverlay.dpToPx(this, 32), RetryOverlay.dpToPx(this, 14));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.parseColor("#4A90D9"));
        buttonBackground.setCornerRadius(RetryOverlay.dpToPx(this, 28));
        GradientDrawable buttonMask = new GradientDrawable();
        buttonMask.setColor(-1);
        buttonMask.setCornerRadius(RetryOverlay.dpToPx(this, 28));
        // The ripple mask has the same 28 dp corner radius as the background, which confines the
        // press ripple to the button's rounded shape.
        retryButton.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#60FFFFFF")), buttonBackground,
                buttonMask));
        retryButton.setOnClickListener(new ClickListener(6, retryOverlay));
        contentLayout.addView(retryButton, new LinearLayout.LayoutParams(-2, -2));
        musicWebView.retryOverlay = retryOverlay;
        retryOverlay.setRetryCallback(new ActionCallback(4, musicWebView));
        musicWebView.addView(musicWebView.retryOverlay, new FrameLayout.LayoutParams(-1, -1));
        musicWebView.webView = new WebView(this);
        // JavaScript, DOM storage, databases and file access are enabled for the page.
        // Compatibility mixed-content mode lets an HTTPS page load some HTTP resources, and media
        // may autoplay without a user gesture.
        WebSettings settings = musicWebView.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(-1);
        // The marker is appended to the WebView's default user agent rather than replacing it, so
        // the original identification stays intact.
        settings.setUserAgentString(settings.getUserAgentString() + " MusicBrain-Android");
        musicWebView.webView.setWebViewClient(new MusicWebViewClient(musicWebView));
        musicWebView.webView.setWebChromeClient(new MusicWebChromeClient(musicWebView));
        musicWebView.addView(musicWebView.webView, new FrameLayout.LayoutParams(-1, -1));
        // Children were added as progress bar, error view, offline overlay, then WebView;
        // bringToFront moves the progress bar to the end of that order so it is drawn above the
        // views added after it.
        musicWebView.progressBar.bringToFront();
        musicWebView.setBleDeviceManager(this.bleManager);
        musicWebView.setEegBroadcaster(this.eegRecorder);
        this.webContainer = musicWebView;
        this.webContainer.setUiCallback(new ActivityRef(this));
        FrameLayout frameLayout = new FrameLayout(this);
        this.rootLayout = frameLayout;
        frameLayout.addView(this.webContainer.getView(), new FrameLayout.LayoutParams(-1, -1));
        setContentView(this.rootLayout);
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        getBackDispatcher().addCallback(this, new WebBackCallback(this));
        // Collects only permissions not yet held, choosing names by API level. From S it asks for
        // Bluetooth scan and connect, before S for fine location. Image reads use
        // READ_EXTERNAL_STORAGE below TIRAMISU and READ_MEDIA_IMAGES from it, and write storage is
        // asked for only below Q. On an API 33 device holding none, the list is BLUETOOTH_SCAN,
        // BLUETOOTH_CONNECT, CAMERA, READ_MEDIA_IMAGES.
        ArrayList arrayList = new ArrayList();
        if (!DeviceSupport.hasBluetoothPermissions(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayList.add("android.permission.BLUETOOTH_SCAN");
                arrayList.add("android.permission.BLUETOOTH_CONNECT");
            } else {
                arrayList.add("android.permission.ACCESS_FINE_LOCATION");
            }
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.CAMERA");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                arrayList.add("android.permission.READ_EXTERNAL_STORAGE");
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.READ_MEDIA_IMAGES");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            arrayList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // With anything missing, the page load and scan wait for onRequestPermissionsResult with
        // code 100; otherwise they start at once.
        if (!arrayList.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) arrayList.toArray(new String[0]), 100);
        } else {
            loadWebAndStartScan();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dropping every pending callback first keeps scanRetryTask from running against managers
        // that are torn down below.
        this.mainHandler.removeCallbacksAndMessages(null);
        // The whole hub detach sits in one try, so a failure there still lets the BLE, MIDI,
        // recording and WebView cleanup run.
        try {
            EegWebSocketHub hub = EegWebSocketHub.getInstance(getApplicationContext());
            hub.activityRef = null;
            ServiceSession serviceSession = hub.session;
            if (serviceSession != null) {
                serviceSession.activityRef = null;
            }
            hub.bleManager = null;
            serviceSession = hub.session;
            if (serviceSession != null) {
                serviceSession.bleManager = null;
            }
            hub.midiManager = null;
            serviceSession = hub.session;
            if (serviceSession != null) {
                serviceSession.midiManager = null;
            }
            hub.recordingManager = null;
            serviceSession = hub.session;
            if (serviceSession != null) {
                serviceSession.recordingManager = null;
            }
            // Session close, the running flag and executor shutdown happen under the hub's lock,
            // so they run as one step with respect to other code locking the hub; each call
            // swallows its own error so the later steps still run.
            synchronized (hub) {
                ScanSessionHandle scanSessionHandle = hub.session;
                if (scanSessionHandle != null) {
                    try {
                        scanSessionHandle.close();
                    } catch (Throwable ignored) {
                    }
                    hub.session = null;
                }
                hub.running.set(false);
                ExecutorService executorService = hub.executor;
                if (executorService != null) {
                    try {
                        executorService.shutdown();
                    } catch (Throwable ignored) {
                    }
                    hub.executor = null;
                }
            }
        } catch (Throwable ignored) {
        }
        BleDeviceManager bleDeviceManager = this.bleManager;
        // The disconnect runs only when a device is held. Scan, reconnect and timeout cancellation
        // sit in a separate try. The receiver from onCreate is unregistered last, and each failure
        // is logged or ignored without stopping the rest.
        if (bleDeviceManager != null) {
            try {
                if (bleDeviceManager.device != null) {
                    bleDeviceManager.disconnect();
                }
            } catch (Throwable error) {
                ErrorLogger.logError(error, new StringBuilder("disconnect on destroy failed: "), "BleDeviceManager");
            }
            try {
                bleDeviceManager.stopScan();
                bleDeviceManager.cancelReconnectTask();
                bleDeviceManager.cancelScanTimeout();
            } catch (Throwable ignored) {
            }
            try {
                bleDeviceManager.appContext.unregisterReceiver(SdkCore.receiver);
            } catch (Throwable error) {
                ErrorLogger.logError(error, new StringBuilder("unregisterBLEStateReceiver failed: "), "BleDeviceManager");
            }
        }
        BleMidiConnector bleMidiConnector = this.midiManager;
        if (bleMidiConnector != null) {
            // MIDI teardown clears any pending reconnect target. When a scanner exists it stops
            // its scan, closes its ports and removes the device callback. Finally the listener and
            // hub observer references are dropped.
            bleMidiConnector.resetState();
            bleMidiConnector.parser.reset();
            bleMidiConnector.reconnecting = false;
            bleMidiConnector.pendingAddress = null;
            BleMidiManager bleMidiManager = bleMidiConnector.scanner;
            if (bleMidiManager != null) {
                bleMidiManager.stopScan();
                bleMidiManager.sessionId++;
                bleMidiManager.closePorts();
                MidiManager midiManager = bleMidiManager.midiManager;
                if (midiManager != null) {
                    try {
                        midiManager.unregisterDeviceCallback(bleMidiManager.deviceCallback);
                    } catch (Throwable ignored) {
                    }
                }
            }
            bleMidiConnector.listener = null;
            bleMidiConnector.statusObserver = null;
        }
        RecordingManager recordingManager = this.recordingManager;
        if (recordingManager != null) {
            // Under the recording manager's lock, a recording in any state other than 1 is aborted
            // with reason app_destroy. Its handler callbacks are then removed and both executors
            // shut down with shutdownNow, which interrupts running work and drops queued tasks
            // instead of letting them finish.
            synchronized (recordingManager) {
                if (recordingManager.state != 1) {
                    recordingManager.abortRecording("app_destroy");
                }
                recordingManager.mainHandler.removeCallbacksAndMessages(null);
                recordingManager.recordExecutor.shutdownNow();
                recordingManager.uploadExecutor.shutdownNow();
            }
        }
        MusicWebView musicWebView = this.webContainer;
        // Returns early when the container or its WebView was never set; otherwise loading is
        // stopped before the WebView is destroyed.
        if (musicWebView == null || musicWebView.webView == null) {
            return;
        }
        musicWebView.webView.stopLoading();
        musicWebView.webView.destroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100, the request made in onCreate, goes on to the page load and scan whether the
        // permissions were granted or denied.
        if (requestCode == 100) {
            loadWebAndStartScan();
            return;
        }
        if (requestCode == 101) {
            // An empty result array, as on an interrupted request, counts as denied; the answer is
            // stored under permissionLock and notifyAll wakes every thread waiting on that lock.
            boolean granted = grantResults.length > 0 && grantResults[0] == 0;
            synchronized (this.permissionLock) {
                this.permissionResult = granted;
                this.permissionLock.notifyAll();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A downloaded app-update.apk in the app's Downloads files directory is compared by
        // versionCode with UpdateHelper.getVersionCode. A newer one shows UpdatePrompt, while the
        // same or older is deleted; an archive that yields no package info is left in place. With
        // 12 installed, a file at 13 prompts and one at 12 is deleted, and any exception is
        // ignored.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-update.apk");
        if (file.exists()) {
            try {
                PackageInfo packageArchiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (packageArchiveInfo != null && packageArchiveInfo.versionCode > UpdateHelper.getVersionCode(this)) {
                    runOnUiThread(new UpdatePrompt(this, file, 0));
                } else if (packageArchiveInfo != null && packageArchiveInfo.versionCode <= UpdateHelper.getVersionCode(this)) {
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Cancels the pending retry and the BLE scan and resets MIDI state; midiConnecting is left
        // as it is and only loadWebAndStartScan clears it again.
        this.mainHandler.removeCallbacks(this.scanRetryTask);
        this.bleScanActive = false;
        BleDeviceManager bleDeviceManager = this.bleManager;
        if (bleDeviceManager != null) {
            bleDeviceManager.stopScan();
        }
        BleMidiConnector bleMidiConnector = this.midiManager;
        if (bleMidiConnector != null) {
            bleMidiConnector.resetState();
        }
    }

    /**
     * Runs once permission handling is done, called from onCreate or onRequestPermissionsResult.
     */
    public final void loadWebAndStartScan() {
        // The EEG recorder's configured port is passed together with a base URL ending in wsPort=.
        // The result becomes currentUrl before the network check, so it is set even when offline
        // and nothing is loaded.
        String url = ErrorLogger.withPort(this.eegRecorder.config.port, "https://app.example/?orgCode=DEMO&wsPort=");
        MusicWebView musicWebView = this.webContainer;
        musicWebView.currentUrl = url;
        boolean networkAvailable = Connectivity.isNetworkAvailable(musicWebView.getContext());
        boolean scanning = false;
        if (!networkAvailable) {
            Log.w("MusicBrainWebView", "No network detected, showing NoNetworkView");
            musicWebView.webView.setVisibility(8);
            musicWebView.errorView.setVisibility(8);
            RetryOverlay noNetworkView = musicWebView.retryOverlay;
            // The fade-in runs only when the overlay is not already at visibility 0, so repeated
            // offline calls do not restart it.
            if (noNetworkView.getVisibility() != 0) {
                noNetworkView.setAlpha(0.0f);
                noNetworkView.setVisibility(0);
                noNetworkView.animate().alpha(1.0f).setDuration(300L).start();
                Animator pulseAnimator = noNetworkView.fadeAnimator;
                // Pulse the icon while offline
                if (pulseAnimator == null || !pulseAnimator.isRunning()) {
                    // The icon alpha swings from 1 to 0.35 over 800 ms and reverses without end, a
                    // full pulse every 1.6 s; a running animator is kept, so repeated calls never
                    // start a second one.
                    noNetworkView.fadeAnimator = ObjectAnimator.ofFloat(noNetworkView.iconView, "alpha", 1.0f, 0.35f);
                    noNetworkView.fadeAnimator.setDuration(800L);
                    noNetworkView.fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    noNetworkView.fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    noNetworkView.fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    noNetworkView.fadeAnimator.start();
                }
            }
        } else {
            musicWebView.retryOverlay.hideWithFade();
            musicWebView.webView.setVisibility(0);
            musicWebView.webView.loadUrl(url);
        }
        Handler handler = this.mainHandler;
        ScanRetryTask retryTask = this.scanRetryTask;
        // Any queued retry is cancelled and midiConnecting reset, so ensureDeviceConnected may
        // start a fresh MIDI reconnect for this load.
        handler.removeCallbacks(retryTask);
        this.midiConnecting = false;
        BleDeviceManager bleDeviceManager = this.bleManager;
        String lastMac = UpdateHelper.loadAddress(bleDeviceManager.appContext, "last_mac", "brain device");
        // Without a stored BLE address no scan starts and scanning stays false, which sends
        // control straight to ensureDeviceConnected.
        if (lastMac != null) {
            try {
                bleDeviceManager.lastMac = lastMac;
                bleDeviceManager.stopScan();
                // A running scan is stopped and auto-reconnect turned off. Any earlier scan stop
                // task is removed before the new one is posted, so only one 60 s timeout is
                // pending.
                bleDeviceManager.autoReconnect = false;
                Handler bleHandler = bleDeviceManager.mainHandler;
                DeviceTask scanTimeout = bleDeviceManager.scanStopTask;
                if (scanTimeout != null) {
                    bleHandler.removeCallbacks(scanTimeout);
                    bleDeviceManager.scanStopTask = null;
                }
                bleDeviceManager.scanStopTask = new DeviceTask(bleDeviceManager, 0);
                bleHandler.postDelayed(bleDeviceManager.scanStopTask, 60000L);
                bleDeviceManager.startScan(true);
                // scanning is read back from the manager rather than assumed, so a scan that did
                // not start leaves it false.
                scanning = bleDeviceManager.scanning.get();
            } catch (Throwable error) {
                Log.e("BleDeviceManager", "startLaunchAutoScan failed", error);
                ActivityRef uiListener = bleDeviceManager.uiListener;
                if (uiListener != null) {
                    uiListener.onError("\u81ea\u52a8\u626b\u63cf\u542f\u52a8\u5931\u8d25: " + error.getMessage());
                }
            }
        }
        this.bleScanActive = scanning;
        // During a scan the retry is posted at 60.5 s, 500 ms after the 60 s scan stop task, so
        // the BLE timeout is due first.
        if (scanning) {
            handler.postDelayed(retryTask, 60500L);
        } else {
            ensureDeviceConnected();
        }
        // The update check runs off the main thread, and its thread ends after it.
        ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
        updateExecutor.execute(new UpdateCheckTask(this));
        updateExecutor.shutdown();
    }

    /**
     * Starts at most one MIDI drum reconnect per load; midiConnecting blocks repeats until
     * loadWebAndStartScan clears it.
     */
    public final void ensureDeviceConnected() {
        if (this.midiConnecting || this.midiManager == null) {
            return;
        }
        BleDeviceManager bleDeviceManager = this.bleManager;
        // Wait for a running BLE scan before reconnecting the MIDI drum
        if (bleDeviceManager != null && bleDeviceManager.scanning.get()) {
            // While the BLE scan runs, scanRetryTask is reposted for 1 s later, with any pending
            // copy removed first so only one is queued.
            this.bleScanActive = true;
            this.mainHandler.removeCallbacks(this.scanRetryTask);
            this.mainHandler.postDelayed(this.scanRetryTask, 1000L);
            return;
        }
        this.bleScanActive = false;
        // From here midiConnecting stays true even if no reconnect starts, so later calls return
        // early until loadWebAndStartScan resets it.
        this.midiConnecting = true;
        this.mainHandler.removeCallbacks(this.scanRetryTask);
        BleMidiConnector bleMidiConnector = this.midiManager;
        String lastAddress = UpdateHelper.loadAddress(bleMidiConnector.context, "last_midi_drum_address", "MIDI drum");
        // A reconnect needs a stored drum address, a scanner, and a connector state other than 3
        // or 4. When startScan reports failure, the pending target and reconnecting flag are
        // cleared so no stale address is reused.
        if (lastAddress != null && bleMidiConnector.scanner != null && bleMidiConnector.state != 4 && bleMidiConnector.state != 3) {
            bleMidiConnector.pendingAddress = lastAddress;
            bleMidiConnector.reconnecting = true;
            if (!bleMidiConnector.startScan()) {
                bleMidiConnector.reconnecting = false;
                bleMidiConnector.pendingAddress = null;
            }
        }
    }

    /**
     * True while a BLE scan runs or ensureDeviceConnected is waiting on one; loadWebAndStartScan
     * sets it from the scan result and onStop clears it.
     */
    public boolean bleScanActive;
    public boolean midiConnecting;
    public boolean wasPaused;
    public boolean wasStopped;
    /**
     * Main-looper handler that carries scanRetryTask; onDestroy removes all of its callbacks.
     */
    public final Handler mainHandler;
    /**
     * One shared instance, so each removeCallbacks call cancels whatever copy was posted before a
     * new one is queued.
     */
    public final ScanRetryTask scanRetryTask;
}
