/*
 * Runs a WebSocket server bound to the loopback address on the hub's port. The constructor copies
 * the hub's managers, binds the socket and starts a daemon accept thread. Each accepted socket
 * gets its own daemon thread, which checks the upgrade request, computes the accept key and sends
 * the handshake reply. close stops accepting and closes every registered connection.
 */
package app.websocket;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import app.ble.BleDeviceManager;
import app.midi.BleMidiConnector;
import app.ui.ActivityRef;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import protocol.HandshakeRequest;
import recording.RecordingManager;
import server.ScanSessionHandle;
import util.ErrorLogger;
import webcache.ResourceCacheManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The page's WebSocket server on 127.0.0.1:port: accepts clients, answers the HTTP upgrade and runs
 * one WebSocketConnection per client on its own thread.
 */
public final class ServiceSession implements ScanSessionHandle {
    /**
     * A concurrent set, because client threads add to it while broadcasts iterate over it.
     */
    public final Set<WebSocketConnection> connections = ConcurrentHashMap.newKeySet();
    public volatile BleDeviceManager bleManager;
    public volatile BleMidiConnector midiManager;
    public volatile RecordingManager recordingManager;
    public volatile ActivityRef activityRef;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * serializeNulls keeps null fields in outgoing JSON instead of dropping them.
     */
    public final Gson json = new GsonBuilder().serializeNulls().create();
    public final Context context;
    public final ResourceCacheManager cache;
    public final ImageSaver imageSaver;
    public final ServerSocket serverSocket = new ServerSocket();

    public ServiceSession(EegWebSocketHub hub) throws IOException {
        this.context = hub.context;
        // Manager references are copied once here; a later change on the hub is not seen unless
        // these fields are set too.
        this.bleManager = hub.bleManager;
        this.midiManager = hub.midiManager;
        this.recordingManager = hub.recordingManager;
        this.activityRef = hub.activityRef;
        this.cache = ResourceCacheManager.create(context);
        this.imageSaver = new ImageSaver(context);
        // Address reuse is set before bind, where it takes effect, so a restart can bind the port
        // while an old socket lingers.
        serverSocket.setReuseAddress(true);
        // Bound to loopback only, so only processes on the device can connect; a port of 0 picks a
        // free one.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), hub.port));
        Thread thread = new Thread(this::acceptLoop, "EEGWebSocketServer");
        // Daemon threads do not keep the process alive when it exits.
        thread.setDaemon(true);
        thread.start();
    }

    public static int statusBarHeight(ServiceSession server) {
        Resources res = server.context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension is missing, which gives a height of 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "EEGWebSocketClient");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // Any IOException ends the loop, including the one that close() causes by closing
                // serverSocket.
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            HandshakeRequest req = new HandshakeRequest(new BufferedInputStream(socket.getInputStream()));
            String key = req.headers.get("sec-websocket-key");
            String connection = req.headers.get("connection");
            // The request gets a 400 unless it has a key, Upgrade set to websocket, a Connection
            // header containing upgrade, and version 13.
            if (key == null || !"websocket".equalsIgnoreCase(req.headers.get("upgrade"))
                    || connection == null || !connection.toLowerCase().contains("upgrade")
                    || !"13".equals(req.headers.get("sec-websocket-version"))) {
                socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            WebSocketConnection conn = new WebSocketConnection(this, req);
            // The accept value is the Base64 SHA-1 of the client key joined with the fixed
            // WebSocket GUID, as the handshake requires.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
            conn.handshake.headers.put("sec-websocket-accept", Base64.getEncoder().encodeToString(sha1));
            connections.add(conn);
            conn.handshake.send(socket.getOutputStream());
        } catch (Exception e) {
            // Parse and handshake failures are logged under the server's tag.
            ErrorLogger.logError(e, new StringBuilder("connection failed: "), "EEGWebSocketServer");
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // Iterates a copy, so the set can change while connections are being closed.
        for (WebSocketConnection conn : new ArrayList<>(connections)) {
            conn.closeConnection(2);
        }
    }
}
