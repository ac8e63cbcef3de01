package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Stand-in for the Nordic BLE library's request-handler internals (BleManagerHandler) that
 * CrimsonDevice reaches by obfuscated names: one link over the platform BluetoothGatt with
 * connect retries, service check, a serial operation queue and notifications. Fields: b device,
 * d manager, h initialising, n connected, o operation in progress, v connect request, w current
 * request, x request queue.
 */
public class o_2 extends BluetoothGattCallback {
    /** The manager side this handler serves. */
    public interface Manager {
        void e(int priority, String message);

        boolean isRequiredServiceSupported(BluetoothGatt gatt);

        void initialize();

        void onDeviceReady();

        void onDeviceDisconnected();

        void onNotification(byte[] value);

        void onRead(BluetoothGattCharacteristic characteristic, byte[] value);
    }

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final Context context;
    public final Manager d;
    public BluetoothDevice b;
    public BluetoothGatt gatt;
    public boolean h, n, o;
    public x_2 v, w;
    public y_2 x;
    final ArrayDeque<x_2> queue = new ArrayDeque<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int attempts;

    public o_2(Context context, Manager manager) {
        this.context = context;
        this.d = manager;
    }

    void enqueue(A_2 request) {
        if (request instanceof p_2) {
            v = request;
            b = ((p_2) request).device;
            attempts = 0;
            open();
        } else if (request instanceof q_2) {
            i(0);
        }
    }

    private void open() {
        d.e(4, "Connecting to " + b.getAddress());
        gatt = b.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /** emptyTasks */
    public void c(int status) {
        queue.clear();
    }

    /** nextRequest */
    public void r(boolean force) {
        if (o && !force) {
            return;
        }
        w = queue.poll();
        o = w != null;
        if (w != null && (gatt == null || !w.op.test(gatt))) {
            w.j = true;
            r(true);
        }
    }

    /** internalDisconnect */
    public void i(int reason) {
        if (gatt != null && n) {
            gatt.disconnect();
        } else {
            if (gatt != null) gatt.close();
            gatt = null;
            d.onDeviceDisconnected();
        }
    }

    public void add(x_2 request) {
        queue.add(request);
        handler.post(() -> r(false));
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, UUID service, UUID uuid) {
        BluetoothGattService s = g.getService(service);
        return s == null ? null : s.getCharacteristic(uuid);
    }

    public void write(UUID service, UUID uuid, byte[] data) {
        add(new x_2(g -> {
            BluetoothGattCharacteristic c = find(g, service, uuid);
            return c != null && g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0;
        }));
    }

    public void read(UUID service, UUID uuid) {
        add(new x_2(g -> {
            BluetoothGattCharacteristic c = find(g, service, uuid);
            return c != null && g.readCharacteristic(c);
        }));
    }

    public void enableNotifications(UUID service, UUID uuid) {
        add(new x_2(g -> {
            BluetoothGattCharacteristic c = find(g, service, uuid);
            if (c == null || !g.setCharacteristicNotification(c, true)) return false;
            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
            return cccd != null && g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0;
        }));
    }

    private void done() {
        handler.post(() -> {
            if (w != null) w.j = true;
            r(true);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        handler.post(() -> {
            if (newState == BluetoothGatt.STATE_CONNECTED && status == 0) {
                n = true;
                h = true;
                g.discoverServices();
                return;
            }
            if (newState != BluetoothGatt.STATE_DISCONNECTED) return;
            n = false;
            o = false;
            w = null;
            queue.clear();
            g.close();
            if (gatt == g) gatt = null;
            if (v != null && attempts++ < ((p_2) v).n) {
                handler.postDelayed(this::open, ((p_2) v).o);
                return;
            }
            if (v != null) {
                v.a(b, status);
                v = null;
            }
            d.onDeviceDisconnected();
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> {
            if (status != 0 || !d.isRequiredServiceSupported(g)) {
                d.e(5, "Device is not supported");
                i(4);
                return;
            }
            d.initialize();
            add(new x_2(gg -> {
                h = false;
                v = null;
                d.onDeviceReady();
                return false;
            }));
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        done();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        handler.post(() -> {
            if (status == 0) d.onRead(c, value);
        });
        done();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        done();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        d.onNotification(value);
    }
}
