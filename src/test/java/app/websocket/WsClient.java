/*
 * Implements just enough of the WebSocket client side for the tests. The constructor performs the
 * HTTP upgrade over a loopback socket, send writes masked frames, and frame reads unmasked,
 * unfinished-free frames and leaves their opcode in a field. next, call, result and nothingPending
 * add message matching on top of frame. They all share that field and the one buffered input
 * stream, so calls must follow the order in which replies arrive.
 */
package app.websocket;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import org.json.JSONObject;

/** A tiny RFC 6455 client for the tests: masked frames out, unmasked frames in. */
public final class WsClient implements AutoCloseable {
    public final Socket socket;
    public final DataInputStream in;
    public final OutputStream out;
    public final String status;
    public String accept;
    public int opcode;

    public WsClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Any read that waits more than 5 seconds fails with a timeout, so a missing reply fails
        // the test instead of hanging it.
        socket.setSoTimeout(5000);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(UTF_8));
        status = readLine();
        // Header lines are read up to the blank line that ends the response. The header name is
        // matched in lower case, and 21 is the length of "sec-websocket-accept:".
        for (String line; !(line = readLine()).isEmpty(); ) {
            if (line.toLowerCase().startsWith("sec-websocket-accept:")) {
                accept = line.substring(21).trim();
            }
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte, dropping CR and stopping at LF. Each byte is taken as a char, which
        // suits ASCII headers, and the end of the stream before an LF throws.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    public void send(int op, boolean fin, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write((fin ? 0x80 : 0) | op);
        // Lengths under 126 fit in the second byte beside the mask bit. Longer ones use the marker
        // 126 and a 16-bit big-endian length: 300 bytes gives 0xFE, 0x01, 0x2C, since write keeps
        // only the low byte.
        if (data.length < 126) {
            frame.write(0x80 | data.length);
        } else {
            frame.write(0x80 | 126);
            frame.write(data.length >> 8);
            frame.write(data.length);
        }
        // Client frames must be masked, and any fixed key works because the server undoes it with
        // the same XOR.
        byte[] mask = {0x5a, 0x13, (byte) 0xc7, 0x08};
        frame.write(mask);
        for (int i = 0; i < data.length; i++) {
            frame.write(data[i] ^ mask[i & 3]);
        }
        out.write(frame.toByteArray());
    }

    public void send(int op, boolean fin, String text) throws IOException {
        send(op, fin, text.getBytes(UTF_8));
    }

    /** Reads the next frame; its opcode is left in {@link #opcode}. Server frames must be unmasked. */
    public byte[] frame() throws IOException {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        opcode = b0 & 0x0F;
        // Rejects server frames that are masked or have FIN clear, so every frame returned is a
        // whole message or a control frame.
        if ((b1 & 0x80) != 0 || (b0 & 0x80) == 0) {
            throw new IOException("masked or fragmented server frame");
        }
        int len = b1 & 0x7F;
        if (len == 126) {
            len = in.readUnsignedShort();
        } else if (len == 127) {
            len = (int) in.readLong();
        }
        byte[] payload = new byte[len];
        in.readFully(payload);
        return payload;
    }

    public String next() throws IOException {
        return new String(frame(), UTF_8);
    }

    /** Skips pushed messages of other types (the managers may push at any time). */
    public String next(String type) throws IOException {
        for (String text; ; ) {
            // Matching is done on the serialized prefix, so it relies on the server writing "type"
            // as the first key.
            if ((text = next()).startsWith("{\"type\":\"" + type + "\"")) {
                return text;
            }
        }
    }

    public JSONObject call(String json) throws Exception {
        send(1, true, json);
        return new JSONObject(next("response"));
    }

    /** The result string of a command with the given extra fields. */
    public String result(String command, String fields) throws Exception {
        JSONObject reply = call("{\"command\":\"" + command + "\",\"requestId\":\"r\"" + fields + "}");
        return reply.getString("result");
    }

    /** True when no message of the type (null: no message at all) comes before the answer to a raw ping. */
    public boolean nothingPending(String type) throws IOException {
        send(1, true, "ping");
        // Frames on one connection arrive in order, so anything pushed before the pong was queued
        // before the ping was handled. With type null, any such message counts as pending.
        for (String text; !(text = next()).equals("pong"); ) {
            if (type == null || text.startsWith("{\"type\":\"" + type + "\"")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
