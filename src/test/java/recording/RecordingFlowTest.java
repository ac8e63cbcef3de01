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
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest {

    @Test
    public void startPauseResumeMarkersStopKeepsZipWithoutToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        RecordingManager manager = activity.backgroundManager;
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
            for (int i = 0; i < 100 && !"IDLE".equals(ws.result("getRecordingState", "")); i++) {
                Thread.sleep(50);
            }
            assertEquals("IDLE", ws.result("getRecordingState", ""));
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
        assertTrue(!files.get("attention.csv").contains(",11"));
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
        controller.pause().stop().destroy();
    }
}
