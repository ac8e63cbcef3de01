/*
 * Robolectric tests of the BLE-MIDI drum path, using shadowed MIDI classes and DrumStandIn
 * configured through system properties. One test runs the whole chain from scan and connect to
 * MIDI_DRUM_HIT messages on a WebSocket client of EegWebSocketHub; the others cover MidiParser
 * byte rules, scan prechecks, connect failures, reconnecting to a saved drum and device removal.
 * Connector states as checked here: 1 when MIDI is unsupported, 2 after errors or a finished scan,
 * 3 right after connect, 4 once ports are listened to, 5 after a failed open.
 */
package app.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.os.Looper;

import app.ble.UpdateHelper;
import app.websocket.EegWebSocketHub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DrumStandIn;
import standin.ShadowMidiDevice;
import standin.ShadowMidiManager;
import standin.ShadowMidiOutputPort;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMidiManager.class, ShadowMidiDevice.class, ShadowMidiOutputPort.class})
public class MidiDrumTest {
    private static final String DRUM = "D8:0B:CB:00:4D:01";
    private Application app;
    private BluetoothAdapter adapter;
    private BleMidiConnector connector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MIDI and BLE features, scan and connect permissions and an enabled adapter are each scan
        // prechecks; scanChecksAndFailure turns them off one at a time.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Set before DrumStandIn.start and before the connector exists; tearDown clears them so
        // other tests see neither.
        System.setProperty("drum.midi", "stubs/host/standin/drum-hits.txt");
        System.setProperty("drum.interval", "1");
        DrumStandIn.start();
        connector = new BleMidiConnector(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("drum.midi");
        System.clearProperty("drum.interval");
    }

    // Up to 500 rounds of running due main-looper tasks and sleeping 10 ms of real time, about 5
    // s, so work from other threads can land; fails if done never holds.
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private DeviceEntry scanForDrum() {
        assertTrue(connector.startScan());
        shadowOf(Looper.getMainLooper()).idle();
        List<DeviceEntry> list = connector.getDevices();
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** Scan, list, connect, drum hits reach a subscribed page connection as MIDI_DRUM_HIT. */
    @Test
    public void scanConnectAndDrumHitsReachThePage() throws Exception {
        // The hub holds the connector and the connector reports its status to the hub; both links
        // are set before start.
        EegWebSocketHub hub = EegWebSocketHub.getInstance(app);
        hub.midiManager = connector;
        connector.statusObserver = hub;
        hub.start();
        List<JsonObject> got = new CopyOnWriteArrayList<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + hub.session.serverSocket.getLocalPort()), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
                        got.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                        // The JDK WebSocket delivers the next message only after request(1), so
                        // without it the client would stop receiving after the first message.
                        socket.request(1);
                        return null;
                    }
                }).join();
        ws.sendText("{\"command\":\"subscribe\",\"requestId\":\"1\",\"dataType\":\"MIDI_DRUM_HIT\"}", true).join();
        ws.sendText("{\"command\":\"subscribe\",\"requestId\":\"2\",\"dataType\":\"MIDI_STATUS\"}", true).join();
        // At least two messages must arrive after the two subscribes before the scan begins.
        idleUntil(() -> got.size() >= 2);

        DeviceEntry drum = scanForDrum();
        assertEquals(DRUM, drum.address);
        assertEquals("BLE-MIDI Drum", drum.name);
        connector.connect(drum);
        // connect sets state 3 at once; state 4 comes only after looper work.
        assertEquals(3, connector.state);
        idleUntil(() -> connector.state == 4);
        assertEquals("已监听 1 个 MIDI 输出端口", connector.detail);
        assertEquals(DRUM, UpdateHelper.loadAddress(app, "last_midi_drum_address", "MIDI drum"));
        // The byte file holds six note-ons with a velocity (running status, SysEx, velocity 0 in between).
        idleUntil(() -> got.stream().filter(m -> m.has("type") && m.get("type").getAsString().equals("MIDI_DRUM_HIT")).count() == 6);
        // The hit count must reach exactly 6; the same filter then extracts their data objects in
        // arrival order.
        List<JsonObject> hits = got.stream().filter(m -> m.has("type") && m.get("type").getAsString().equals("MIDI_DRUM_HIT"))
                .map(m -> m.getAsJsonObject("data")).toList();
        // Sequence numbers start at 1, and the channel is reported counting from 1, so 10 stands
        // for status nibble 9.
        JsonObject kick = hits.get(0);
        assertEquals(1, kick.get("sequence").getAsLong());
        assertEquals("LOWER_CENTER_DRUM", kick.get("padKey").getAsString());
        assertEquals(7, kick.get("padIndex").getAsInt());
        assertEquals("C2", kick.get("noteName").getAsString());
        assertEquals(100, kick.get("velocity").getAsInt());
        assertEquals(10, kick.get("channel").getAsInt());
        assertEquals("LEFT_CYMBAL", hits.get(2).get("padKey").getAsString());
        // The sixth hit matches no pad: mapped is false and padKey is missing or JSON null, yet
        // its sequence is still 6.
        JsonObject unmapped = hits.get(5);
        assertEquals(6, unmapped.get("sequence").getAsLong());
        assertFalse(unmapped.get("mapped").getAsBoolean());
        assertTrue(!unmapped.has("padKey") || unmapped.get("padKey").isJsonNull());
        assertTrue(got.stream().anyMatch(m -> m.has("type") && m.get("type").getAsString().equals("MIDI_STATUS")
                && m.getAsJsonObject("data").get("state").getAsString().equals("CONNECTED")));
        ws.abort();
    }

    /** Running status, SysEx skipped, velocity-0 note-on, real-time bytes and packets split mid-message. */
    @Test
    public void parserRules() {
        MidiParser parser = new MidiParser();
        // Worked example: 0x90 0x24 0x64 is a note-on on channel 1 with velocity 100; the
        // following 0x26 0x50 has no status byte, so running status 0x90 applies, giving note 0x26
        // with velocity 80. Type 1 is note-on.
        List<MidiMessage> m = parser.parse(new byte[] {(byte) 0x90, 0x24, 0x64, 0x26, 0x50});
        assertEquals(2, m.size());
        assertEquals(1, m.get(1).type);
        assertEquals(0x26, m.get(1).note);
        assertEquals(80, (int) m.get(1).velocity);
        assertEquals(1, m.get(1).channel);
        // SysEx is skipped and drops running status, so the trailing data bytes are ignored.
        assertEquals(0, parser.parse(new byte[] {(byte) 0xF0, 0x7E, 0x24, 0x64, (byte) 0xF7, 0x24, 0x64}).size());
        // Status 0x99 is channel 10; velocity 0 turns the note-on into type 2 instead of 1.
        m = parser.parse(new byte[] {(byte) 0x99, 0x24, 0x00});
        assertEquals(2, m.get(0).type);
        assertEquals(10, m.get(0).channel);
        // 0xF8 is a real-time byte and does not end the pending 0x99 message, and a single data
        // byte cannot complete it, so nothing is returned; the parser keeps that state for its
        // next call.
        assertEquals(0, parser.parse(new byte[] {(byte) 0x99, (byte) 0xF8, 0x24}).size());
        // The pending 0x99 0x24 from the previous call is completed by 0x40, giving a note-on with
        // velocity 64, so these two calls must stay in this order; 0xC0 0x05 is a program change
        // with one data byte, type 5 with no velocity.
        m = parser.parse(new byte[] {0x40, (byte) 0xC0, 0x05});
        assertEquals(1, m.get(0).type);
        assertEquals(64, (int) m.get(0).velocity);
        assertEquals(5, m.get(1).type);
        assertNull(m.get(1).velocity);
    }

    /** Scan prechecks and a failed scan set their error codes and leave the state alone. */
    @Test
    public void scanChecksAndFailure() {
        // Each failed precheck makes startScan return false and names its cause in errorCode.
        shadowOf(adapter).setEnabled(false);
        assertFalse(connector.startScan());
        assertEquals("BT_DISABLED", connector.errorCode);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(connector.startScan());
        assertEquals("PERMISSION_DENIED", connector.errorCode);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(connector.startScan());
        // Scan error 2 takes effect only after the main looper runs, hence the idle; state falls
        // to 2 and scanning stops.
        connector.scanner.scanCallback.onScanFailed(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SCAN_FAILED", connector.errorCode);
        assertFalse(connector.scanning);
        assertEquals(2, connector.state);
        // A connector built without the MIDI feature starts in state 1 and refuses to scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, false);
        BleMidiConnector unsupported = new BleMidiConnector(app);
        assertEquals(1, unsupported.state);
        assertFalse(unsupported.startScan());
        assertEquals("MIDI_NOT_SUPPORTED", unsupported.errorCode);
    }

    /** A device not in the list, one that does not answer, one without ports, and a late open. */
    @Test
    public void connectFailures() {
        // An entry missing from connector.devices is refused at once with DEVICE_NOT_FOUND and
        // state 2.
        connector.connect(new DeviceEntry(adapter.getRemoteDevice(DRUM), "x", DRUM, -40));
        assertEquals("DEVICE_NOT_FOUND", connector.errorCode);
        assertEquals(2, connector.state);
        String other = "00:11:22:33:44:55";
        // Added to devices by hand so connect gets past the lookup; this address never opens, so
        // the attempt ends in state 5.
        DeviceEntry silent = new DeviceEntry(adapter.getRemoteDevice(other), "other", other, -60);
        connector.devices.put(other, silent);
        connector.connect(silent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, connector.state);
        assertEquals("OPEN_FAILED", connector.errorCode);

        BleMidiManager manager = connector.scanner;
        // One-element array so the lambda can hand the opened device back.
        MidiDevice[] opened = new MidiDevice[1];
        manager.midiManager.openBluetoothDevice(adapter.getRemoteDevice(DRUM), d -> opened[0] = d, null);
        try {
            // A closed device handed to the callback of the current session leads to
            // NO_OUTPUT_PORT, and no openDevice is kept.
            opened[0].close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        new DeviceOpenCallback(manager, manager.sessionId).onDeviceOpened(opened[0]);
        assertEquals("NO_OUTPUT_PORT", connector.errorCode);
        assertNull(manager.openDevice);
        connector.updateState(2, null, null, null, null);
        manager.midiManager.openBluetoothDevice(adapter.getRemoteDevice(DRUM), d -> opened[0] = d, null);
        // A session id one below the current one is stale: the callback neither stores the device
        // nor changes state 2.
        new DeviceOpenCallback(manager, manager.sessionId - 1).onDeviceOpened(opened[0]);
        assertNull(manager.openDevice);
        assertEquals(2, connector.state);
    }

    /** A pending reconnect target found by the scan connects; one not found ends with the hint after 12 s. */
    @Test
    public void reconnectToLastDrum() {
        // An address no scan will find: after 12 s of virtual time the scan gives up with state 2,
        // clears the reconnect flag and sets the hint as detail.
        connector.pendingAddress = "00:11:22:33:44:55";
        connector.reconnecting = true;
        assertTrue(connector.startScan());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(2, connector.state);
        assertFalse(connector.scanning);
        assertFalse(connector.reconnecting);
        assertEquals("未发现上次连接的电子鼓", connector.detail);

        connector.pendingAddress = DRUM;
        connector.reconnecting = true;
        assertTrue(connector.startScan());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, connector.state);
        assertEquals(DRUM, connector.deviceId);
        assertFalse(connector.scanner.scanning);
    }

    /** The drum going away closes the ports and reports DEVICE_DISCONNECTED. */
    @Test
    public void deviceRemoved() throws Exception {
        connector.connect(scanForDrum());
        idleUntil(() -> connector.state == 4);
        // Removing the device while connected must drop the state to 2 and empty both openDevice
        // and outputPorts.
        DrumStandIn.removeDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, connector.state);
        assertEquals("DEVICE_DISCONNECTED", connector.errorCode);
        assertNull(connector.scanner.openDevice);
        assertTrue(connector.scanner.outputPorts.isEmpty());
    }
}
