// Stand-in for the MIDI service's open-device object (android.media.midi.MidiDevice) under Robolectric.
package standin;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiOutputPort;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stands for the MIDI service's side of an open device (the platform class has no public constructor). */
@Implements(MidiDevice.class)
public class ShadowMidiDevice {
    private MidiDeviceInfo info;
    private boolean closed;

    /**
     * Keeps only the info; the platform class also stores server, manager and tokens.
     */
    @Implementation
    protected void __constructor__(MidiDeviceInfo deviceInfo, IMidiDeviceServer server, IMidiManager midiManager, IBinder clientToken, IBinder deviceToken) {
        this.info = deviceInfo;
    }

    @Implementation
    protected MidiDeviceInfo getInfo() {
        return info;
    }

    @Implementation
    protected MidiOutputPort openOutputPort(int portNumber) {
        if (closed || portNumber < 0 || portNumber >= info.getOutputPortCount()) {
            return null;
        }
        return ReflectionHelpers.callConstructor(MidiOutputPort.class,
                ClassParameter.from(IMidiDeviceServer.class, null), ClassParameter.from(IBinder.class, null),
                ClassParameter.from(java.io.FileDescriptor.class, null), ClassParameter.from(int.class, portNumber));
    }

    /**
     * Only sets a flag; the platform close also releases it at the service.
     */
    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void finalize() {
    }
}
