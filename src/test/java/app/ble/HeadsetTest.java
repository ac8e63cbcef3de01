/*
 * Robolectric tests that drive BleDeviceManager against HeadsetStandIn: scan, connect, streaming
 * into a RecordingManager, recovery after an error, pairing by mode, request timeouts, the scan
 * rate limit, the scan safety stop and SEI marker decoding in StreamBuffer. setUp and tearDown
 * reset the static and stored state the tests share (SdkCore's scan, CrimsonDevice's pending
 * callbacks, system properties, the saved last_mac), so one test does not leak into the next.
 * Background work is awaited with pumpUntil, which advances both virtual and real time.
 */
package app.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.BleError;
import device.ConfigResponseCallback;
import device.CrimsonDevice;
import device.SdkCore;
import recorder.StreamBuffer;
import recording.RecordingManager;
import standin.HeadsetStandIn;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
    static final String MAC = "C8:4B:13:2A:10:01";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter.getDefaultAdapter().enable();
        // Fixed ANDROID_ID; validatePairingByMode sets headset.pairedId to this same value for the
        // accepted case and to a different one for the rejected case.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        SdkCore.stopScan();
        CrimsonDevice.pendingCallbacks.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("headset.mode");
        System.clearProperty("headset.pairedId");
        UpdateHelper.getSecurePrefs(app).edit().remove("last_mac").commit();
    }

    /**
     * Each round advances the main looper's clock by 50 ms and sleeps 50 ms so background threads
     * also progress; seconds=10 allows at most 200 rounds, about 10 s, and the final assert fails
     * the test on timeout.
     */
    static void pumpUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    BleDeviceManager scanForHeadset() throws Exception {
        HeadsetStandIn.start();
        BleDeviceManager manager = new BleDeviceManager(app);
        manager.startScan(false);
        pumpUntil(() -> !manager.scanResults.isEmpty(), 10);
        return manager;
    }

    @Test
    public void scanConnectPairStreamRecordDisconnect() throws Exception {
        BleDeviceManager manager = scanForHeadset();
        assertTrue(manager.getDeviceListJson().contains("\"mac\":\"" + MAC + "\""));
        assertTrue(manager.getDeviceListJson().contains("EEG-Headset"));
        RecordingManager recording = new RecordingManager(app);
        manager.bridge = recording;
        assertTrue(recording.startRecording("s1", null, null));

        manager.connect(app, (CrimsonDevice) manager.scanResults.get(0));
        // Connecting also ends the scan, which the next assert checks.
        pumpUntil(() -> manager.streamsActive, 10);
        assertFalse(manager.scanning.get());
        assertTrue(manager.getConnectionStateJson().contains("\"stateName\":\"CONNECTED\""));
        assertEquals(MAC, UpdateHelper.loadAddress(app, "last_mac", "brain device"));
        pumpUntil(() -> manager.batteryLevel == 87 && manager.deviceInfo != null, 5);
        assertTrue(manager.getDeviceInfoJson().contains("\"firmwareRevision\":\"1.2.3\""));

        // EEG reaches the page's recorder and the running recording (EEG, SEI marker, band powers, scores)
        pumpUntil(() -> manager.eegRecorder.eegData != null, 10);
        File dir = recording.eegFile.getParentFile();
        // More than 1 line means at least one row beyond the first line has been written.
        pumpUntil(() -> lines(new File(dir, "brainwave.csv")) > 1 && lines(new File(dir, "sei.csv")) > 1
                && lines(new File(dir, "attention.csv")) > 1, 20);
        assertTrue(lines(recording.eegFile) > 10);
        // sei.csv must hold a row whose last fields are marker code 1 and the message start.
        assertTrue(read(new File(dir, "sei.csv")).contains(",1,\"start\""));

        // recovery after a stream failure: link down, rescan for the last MAC, reconnect, streams again
        manager.reconnectAfterError("test");
        // The two waits prove the streams really stopped before they resumed, rather than never
        // stopping.
        pumpUntil(() -> !manager.streamsActive, 2);
        pumpUntil(() -> manager.streamsActive, 15);

        manager.disconnect();
        // State 3 is what the manager reports after disconnect, with the device cleared and no
        // scan running.
        assertEquals(3, manager.connectionState);
        assertNull(manager.device);
        assertFalse(manager.scanning.get());
    }

    @Test
    public void validatePairingByMode() throws Exception {
        // Mode 0 with a pairedId equal to the ANDROID_ID from setUp makes the first connection
        // succeed.
        System.setProperty("headset.mode", "0");
        System.setProperty("headset.pairedId", "a1b2c3d4e5f60718");
        // a scan with a target (the launch auto-scan) connects to the stored MAC by itself
        HeadsetStandIn.start();
        BleDeviceManager manager = new BleDeviceManager(app);
        // lastMac is set directly instead of through the secure prefs.
        manager.lastMac = MAC;
        manager.startScan(true);
        pumpUntil(() -> manager.streamsActive, 15);
        manager.disconnect();

        // paired with another phone: pairing info invalid (4) clears the stored MAC and disconnects
        System.setProperty("headset.pairedId", "ffffffffffffffff");
        BleDeviceManager other = scanForHeadset();
        other.connect(app, (CrimsonDevice) other.scanResults.get(0));
        // State 3 with streams never active means the link was dropped during pairing; both the
        // lastMac field and the stored last_mac are cleared.
        pumpUntil(() -> other.connectionState == 3, 10);
        assertFalse(other.streamsActive);
        assertNull(other.lastMac);
        assertNull(UpdateHelper.loadAddress(app, "last_mac", "brain device"));
    }

    @Test
    public void requestsTimeOutUnlessAnswered() {
        // Two requests wait under ids 41 and 42. Only 42 is answered, with code 4, which arrives
        // once the main looper runs; 41 gets -3 after 5000 ms of virtual time, and the map is then
        // empty, so both answers and timeouts remove their entry.
        List<BleError> results = new ArrayList<>();
        CrimsonDevice.registerCallback(41, results::add);
        CrimsonDevice.registerCallback(42, results::add);
        new ConfigResponseCallback().invoke(MAC, 42, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(4, results.get(0).code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(2, results.size());
        assertEquals(-3, results.get(1).code);
        assertTrue(CrimsonDevice.pendingCallbacks.isEmpty());
    }

    @Test
    public void atMostFiveScansIn30Seconds() {
        BleDeviceManager manager = new BleDeviceManager(app);
        // Five starts fill the window; the sixth is refused even with a target and leaves
        // hasTarget false.
        for (int i = 0; i < 5; i++) {
            manager.startScan(false);
            assertTrue(manager.scanning.get());
            manager.stopScan();
        }
        manager.startScan(true);
        assertFalse(manager.scanning.get());
        assertFalse(manager.hasTarget.get());
        // the oldest start leaves the 30 s window
        manager.scanTimestamps.set(0, (Long) manager.scanTimestamps.get(0) - 30001);
        manager.startScan(false);
        assertTrue(manager.scanning.get());
        // Bluetooth turned off ends the scan
        SdkCore.receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The broadcast went to the receiver directly; idling runs whatever it posted before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.scanning.get());
        assertFalse(SdkCore.isScanning);
    }

    @Test
    public void safetyStopEndsOnlyTheScanThatPostedIt() {
        // Timeline in virtual seconds: scan A starts and stops at 0 and scan B starts at 30. At 70
        // B still runs, so A's pending stop did not end it; at 91 B is over, so B's own stop fires
        // between 40 and 61 s after its start.
        BleDeviceManager manager = new BleDeviceManager(app);
        manager.startScan(false);
        manager.stopScan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        manager.startScan(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(manager.scanning.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(manager.scanning.get());
    }

    @Test
    public void streamBufferDecodesSeiMarkers() {
        // Each sample carries one character as a float; decode returns null until a newline
        // completes code:message text, then returns a BleError with that code and message.
        StreamBuffer buffer = new StreamBuffer();
        BleError sei = null;
        for (char c : "7:go\n".toCharArray()) {
            assertNull(sei);
            sei = buffer.decode(new float[]{3.5f, c});
        }
        assertEquals(7, sei.code);
        assertEquals("go", sei.message);
        // reset drops the pending 9, so the following line is just x, which yields no marker.
        assertNull(buffer.decode(new float[]{0f}));
        buffer.decode(new float[]{'9'});
        buffer.reset();
        for (char c : "x\n".toCharArray()) sei = buffer.decode(new float[]{c});
        assertNull(sei);
    }

    /**
     * A missing file reads as an empty string, which splits into one empty part and so counts as 1
     * line.
     */
    static int lines(File f) {
        return read(f).split("\n").length;
    }

    /**
     * Missing or unreadable files read as an empty string; bytes are decoded with the platform
     * charset.
     */
    static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
