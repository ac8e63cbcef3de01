package recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import app.websocket.WsClient;
import com.calrovo.musicbrain.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.servers.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    private static void awaitIdle(WsClient ws) throws Exception {
        for (int i = 0; i < 100 && !"IDLE".equals(ws.result("getRecordingState", "")); i++) {
            Thread.sleep(50);
        }
        assertEquals("IDLE", ws.result("getRecordingState", ""));
    }

    @Test
    public void stopWithTokenUploadsZipAndReport() throws Exception {
        ServiceStandIn servers = ServiceStandIn.start();
        // earlier HTTPS use in this JVM may have fixed the default trust; trust the stand-in's run-time key
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(servers.trustStore)) {
            keys.load(in, null);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try (WsClient ws = new WsClient(activity.eegRecorder.config.port)) {
            assertEquals("true", ws.result("startRecording", ",\"sessionId\":\"up1\""));
            activity.recordingManager.writeMeditation(33f);
            assertEquals("true", ws.result("stopRecording", ",\"sessionId\":\"up1\",\"token\":\"tok\""));
            awaitIdle(ws);
            try (Stream<Path> files = Files.walk(servers.uploadDir)) {
                assertTrue(files.anyMatch(f -> f.endsWith("up1.zip")));
            }
            assertTrue(Files.readString(servers.uploadDir.resolve("reports.jsonl")).contains("\"sessionId\":\"up1\""));
        } finally {
            ServiceStandIn.stop();
        }
    }

    @Test
    public void restartDuringUploadKeepsTheNewSession() throws Exception {
        RecordingManager manager = activity.recordingManager;
        CountDownLatch release = new CountDownLatch(1);
        manager.uploadExecutor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(manager.startRecording("a1", "same", null));
        assertTrue(manager.stopRecording("", "a1", "test"));
        assertTrue(manager.startRecording("b1", "same", null));
        release.countDown();
        manager.uploadExecutor.submit(() -> { }).get();
        assertEquals(RecordingManager.State.COLLECTING, manager.state);
        assertTrue(manager.isCurrentSession("b1"));
        assertTrue(new File(app.getCacheDir(), "musicbrain_recordings/same/manifest.json").exists());
    }

    @Test
    public void startPauseResumeMarkersStopKeepsZipWithoutToken() throws Exception {
        RecordingManager manager = activity.recordingManager;
        try (WsClient ws = new WsClient(activity.eegRecorder.config.port)) {
            assertEquals("false", ws.result("startRecording", ",\"sessionId\":\" \""));
            assertEquals("true", ws.result("startRecording", ",\"sessionId\":\"s1\",\"fileName\":\"\""));
            assertEquals("COLLECTING", ws.result("getRecordingState", ""));
            manager.writeAttention(72.5f);
            manager.writeMeditation(40f);
            assertEquals("false", ws.result("pauseRecording", ",\"sessionId\":\"other\""));
            assertEquals("true", ws.result("pauseRecording", ",\"sessionId\":\"s1\""));
            assertEquals("PAUSED", ws.result("getRecordingState", ""));
            manager.writeAttention(11f);
            assertEquals("true", ws.result("addMarker", ",\"marker\":\"{\\\"label\\\":\\\"m1\\\"}\""));
            Thread.sleep(30);
            assertEquals("true", ws.result("resumeRecording", ",\"sessionId\":\"s1\""));
            assertEquals("true", ws.result("addMarker", ",\"marker\":\"m2\""));
            assertEquals("true", ws.result("stopRecording", ",\"sessionId\":\"s1\",\"token\":\"\""));
            assertEquals("false", ws.result("stopRecording", ",\"sessionId\":\"s1\",\"token\":\"\""));
            awaitIdle(ws);
        }
        File zip = new File(app.getCacheDir(), "s1.zip");
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                String name = e.getName();
                files.put(name.substring(name.lastIndexOf('/') + 1), out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        assertTrue(files.get("attention.csv"), files.get("attention.csv").contains(",72.5"));
        assertEquals(2, files.get("attention.csv").split("\n").length);
        assertEquals(2, files.get("meditation.csv").split("\n").length);
        String events = files.get("events.jsonl");
        assertTrue(events, events.contains("m1") && events.contains("m2"));
        assertEquals(2, events.trim().split("\n").length);
        assertEquals(2, files.get("pauses.csv").trim().split("\n").length);
        JSONObject manifest = new JSONObject(files.get("manifest.json"));
        assertEquals("s1", manifest.getString("sessionId"));
        assertTrue(manifest.getLong("pausedMs") > 0);
        assertTrue(files.get("device.log").contains("pause recording"));
        assertTrue(!new File(app.getCacheDir(), "musicbrain_recordings/s1").exists());
    }
}
