package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;
import com.calrovo.musicbrain.update.UpdateCheckTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against a served version, download and the install step. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    static final String HOST = "update-server.example";
    /** Port of this test's server; while set, https://update-server.example is served by it over http. */
    static volatile int port;
    static URL httpsBase;
    HttpServer server;
    byte[] apk = new byte[20000];
    volatile int served = 21;

    static synchronized void redirectHost() throws IOException {
        if (httpsBase != null) return;
        httpsBase = new URL("https://localhost/"); // keeps the JDK's own https handler for other hosts
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (port != 0 && HOST.equals(u.getHost())) return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                return new URL(httpsBase, u.toString()).openConnection();
            }
        });
    }

    void serve() throws IOException {
        redirectHost();
        Arrays.fill(apk, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/app.apk") ? apk
                    : ("{\"versionCode\":" + served + ",\"versionName\":\"2.1\",\"downloadUrl\":\"https://" + HOST
                    + "/app.apk\",\"changeLog\":\"fixes\",\"forceUpdate\":0,}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        port = 0;
        if (server != null) server.stop(0);
    }

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionPromptsDownloadsAndInstallsSameOrUnreachableIsSilent() throws Exception {
        serve();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertEquals(20, UpdateHelper.getVersionCode(activity));
        File target = new File(activity.getExternalFilesDir("Download"), "app-update.apk");

        // Served 21 against installed 20: the prompt with version and change log, cancellable.
        new UpdateCheckTask(activity).run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals("发现新版本 v2.1\n\nfixes", shadowOf(prompt).getMessage().toString());
        assertTrue(shadowOf(prompt).isCancelable());

        // Accept: download to Download/app-update.apk, then install through the FileProvider URI.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.calrovo.musicbrain.fileprovider/downloads/app-update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(apk.length, target.length());

        // Without the install permission the permission dialog comes first.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateHelper.installApk(activity, target, "https://" + HOST + "/app.apk");
        assertEquals("需要安装权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        target.delete();

        // Served 20 = installed: nothing is shown.
        ShadowAlertDialog.reset();
        served = 20;
        new UpdateCheckTask(activity).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Unreachable server: silent.
        server.stop(0);
        new UpdateCheckTask(activity).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(target.exists());
    }
}
