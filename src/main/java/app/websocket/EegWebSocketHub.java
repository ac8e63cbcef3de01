/*
 * Single shared hub for the page's WebSocket server. start creates the executor and the
 * ServiceSession, which copies the hub's managers and binds to port, so those fields and port must
 * be set before it. send queues a message and flushes it on the executor, or on the calling thread
 * while no executor exists. broadcast writes one message straight to every connection subscribed
 * to its type name.
 */
package app.websocket;

import android.content.Context;

import app.ble.BleDeviceManager;
import app.midi.BleMidiConnector;
import app.ui.ActivityRef;
import com.google.gson.JsonParser;
import protocol.Message;
import protocol.MessageType;
import recording.RecordingManager;
import util.ErrorLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide hub: holds the managers and the running server session, and pushes messages to the
 * connections subscribed to their type. send() queues for the hub's thread, flush() delivers now.
 */
public final class EegWebSocketHub {
    private static EegWebSocketHub instance;

    public final Context context;
    public volatile BleDeviceManager bleManager;
    public volatile BleMidiConnector midiManager;
    public volatile RecordingManager recordingManager;
    public volatile ActivityRef activityRef;
    public volatile ServiceSession session;
    public volatile Context serviceContext;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile ExecutorService executor;
    public int port;
    private final ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<>();

    private EegWebSocketHub(Context context) {
        this.context = context;
    }

    public static synchronized EegWebSocketHub getInstance(Context context) {
        if (instance == null) {
            // Always stores the application context; later calls reuse the first instance whatever
            // context they pass.
            instance = new EegWebSocketHub(context.getApplicationContext());
        }
        return instance;
    }

    /** Starts the server on the recorder's port; does nothing while it runs. */
    public synchronized void start() {
        // compareAndSet lets exactly one caller start; a failed start resets running, so start can
        // be tried again.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            executor = Executors.newSingleThreadExecutor();
            session = new ServiceSession(this);
            serviceContext = context;
        } catch (Exception e) {
            running.set(false);
            ErrorLogger.logError(e, new StringBuilder("start failed: "), "EEGWebSocketServer");
        }
    }

    public void send(Message message) {
        queue.add(message);
        ExecutorService ex = executor;
        if (ex != null) {
            // Each send schedules a flush, but one flush may drain several queued messages and
            // leave later flushes nothing to do.
            ex.execute(this::flush);
        } else {
            flush();
        }
    }

    public void flush() {
        // Locking the queue lets only one thread drain at a time, so messages leave in the order
        // they were queued.
        synchronized (queue) {
            Message message;
            while ((message = queue.poll()) != null) {
                broadcast(message);
            }
        }
    }

    public void broadcast(Message message) {
        ServiceSession current = session;
        if (current == null) {
            return;
        }
        // JSON is built lazily and only once, so a message with no subscribers is never
        // serialized.
        String name = message.type.name();
        String text = null;
        for (WebSocketConnection conn : current.connections) {
            if (conn.subscriptions.contains(name)) {
                if (text == null) {
                    text = current.json.toJson(message);
                }
                try {
                    conn.sendText(text);
                } catch (RuntimeException ignored) {
                    // a dead peer is dropped by its read loop
                }
            }
        }
    }

    /** Pushes the MIDI drum status. */
    public void broadcastStatus() {
        BleMidiConnector midi = midiManager;
        if (midi != null) {
            broadcast(new Message(MessageType.MIDI_STATUS, JsonParser.parseString(midi.getStatusJson().toString())));
        }
    }
}
