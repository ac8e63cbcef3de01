package eeg;

import android.content.Context;

import app.websocket.EegWebSocketHub;
import protocol.Message;
import protocol.MessageType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Hands the headset's data events to the page through the hub. It owns the WebSocket port (a free
 * local port, chosen once per process) and starts the server when created.
 */
public final class EegRecorder {
    public static final class Config {
        public final int port;

        Config(int port) {
            this.port = port;
        }
    }

    public final Config config;
    public final EegWebSocketHub hub;
    /** The latest EEG sample, sent as the EEG snapshot. */
    public volatile Object eegData;

    public EegRecorder(Context context) {
        hub = EegWebSocketHub.getInstance(context);
        synchronized (hub) {
            if (hub.port == 0) {
                try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    hub.port = probe.getLocalPort();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            config = new Config(hub.port);
        }
        hub.start();
    }

    public void record(Message message) {
        if (message.type == MessageType.EEG) {
            eegData = message.data;
        }
        hub.send(message);
    }
}
