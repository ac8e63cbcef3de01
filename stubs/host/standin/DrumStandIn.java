// Stand-in for a BLE-MIDI electronic drum (a device) and the entry that starts it with the MIDI service stand-in.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands for a BLE-MIDI electronic drum and, with the MIDI shadows, for Android's MIDI service.
 * start() registers the MIDI service and makes the drum advertise the BLE-MIDI service through the
 * host's BLE scanner. Once the app connects a receiver to the drum's output port, the drum plays the
 * MIDI packets of the file named by -Ddrum.midi (one packet per line, bytes in hex, '#' comments),
 * one every -Ddrum.interval ms (default 300); with -Ddrum.removeAtEnd=true it then goes away.
 * -Ddrum.address / -Ddrum.name set its MAC and name.
 */
public final class DrumStandIn {
    public static final UUID SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    static volatile String address;
    static volatile MidiDevice device;
    private static int nextId = 1;

    private DrumStandIn() {
    }

    /** Call after Bluetooth is on and before the activity is built (the app looks the MIDI service up then). */
    public static void start() {
        ShadowMidiManager.register();
        address = System.getProperty("drum.address", "D8:0B:CB:00:4D:01");
        String name = System.getProperty("drum.name", "BLE-MIDI Drum");
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[] {2, 0x01, 0x06, 17, 0x07}, 0, 5);
        adv.write(uuid.array(), 0, 16);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        // The signal strength is fixed at -48, where sightings of a real drum report varying
        // strength.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv.toByteArray()),
                -48, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Scans started later find it; scans already running whose filters match get it now.
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The drum answers a connection at its own address only. */
    static MidiDevice open(String mac) {
        if (address == null || !address.equalsIgnoreCase(mac)) {
            return null;
        }
        Bundle props = new Bundle();
        props.putString(MidiDeviceInfo.PROPERTY_NAME, System.getProperty("drum.name", "BLE-MIDI Drum"));
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, nextId++, 1, 1,
                new String[] {"input"}, new String[] {"output"}, props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        // The platform MidiDevice is built here with a null server, manager and tokens; it works
        // only because ShadowMidiDevice keeps nothing but the info.
        device = ReflectionHelpers.callConstructor(MidiDevice.class, ClassParameter.from(MidiDeviceInfo.class, info),
                ClassParameter.from(IMidiDeviceServer.class, null), ClassParameter.from(IMidiManager.class, null),
                ClassParameter.from(IBinder.class, null), ClassParameter.from(IBinder.class, null));
        return device;
    }

    /** The drum is switched off: the MIDI service reports its device removed. */
    public static void removeDevice() {
        MidiDevice d = device;
        device = null;
        if (d != null) {
            ShadowMidiManager.deviceRemoved(d.getInfo());
        }
    }

    /** Plays the byte file to the port's receivers on the drum's own thread. */
    static void play(ShadowMidiOutputPort port) {
        String file = System.getProperty("drum.midi");
        if (file == null) {
            return;
        }
        long interval = Long.getLong("drum.interval", 300L);
        Thread player = new Thread(() -> {
            try {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    String hex = line.replaceAll("#.*", "").trim();
                    if (hex.isEmpty()) {
                        continue;
                    }
                    String[] parts = hex.split("\\s+");
                    byte[] packet = new byte[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        packet[i] = (byte) Integer.parseInt(parts[i], 16);
                    }
                    Thread.sleep(interval);
                    if (!port.send(packet, System.nanoTime())) {
                        return;
                    }
                }
                if (Boolean.getBoolean("drum.removeAtEnd")) {
                    removeDevice();
                }
            } catch (Exception e) {
                System.err.println("drum stand-in: " + e);
            }
        }, "drum-standin");
        player.setDaemon(true);
        player.start();
    }
}
