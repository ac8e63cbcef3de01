// Stand-in for an output port of an open MIDI device (android.media.midi.MidiOutputPort) under Robolectric.
package standin;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for an output port of the open drum: bytes the drum sends reach every connected receiver. */
@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
    }

    /**
     * Unlike the platform port, each connect also starts the drum's playback thread, so a second
     * receiver starts a second run.
     */
    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
        DrumStandIn.play(this);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
        receivers.clear();
    }

    @Implementation
    protected void finalize() {
    }

    /** Returns false once no receiver is connected (the port was closed). */
    boolean send(byte[] packet, long timestamp) throws IOException {
        for (MidiReceiver receiver : receivers) {
            receiver.send(packet, 0, packet.length, timestamp);
        }
        return !receivers.isEmpty();
    }
}
