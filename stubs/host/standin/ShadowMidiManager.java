// Stand-in for Android's MIDI service (android.media.midi.MidiManager), which Robolectric lacks.
package standin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands for Android's MIDI service (Robolectric has none): keeps the device callbacks, opens the
 * BLE-MIDI drum of {@link DrumStandIn} by its address and tells the callbacks when it is removed.
 */
@Implements(MidiManager.class)
public class ShadowMidiManager {
    private static final List<Object[]> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.add(new Object[] {callback, handler == null ? (Executor) Runnable::run : (Executor) handler::post});
    }

    /**
     * The transport is ignored, so this callback hears of every device, unlike the platform, which
     * reports only devices that support that transport.
     */
    @Implementation(minSdk = 33)
    protected void registerDeviceCallback(int transport, Executor executor, MidiManager.DeviceCallback callback) {
        callbacks.add(new Object[] {callback, executor});
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.removeIf(c -> c[0] == callback);
    }

    /** The listener gets the opened drum, or null when no drum answers at that address. */
    @Implementation
    protected void openBluetoothDevice(BluetoothDevice device, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiDevice opened = DrumStandIn.open(device.getAddress());
        Runnable delivery = () -> listener.onDeviceOpened(opened);
        if (handler != null) {
            handler.post(delivery);
        } else {
            delivery.run();
        }
    }

    /** Publishes the MIDI service, as a phone with the MIDI feature has it. */
    public static void register() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    static void deviceRemoved(MidiDeviceInfo info) {
        for (Object[] c : callbacks) {
            ((Executor) c[1]).execute(() -> ((MidiManager.DeviceCallback) c[0]).onDeviceRemoved(info));
        }
    }

    @Resetter
    public static void reset() {
        callbacks.clear();
    }
}
