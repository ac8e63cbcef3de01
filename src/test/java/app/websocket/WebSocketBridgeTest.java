/*
 * Drives the app's WebSocket server end to end: each test starts MainActivity under Robolectric,
 * reads the port the server listens on, and talks to it over real loopback sockets through
 * WsClient. The tests cover the upgrade handshake and control frames, JSON commands answered with
 * response messages, subscriptions whose snapshots and pushes reach only subscribed clients, and
 * the fragmentation and close rules. Managers may push messages at any time, so assertions find
 * replies by type with WsClient.next(type). They prove silence with nothingPending, which relies
 * on frames arriving in order on one connection.
 */
package app.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.calrovo.musicbrain.MainActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONObject;
import protocol.Message;
import protocol.MessageType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebSocketBridgeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int port;

    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the package requests before the activity is built.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work queued on the main looper during setup, so the state read below reflects a
        // finished start.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        // This is the port the WebSocket server listens on; MainActivityTest connects to the same
        // field directly.
        port = activity.eegRecorder.config.port;
    }

    @After
    public void finish() {
        // Tears the activity down after every test, so each test works against a freshly built
        // activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void handshakePingAndCommands() throws Exception {
        try (WsClient ws = new WsClient(port)) {
            assertTrue(ws.status, ws.status.startsWith("HTTP/1.1 101"));
            // The accept value is derived from the fixed Sec-WebSocket-Key that WsClient sends. It
            // is the base64 of the SHA-1 of that key joined with the protocol's constant GUID, so
            // it is the same on every run.
            assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", ws.accept);
            // Opcode 9 is a ping, and the server must answer with a pong (opcode 10) that echoes
            // the same payload.
            ws.send(9, true, "hb");
            assertEquals("hb", ws.next());
            assertEquals(10, ws.opcode);
            // Raw text "ping" is still recognized with padding and in upper case, and is answered
            // with the text "pong" rather than a JSON response; nothingPending depends on this.
            ws.send(1, true, " PING ");
            assertEquals("pong", ws.next());

            // A command reply echoes the command name and the requestId beside the result.
            JSONObject reply = ws.call("{\"command\":\"getAppVersion\",\"requestId\":\"7\"}");
            assertEquals("response", reply.getString("type"));
            assertEquals("getAppVersion", reply.getString("command"));
            assertEquals("7", reply.getString("requestId"));
            assertEquals("2.0", reply.getString("result"));
            // With no requestId in the request, the reply still carries the field, as an empty
            // string.
            assertEquals("", ws.call("{\"command\":\"getAppVersionCode\"}").getString("requestId"));
            // Chinese text: the frame length is the UTF-8 byte count
            assertEquals("MAC地址不能为空", new JSONObject(ws.result("connectDevice", ",\"mac\":\"\"")).getString("error"));
            // result() returns the result as a string, so results that are JSON objects are parsed
            // a second time here.
            assertEquals("DEVICE_NOT_FOUND", new JSONObject(ws.result("connectDevice", ",\"mac\":\"00:11\"")).getString("errorCode"));
            assertEquals("IDLE", ws.result("getRecordingState", ""));
            assertEquals("false", ws.result("isScanning", ""));
            assertEquals("{\"engine\":\"system\"}", ws.result("getWebEngineInfo", ""));
            assertTrue(new JSONObject(ws.result("checkBluetoothState", "")).has("permissionsGranted"));
            assertTrue(new JSONObject(ws.result("getCacheInfo", "")).has("limitBytes"));
            assertTrue(Integer.parseInt(ws.result("getStatusBarHeight", "")) >= 0);
            // The urls parameter is itself a JSON array encoded as a string.
            assertEquals("true", ws.result("preloadUrls", ",\"urls\":\"[]\""));
            assertEquals("[]", ws.result("getFoundDevices", ""));

            // non-JSON, unknown and empty commands get no answer
            ws.send(1, true, "not json {");
            ws.send(1, true, "{\"command\":\"nope\"}");
            ws.send(1, true, "{\"requestId\":\"1\"}");
            assertTrue(ws.nothingPending(null));

            // Binds to loopback with port 0 so the system picks a free port. The handler answers
            // /a.png with a 3-byte body, and for any path without a context the JDK server replies
            // 404.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/a.png", ex -> {
                ex.sendResponseHeaders(200, 3);
                ex.getResponseBody().write(new byte[]{1, 2, 3});
                ex.close();
            });
            http.start();
            String base = "\"http://127.0.0.1:" + http.getAddress().getPort();
            JSONObject saved = new JSONObject(ws.result("saveImageToGallery", ",\"url\":" + base + "/a.png\",\"fileName\":\"a.png\",\"albumName\":\"MB\""));
            // The saved file lands in a directory named after albumName and holds exactly the 3
            // downloaded bytes.
            assertEquals("MB", new File(saved.getString("path")).getParentFile().getName());
            assertEquals(3, new File(saved.getString("path")).length());
            // A download that gets a 404 is reported as success false.
            assertFalse(new JSONObject(ws.result("saveImageToGallery", ",\"url\":" + base + "/none\"")).getBoolean("success"));
            http.stop(0);

            // without the headset manager
            ServiceSession session = EegWebSocketHub.getInstance(activity).session;
            // Nulling the manager in the hub's shared session makes the following commands take
            // their branches for a missing manager.
            session.bleManager = null;
            assertEquals("{\"connected\":false}", ws.result("getCurrentDeviceInfo", ""));
            assertEquals("服务未初始化", new JSONObject(ws.result("startScan", "")).getString("error"));
            // startRecording without the manager answers the plain string false rather than an
            // error object.
            assertEquals("false", ws.result("startRecording", ",\"sessionId\":\"s\""));
        }
    }

    @Test
    public void subscribeSnapshotAndBroadcastToSubscribersOnly() throws Exception {
        // Two clients share the server, and b does not subscribe to anything until the EEG step,
        // so b shows that pushes go only to subscribers.
        try (WsClient a = new WsClient(port); WsClient b = new WsClient(port)) {
            // Subscribing answers true and also sends a snapshot of the current state. The
            // snapshot may arrive after the response, so next(type) skips the messages in between.
            assertEquals("true", a.result("subscribe", ",\"dataType\":\"DEVICE_INFO\""));
            JSONObject snapshot = new JSONObject(a.next("DEVICE_INFO"));
            assertEquals("DEVICE_INFO", snapshot.getString("type"));
            assertFalse(snapshot.getJSONObject("data").getBoolean("connected"));
            assertEquals("true", a.result("subscribe", ",\"dataType\":\"BLUETOOTH_STATE\""));
            assertTrue(new JSONObject(a.next("BLUETOOTH_STATE")).getJSONObject("data").has("bluetoothEnabled"));
            // An empty dataType is refused, while an unknown one is accepted but produces no
            // snapshot.
            assertEquals("false", a.result("subscribe", ",\"dataType\":\"\""));
            assertEquals("true", a.result("subscribe", ",\"dataType\":\"NO_SUCH_TYPE\""));
            assertTrue(a.nothingPending("NO_SUCH_TYPE"));

            assertEquals("true", a.result("subscribe", ",\"dataType\":\"CONNECTIVITY\""));
            assertEquals("UNKNOWN", new JSONObject(a.next("CONNECTIVITY")).getJSONObject("data").getString("stateName"));
            // A connectivity broadcast reaches a, which subscribed, carrying state -1 here, while
            // nothing reaches b.
            activity.bleManager.broadcastConnectivity();
            JSONObject pushed = new JSONObject(a.next("CONNECTIVITY"));
            assertEquals("CONNECTIVITY", pushed.getString("type"));
            assertEquals(-1, pushed.getJSONObject("data").getInt("state"));
            assertTrue(b.nothingPending(null));

            assertEquals("true", a.result("subscribe", ",\"dataType\":\"MIDI_STATUS\""));
            EegWebSocketHub.getInstance(activity).broadcastStatus();
            JSONObject midi = new JSONObject(a.next("MIDI_STATUS"));
            assertEquals("MIDI_STATUS", midi.getString("type"));
            assertTrue(midi.getJSONObject("data").has("state"));

            // EEG events recorded by the headset path reach subscribers; the latest is the EEG snapshot
            assertEquals("true", a.result("subscribe", ",\"dataType\":\"EEG\""));
            // Recording an EEG message through the headset path pushes it to EEG subscribers as a
            // float array.
            activity.bleManager.eegRecorder.record(new Message(MessageType.EEG, new float[]{1.5f}));
            assertEquals("{\"type\":\"EEG\",\"data\":[1.5]}", a.next("EEG"));
            assertTrue(b.nothingPending(null));
            // b subscribes only after the event, yet its snapshot is that same latest EEG message.
            assertEquals("true", b.result("subscribe", ",\"dataType\":\"EEG\""));
            assertEquals("{\"type\":\"EEG\",\"data\":[1.5]}", b.next("EEG"));

            // After unsubscribing, a further broadcast of that type must not reach a.
            assertEquals("true", a.result("unsubscribe", ",\"dataType\":\"CONNECTIVITY\""));
            activity.bleManager.broadcastConnectivity();
            assertTrue(a.nothingPending("CONNECTIVITY"));
        }
    }

    @Test
    public void fragmentsAndCloseHandshake() throws Exception {
        // A plain GET without upgrade headers is rejected with 400; the first 12 bytes are exactly
        // that status prefix.
        try (Socket plain = new Socket("127.0.0.1", port)) {
            plain.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
            assertTrue(new String(plain.getInputStream().readNBytes(12)).startsWith("HTTP/1.1 400"));
        }
        try (WsClient ws = new WsClient(port)) {
            // A text frame with FIN clear starts a fragmented message. The ping sent in the middle
            // is answered at once, and the continuation frames (opcode 0) complete the JSON, which
            // is then handled as one command.
            ws.send(1, false, "{\"command\":\"getApp");
            ws.send(9, true, "x");
            assertEquals("x", ws.next());
            ws.send(0, false, "Version\",");
            ws.send(0, true, "\"requestId\":\"f\"}");
            assertEquals("2.0", new JSONObject(ws.next("response")).getString("result"));

            // A close frame with code 1000 (bytes 0x03 0xE8) and reason "bye" is echoed back byte
            // for byte. The server then closes the socket, so read returns -1.
            ws.send(8, true, new byte[]{0x03, (byte) 0xE8, 'b', 'y', 'e'});
            assertArrayEquals(new byte[]{0x03, (byte) 0xE8, 'b', 'y', 'e'}, ws.frame());
            assertEquals(8, ws.opcode);
            assertEquals(-1, ws.in.read());
        }
        try (WsClient ws = new WsClient(port)) {
            // A continuation frame with no message in progress is a protocol error. The server
            // sends close code 1002, assembled here from its two big-endian bytes, and then drops
            // the connection.
            ws.send(0, true, "orphan");
            byte[] close = ws.frame();
            assertEquals(8, ws.opcode);
            assertEquals(1002, ((close[0] & 0xFF) << 8) | (close[1] & 0xFF));
            assertEquals(-1, ws.in.read());
        }
        try (WsClient ws = new WsClient(port)) {
            // A new text frame while a fragmented message is still open also ends the connection
            // with a close frame.
            ws.send(1, false, "{");
            ws.send(1, true, "}");
            ws.frame();
            assertEquals(8, ws.opcode);
        }
    }
}
