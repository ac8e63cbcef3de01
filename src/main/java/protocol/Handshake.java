package protocol;

import app.websocket.WebSocketConnection;
import util.ErrorLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The 101 response of a connection. Sending it opens the connection and runs its frame-read loop
 * until the connection closes.
 */
public final class Handshake {
    public final WebSocketConnection connection;
    public final Headers headers = new Headers();

    public Handshake(WebSocketConnection connection) {
        this.connection = connection;
    }

    public void send(OutputStream out) throws IOException {
        StringBuilder response = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            response.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(response.append("\r\n").toString().getBytes(Frame.UTF8));
        out.flush();
        WebSocketConnection conn = connection;
        conn.output = out;
        conn.readyState = 3;
        try {
            while (conn.readyState == 3) {
                conn.handleFrame(Frame.read(conn.input));
            }
        } catch (ProtocolException e) {
            byte[] reason = e.reason.getBytes(Frame.UTF8);
            byte[] payload = new byte[reason.length + 2];
            int wire = ErrorLogger.encodeCloseCode(e.code);
            payload[0] = (byte) (wire >> 8);
            payload[1] = (byte) wire;
            System.arraycopy(reason, 0, payload, 2, reason.length);
            conn.readyState = 4;
            synchronized (conn) { new CloseFrame(Opcode.Close, payload).send(out); }
        } catch (IOException | RuntimeException e) {
            WebSocketLog.logger.log(java.util.logging.Level.FINE, "read failed", e);
        } finally {
            conn.closeConnection(6);
        }
    }
}
