package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.UUID;

import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * Stand-in for the Nordic BLE library's request-handler internals (BleManagerHandler) that
 * CrimsonDevice reaches by obfuscated names: one link over the platform BluetoothGatt with
 * connect retries, service check, a serial operation queue and notifications. Members keep the
 * library's own names.
 */
public class o_2 extends BluetoothGattCallback {
    /** The manager side this handler serves. */
    public interface Manager {
        void log(int priority, String message);

        boolean isRequiredServiceSupported(BluetoothGatt gatt);

        void initialize();

        void onDeviceReady();

        void onDeviceDisconnected();

        void onNotification(byte[] value);

        void onRead(BluetoothGattCharacteristic characteristic, byte[] value);
    }

    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final Context context;
    public final Manager manager;
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt gatt;
    public boolean initialization, connected, operationInProgress;
    public x_2 connectRequest, request;
    public y_2 requestQueue;
    final ArrayDeque<x_2> queue = new ArrayDeque<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int attempts;

    public o_2(Context context, Manager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Only connect and disconnect requests are acted on here; any other request is dropped,
     * whereas the library queues every request type it is given.
     */
    void enqueue(A_2 request) {
        if (request instanceof p_2) {
            connectRequest = request;
            bluetoothDevice = ((p_2) request).device;
            attempts = 0;
            open();
        } else if (request instanceof q_2) {
            internalDisconnect(ConnectionObserver.REASON_SUCCESS);
        }
    }

    private void open() {
        manager.log(Log.INFO, "Connecting to " + bluetoothDevice.getAddress());
        // This stub always connects with autoConnect false, though the library's connect request
        // can ask for autoConnect.
        gatt = bluetoothDevice.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * The status is ignored here, and the cleared requests get no fail callback; the library fails
     * each one with that status.
     */
    public void emptyTasks(int status) {
        queue.clear();
    }

    public void nextRequest(boolean force) {
        if (operationInProgress && !force) {
            return;
        }
        request = queue.poll();
        operationInProgress = request != null;
        if (request != null && (gatt == null || !request.op.test(gatt))) {
            // A request whose GATT call cannot start is only marked finished here, with no failure
            // reported to its callbacks as the library would.
            request.finished = true;
            nextRequest(true);
        }
    }

    /**
     * The reason is unused here; the library passes it on to the connection observer.
     */
    public void internalDisconnect(int reason) {
        if (gatt != null && connected) {
            gatt.disconnect();
        } else {
            if (gatt != null) gatt.close();
            gatt = null;
            manager.onDeviceDisconnected();
        }
    }

    public void add(x_2 request) {
        queue.add(request);
        handler.post(() -> nextRequest(false));
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt g, UUID service, UUID uuid) {
        BluetoothGattService s = g.getService(service);
        return s == null ? null : s.getCharacteristic(uuid);
    }

    public void write(UUID service, UUID uuid, byte[] data) {
        add(new x_2(g -> {
            BluetoothGattCharacteristic c = find(g, service, uuid);
            return c != null && g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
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
            return cccd != null && g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        }));
    }

    private void done() {
        handler.post(() -> {
            if (request != null) request.finished = true;
            nextRequest(true);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        handler.post(() -> {
            if (newState == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                initialization = true;
                g.discoverServices();
                return;
            }
            if (newState != BluetoothGatt.STATE_DISCONNECTED) return;
            connected = false;
            operationInProgress = false;
            request = null;
            queue.clear();
            g.close();
            if (gatt == g) gatt = null;
            if (connectRequest != null && attempts++ < ((p_2) connectRequest).retries) {
                handler.postDelayed(this::open, ((p_2) connectRequest).delay);
                return;
            }
            if (connectRequest != null) {
                connectRequest.notifyFail(bluetoothDevice, status);
                connectRequest = null;
            }
            manager.onDeviceDisconnected();
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> {
            if (status != BluetoothGatt.GATT_SUCCESS || !manager.isRequiredServiceSupported(g)) {
                manager.log(Log.WARN, "Device is not supported");
                internalDisconnect(ConnectionObserver.REASON_NOT_SUPPORTED);
                return;
            }
            manager.initialize();
            add(new x_2(gg -> {
                initialization = false;
                connectRequest = null;
                manager.onDeviceReady();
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
            if (status == BluetoothGatt.GATT_SUCCESS) manager.onRead(c, value);
        });
        done();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        done();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        manager.onNotification(value);
    }
}
