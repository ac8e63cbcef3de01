package protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** One WebSocket frame (RFC 6455): read from a stream, written with its payload's byte length. */
public class Frame {
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    public Opcode opcode;
    public boolean fin;
    public byte[] mask;
    public byte[] payload;
    public int length;
    public String text;

    public Frame() {
    }

    public Frame(Opcode opcode, boolean fin) {
        this.opcode = opcode;
        this.fin = fin;
    }

    public Frame(Opcode opcode, byte[] payload) {
        this(opcode, true);
        this.payload = payload;
        this.length = payload.length;
    }

    public static Frame read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        Opcode opcode = Opcode.find(b0 & 0x0F);
        if (opcode == null || (b0 & 0x70) != 0) {
            throw new ProtocolException(3, "Invalid frame header: " + b0);
        }
        long len = b1 & 0x7F;
        if (len == 126) {
            len = in.readUnsignedShort();
        } else if (len == 127) {
            len = in.readLong();
        }
        boolean control = opcode.code >= 8;
        if (control && (len > 125 || (b0 & 0x80) == 0)) {
            throw new ProtocolException(3, "Control frame too long or fragmented.");
        }
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new ProtocolException(9, "Max frame length has been exceeded.");
        }
        byte[] mask = null;
        if ((b1 & 0x80) != 0) {
            mask = new byte[4];
            in.readFully(mask);
        }
        byte[] payload = new byte[(int) len];
        in.readFully(payload);
        if (mask != null) {
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
        }
        Frame frame = opcode == Opcode.Close ? new CloseFrame(opcode, payload) : new Frame(opcode, payload);
        frame.fin = (b0 & 0x80) != 0;
        frame.mask = mask;
        return frame;
    }

    public void send(OutputStream out) {
        byte[] data = payload;
        int n = data.length;
        int maskBit = mask != null ? 0x80 : 0;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(n + 14);
        buf.write((fin ? 0x80 : 0) | opcode.code);
        if (n <= 125) {
            buf.write(maskBit | n);
        } else if (n <= 0xFFFF) {
            buf.write(maskBit | 126);
            buf.write(n >> 8);
            buf.write(n);
        } else {
            buf.write(maskBit | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                buf.write((int) ((long) n >> shift));
            }
        }
        if (mask != null) {
            buf.write(mask, 0, 4);
            for (int i = 0; i < n; i++) {
                buf.write(data[i] ^ mask[i & 3]);
            }
        } else {
            buf.write(data, 0, n);
        }
        try {
            out.write(buf.toByteArray());
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
