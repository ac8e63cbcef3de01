/*
 * Robolectric tests that start MainActivity for real and drive its parts through their views and
 * clients: the offline retry overlay, the main-frame error view, resource caching through the
 * WebViewClient, the file chooser, back handling, the storage permission wait and the device
 * manager dialog. Each test sets the network state with setOnline, then starts through start,
 * which grants the declared permissions and clears stored devices, and ends by pausing, stopping
 * and destroying the activity. Time moves through idle, which advances only the main looper's
 * virtual clock.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovo.musicbrain.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.ble.UpdateHelper;
import app.ui.ActivityRef;
import webcache.ResourceCacheManager;

/** Jobs 1, 2 and 7 through MainActivity as it starts: overlay, error view, cache, file chooser, back, device dialog. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {

    /**
     * Runs the main-looper tasks due within millis of virtual time; no real time passes.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Connected Wi-Fi network info means online, and null active network info means offline.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Every permission the manifest requests is granted, so startup asks for none.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // No saved headset or drum from an earlier test: no launch scan.
        UpdateHelper.getSecurePrefs(app).edit().clear().commit();
        // setup runs create, start and resume and makes the activity visible; the short idle lets
        // startup posts run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(10);
        return controller;
    }

    /**
     * Minimal GET request without headers; only the url and the main-frame flag vary between
     * tests.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void offlineOverlayShowsAndRetryReloadsOnceOnline() throws Exception {
        // Offline before start, so the overlay replaces the first load and the WebView never
        // receives a URL.
        setOnline(false);
        ActivityController<MainActivity> controller = start();
        MusicWebView host = controller.get().webContainer;
        RetryOverlay overlay = host.retryOverlay;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, host.webView.getVisibility());
        assertNotNull(overlay.iconView.getDrawable());
        // The icon pulses without end (Robolectric runs an endless animator only once, so its request is checked).
        assertEquals(-1, shadowOf(overlay.fadeAnimator).getActualRepeatCount());
        // The overlay's content is found by child index, 1 being the message and 3 the retry
        // button, so reordering that layout breaks these lookups.
        ViewGroup content = (ViewGroup) overlay.getChildAt(0);
        assertEquals("没有网络连接", ((TextView) content.getChildAt(1)).getText().toString());
        View retry = content.getChildAt(3);
        assertNull(shadowOf(host.webView).getLastLoadedUrl());
        // Still offline: the tap changes nothing.
        retry.performClick();
        // 300 ms covers any delayed work the tap schedules.
        idle(300);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNull(shadowOf(host.webView).getLastLoadedUrl());
        setOnline(true);
        retry.performClick();
        idle(300);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, host.webView.getVisibility());
        // The reload targets currentUrl, which carries orgCode and wsPort query parameters.
        assertEquals(host.currentUrl, shadowOf(host.webView).getLastLoadedUrl());
        assertTrue(host.currentUrl.startsWith("https://app.example/?orgCode=DEMO&wsPort="));
        controller.pause().stop().destroy();
    }

    @Test
    public void mainFrameErrorShowsErrorViewAndTapReloads() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = start();
        MusicWebView host = controller.get().webContainer;
        WebResourceError error = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP; the request's main-frame flag decides whether
            // the error view appears.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        MusicWebViewClient client = (MusicWebViewClient) shadowOf(host.webView).getWebViewClient();
        // A failed sub-resource leaves the page as it is.
        client.onReceivedError(host.webView, request("https://app.example/x.png", false), error);
        assertEquals(View.GONE, host.errorView.getVisibility());
        client.onReceivedError(host.webView, request(host.currentUrl, true), error);
        assertEquals(View.VISIBLE, host.errorView.getVisibility());
        assertEquals(View.GONE, host.webView.getVisibility());
        // Loading about:blank first changes the last loaded URL, so the assert after the tap
        // proves it reloaded currentUrl.
        host.webView.loadUrl("about:blank");
        host.errorView.performClick();
        assertEquals(View.GONE, host.errorView.getVisibility());
        assertEquals(View.VISIBLE, host.webView.getVisibility());
        assertEquals(host.currentUrl, shadowOf(host.webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }

    @Test
    public void cacheServesACacheableResourceFromDiskOnTheSecondRequest() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        byte[] body = "console.log('drum');".getBytes(StandardCharsets.UTF_8);
        // Port 0 binds a free port; the handler counts every request that reaches the network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            setOnline(true);
            ActivityController<MainActivity> controller = start();
            MusicWebView host = controller.get().webContainer;
            MusicWebViewClient client = (MusicWebViewClient) shadowOf(host.webView).getWebViewClient();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The nanoTime query gives a key that no earlier run stored on disk, so the first
            // request must really reach the server.
            String url = base + "/static/app.js?v=" + System.nanoTime();
            for (int i = 0; i < 2; i++) {
                // The first pass fetches and stores the file and the second must come from disk,
                // which the single hit proves; the query does not hide the js extension, so the
                // type is application/javascript.
                WebResourceResponse response = client.shouldInterceptRequest(host.webView, request(url, false));
                assertEquals("application/javascript", response.getMimeType());
                assertArrayEquals(body, response.getData().readAllBytes());
            }
            assertEquals(1, hits.get());
            // The stored file is named by cacheKey of the full url, query included.
            File file = host.cache.cacheFile(ResourceCacheManager.cacheKey(url));
            assertTrue(file.exists());
            // Pages are not cached: the WebView loads them itself.
            assertNull(client.shouldInterceptRequest(host.webView, request(base + "/index.html", true)));
            assertEquals(1, hits.get());
            controller.pause().stop().destroy();
        } finally {
            // Stopped in finally so the port is released even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void fileChooserResultReachesThePageCallbackAndCancelGivesNull() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        MusicWebView host = activity.webContainer;
        WebChromeClient chrome = shadowOf(host.webView).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"audio/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"); }
        };
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        // Returning true means the activity took over the chooser; it starts the picker with
        // request code 200.
        assertTrue(chrome.onShowFileChooser(host.webView, (ValueCallback<Uri[]>) first::add, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        Uri picked = Uri.parse("content://media/audio/7");
        // RESULT_OK with a data Uri reaches the first callback as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[]{picked}, (Uri[]) first.get(0));
        // A second chooser must not call the first callback again, and a cancel delivers null to
        // the second one.
        chrome.onShowFileChooser(host.webView, (ValueCallback<Uri[]>) second::add, params);
        assertEquals(1, first.size());
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        controller.pause().stop().destroy();
    }

    @Test
    public void backGoesBackInThePageHistory() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        WebView webView = activity.webContainer.webView;
        // With history, back steps back in the WebView and the activity keeps running.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // Without history no further goBack happens, and the first back callback stays enabled.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.backCallbacks.get(0).enabled);
        controller.pause().stop().destroy();
    }

    @Test
    public void dialogEegTabScansListsConnectsAndDisconnectsTheHeadset() throws Exception {
        setOnline(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        standin.HeadsetStandIn.start();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        new ActivityRef(activity).openDeviceManager();
        DeviceManagerDialog dialog = activity.deviceDialog;
        dialog.scanButton.performClick();
        assertTrue(dialog.scanning);
        assertEquals("停止扫描", dialog.scanButton.getText().toString());
        // Polls up to 100 rounds of 50 ms real sleep plus 50 ms virtual idle, about 5 s, until a
        // brain device is listed.
        for (int i = 0; i < 100 && dialog.brainDevices.isEmpty(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals("发现脑电设备：1 台", dialog.countText.getText().toString());
        // Row layout by index: getView's root, its first child, then the header, whose children
        // are the name at 0, the status at 1 and the action button at 2.
        ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.listAdapter.getView(0, null, new android.widget.ListView(activity))).getChildAt(0)).getChildAt(0);
        assertEquals("EEG-Headset", ((TextView) header.getChildAt(0)).getText().toString());
        // The action button connects; dataReady is polled for up to 200 rounds, about 10 s.
        header.getChildAt(2).performClick();
        for (int i = 0; i < 200 && !dialog.dataReady; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertFalse(dialog.scanning);
        // In the dialog's numbering 1 is connected and, further down, 3 is disconnected; the scan
        // ended together with the connection.
        assertEquals(1, dialog.connectionState);
        assertEquals("脑电设备已连接，数据已就绪", dialog.statusText.getText().toString());
        header = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.listAdapter.getView(0, null, new android.widget.ListView(activity))).getChildAt(0)).getChildAt(0);
        assertEquals("正常", ((TextView) header.getChildAt(1)).getText().toString());
        // The same button on a connected row disconnects.
        header.getChildAt(2).performClick();
        idle(50);
        assertEquals(3, dialog.connectionState);
        assertEquals("扫描并连接脑电设备", dialog.statusText.getText().toString());
        // The connection saved the headset, so the prefs are cleared for the tests that follow.
        UpdateHelper.getSecurePrefs(app).edit().clear().commit();
        controller.pause().stop().destroy();
    }

    @Test
    public void storagePermissionIsRequestedWithCode101AndAwaited() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ActivityRef ref = new ActivityRef(activity);
        // With every permission granted the check answers at once.
        assertTrue(ref.hasStoragePermission());
        shadowOf(activity.getApplication()).denyPermissions("android.permission.READ_MEDIA_IMAGES");
        // Runs off the test thread because the call waits for the permission answer, and only the
        // test thread can run the looper and deliver that answer.
        java.util.concurrent.FutureTask<Boolean> asked = new java.util.concurrent.FutureTask<>(ref::hasStoragePermission);
        new Thread(asked).start();
        long end = System.currentTimeMillis() + 10000;
        // Pumps the looper until the request is recorded, for at most 10 s of real time.
        while (shadowOf(activity).getLastRequestedPermission() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so the waiting call returns false within 5 s.
        activity.onRequestPermissionsResult(101, new String[]{"android.permission.READ_MEDIA_IMAGES"}, new int[]{-1});
        assertFalse(asked.get(5, java.util.concurrent.TimeUnit.SECONDS));
        controller.pause().stop().destroy();
    }

    @Test
    public void openDeviceManagerShowsTheDialogOnceWithTabsHintsAndClose() throws Exception {
        setOnline(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ActivityRef ref = new ActivityRef(activity);
        // Opening creates the dialog; a later open must show this same instance again.
        ref.openDeviceManager();
        idle(10);
        DeviceManagerDialog dialog = activity.deviceDialog;
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Tab 1 is the EEG list and tab 2 the drum list; the selected tab's button is disabled.
        assertEquals(1, dialog.selectedTab);
        assertEquals("发现脑电设备：0 台", dialog.countText.getText().toString());
        dialog.midiButton.performClick();
        assertEquals(2, dialog.selectedTab);
        assertEquals("发现电子鼓：0 台", dialog.countText.getText().toString());
        assertFalse(dialog.midiButton.isEnabled());
        // MIDI list and state updates from the connector reach the dialog.
        activity.midiManager.notifyDevices();
        // notifyDevices pushes the connector's current list, and the dialog's copy must match its
        // size.
        idle(10);
        assertEquals(activity.midiManager.getDevices().size(), dialog.midiDevices.size());
        // State 5 with a detail text shows that text as the dialog status.
        new app.callbacks.StateUpdateTask(ref, 5, "鼓已断开", 1).run();
        assertEquals("鼓已断开", dialog.statusText.getText().toString());
        // A drum row shows its address and signal, and the connected drum (state 4) shows as normal with "断开".
        String address = "AA:BB:CC:DD:EE:FF";
        // A drum entry with no Bluetooth device object is enough to build the row; its address
        // becomes the connected deviceId before state 4 is applied.
        new app.tasks.DevicesUpdateTask(ref, 2, List.of(new app.midi.DeviceEntry(null, "TD-07", address, -60))).run();
        activity.midiManager.deviceId = address;
        new app.callbacks.StateUpdateTask(ref, 4, null, 1).run();
        ViewGroup row = (ViewGroup) ((ViewGroup) dialog.listAdapter.getView(0, null, new android.widget.ListView(activity))).getChildAt(0);
        ViewGroup header = (ViewGroup) row.getChildAt(0);
        assertEquals("TD-07", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("正常", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("断开", ((TextView) header.getChildAt(2)).getText().toString());
        // The second row line joins the address, two spaces and the RSSI with its unit.
        assertEquals(address + "  RSSI -60 dBm", ((TextView) row.getChildAt(1)).getText().toString());
        // One scan at a time: the EEG tab's scan is refused while the drum scan runs.
        dialog.brainButton.performClick();
        // Marking the drum scan as running makes the EEG scan button refuse with a status hint and
        // leave the BLE scan off.
        activity.midiManager.scanning = true;
        dialog.scanButton.performClick();
        assertEquals("电子鼓正在扫描，请先停止电子鼓扫描", dialog.statusText.getText().toString());
        assertFalse(activity.bleManager.scanning.get());
        // Close stops both scans and dismisses.
        LinearLayout actions = (LinearLayout) ((ViewGroup) dialog.scanButton.getParent());
        actions.getChildAt(1).performClick();
        idle(10);
        assertFalse(dialog.isShowing());
        assertFalse(activity.midiManager.scanning);
        assertFalse(dialog.midiScanning);
        // Reopening reuses the dismissed dialog instead of building a new one.
        ref.openDeviceManager();
        assertSame(dialog, activity.deviceDialog);
        assertTrue(dialog.isShowing());
        controller.pause().stop().destroy();
    }
}
