package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the EEG headset (a device), under Robolectric: advertises through the host BLE
 * scanner (service UUID, name, manufacturer data 0x5242 with byte 1 = pairing mode) to the active
 * scans whose filters match, accepts the GATT link, answers config / pair / validate commands by
 * message id, and after start-stream (config 3) notifies raw EEG packets read from a data file
 * (looped) until stop (config 4) or disconnect. Settings: headset.data (file), headset.mac,
 * headset.name, headset.mode (1 pairing, 0 paired), headset.pairedId (android id it is paired
 * with), headset.firmware, headset.battery. Frame format: see CrimsonNative.
 */
public final class HeadsetStandIn {
    static final UUID SERVICE = UUID.fromString("4de5a20c-0001-ae02-bf63-0242ac130002");
    static final UUID COMMAND = UUID.fromString("4de5a20c-0002-ae02-bf63-0242ac130002");
    static final UUID DATA = UUID.fromString("4de5a20c-0003-ae02-bf63-0242ac130002");
    static final UUID CCCD = uuid16(0x2902);
    static final int PACKETS_PER_TICK = 8, TICK_MS = 250;

    static Handler main;
    static BluetoothDevice device;
    static byte[] advertisement;
    static int mode;
    static String pairedId;
    static final List<float[]> packets = new ArrayList<>();
    static int next, seq;
    static boolean streaming;
    static BluetoothGatt gatt;
    static BluetoothGattCallback app;
    static BluetoothGattCharacteristic data;

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public static void start() throws IOException {
        String mac = System.getProperty("headset.mac", "C8:4B:13:2A:10:01");
        String name = System.getProperty("headset.name", "EEG-Headset");
        mode = Integer.getInteger("headset.mode", 1);
        pairedId = System.getProperty("headset.pairedId");
        packets.clear();
        next = 0;
        streaming = false;
        gatt = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("headset.data", "stubs/host/data/headset.csv")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cols = line.split(",");
            float[] v = new float[cols.length];
            for (int i = 0; i < v.length; i++) v[i] = Float.parseFloat(cols[i].trim());
            packets.add(v);
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 6 + 2 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        adv.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        adv.put(new byte[]{5, (byte) 0xFF, 0x42, 0x52, 1, (byte) mode, (byte) (n.length + 1), 0x09}).put(n);
        advertisement = adv.array();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(HeadsetStandIn::accept);
        main = new Handler(Looper.getMainLooper());
        main.post(HeadsetStandIn::advertise);
    }

    static void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (gatt == null && scanner != null) {
            // Each matching scan gets an all-matches callback every 500 ms with a fixed strength
            // of -55, whatever callback type or report delay its scan settings asked for, where
            // the platform follows those settings.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -55, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getActiveScans()) {
                List<ScanFilter> filters = scan.scanFilters();
                if (scan.scanCallback() != null && (filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                    scan.scanCallback().onScanResult(1, result);
                }
            }
        }
        main.postDelayed(HeadsetStandIn::advertise, 500);
    }

    static BluetoothGattCharacteristic readable(BluetoothGattService s, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    /** The app opened a GATT link to the headset: offer the services and connect. */
    static void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        BluetoothGattService eeg = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        eeg.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        eeg.addCharacteristic(data);
        shadow.addDiscoverableService(eeg);
        shadow.allowCharacteristicNotification(data);
        BluetoothGattService info = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] strings = {"Stand-in", "EEG-SI1", device.getAddress().replace(":", ""), "1.0",
                System.getProperty("headset.firmware", "1.2.3")};
        int[] ids = {0x2A29, 0x2A24, 0x2A25, 0x2A27, 0x2A26};
        for (int i = 0; i < ids.length; i++) readable(info, uuid16(ids[i]), strings[i].getBytes(StandardCharsets.UTF_8));
        shadow.addDiscoverableService(info);
        BluetoothGattService battery = new BluetoothGattService(uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable(battery, uuid16(0x2A19), new byte[]{(byte) (int) Integer.getInteger("headset.battery", 87)});
        shadow.addDiscoverableService(battery);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = g;
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sits between the link and the app's callback: the headset sees what the app writes. */
    static final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                streaming = false;
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue();
            main.post(() -> command(frame));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    static void notifyApp(byte[] frame) {
        if (gatt != null) {
            app.onCharacteristicChanged(gatt, data, frame);
        }
    }

    static void respond(int kind, int msgId, int error) {
        notifyApp(ByteBuffer.allocate(11).put((byte) 0xA5).put((byte) 0x81).put((byte) kind).putInt(msgId).putInt(error).array());
    }

    /** [0xA5, cmd, msgId:4, len, payload]: 1 sys config, 2 pair, 3 validate pairing, 4 AFE config. */
    static void command(byte[] f) {
        if (f == null || f.length < 7 || (f[0] & 0xFF) != 0xA5) return;
        int msgId = ByteBuffer.wrap(f, 2, 4).getInt();
        String id = new String(f, 7, f[6], StandardCharsets.US_ASCII);
        switch (f[1]) {
            case 1:
                if (f[7] == 3 && !streaming) {
                    streaming = true;
                    notifyApp(new byte[]{(byte) 0xA5, (byte) 0x96, 1});
                    main.postDelayed(HeadsetStandIn::stream, TICK_MS);
                } else if (f[7] == 4) {
                    streaming = false;
                }
                respond(0, msgId, 0);
                break;
            case 2:
                if (mode == 1) pairedId = id;
                respond(0, msgId, mode == 1 ? 0 : 3);
                break;
            case 3:
                respond(0, msgId, id.equals(pairedId) ? 0 : 4);
                break;
            case 4:
                respond(1, msgId, 0);
                break;
            default:
                break;
        }
    }

    static void stream() {
        if (!streaming) return;
        for (int p = 0; p < PACKETS_PER_TICK && !packets.isEmpty(); p++) {
            float[] v = packets.get(next);
            next = (next + 1) % packets.size();
            ByteBuffer b = ByteBuffer.allocate(7 + 4 * v.length).put((byte) 0xA5).put((byte) 0x90).putInt(seq++).put((byte) v.length);
            for (float x : v) b.putFloat(x);
            notifyApp(b.array());
        }
        ByteBuffer imu = ByteBuffer.allocate(26).put((byte) 0xA5).put((byte) 0x95);
        for (float x : new float[]{0f, 0f, 1f, 0f, 0f, 0f}) imu.putFloat(x);
        notifyApp(imu.array());
        main.postDelayed(HeadsetStandIn::stream, TICK_MS);
    }
}
