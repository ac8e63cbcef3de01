package protocol;

import util.ErrorLogger;

/** A Close frame; code is the close-code index (1 = 1000 ... 12 = 1015, 0 = none or unknown). */
public final class CloseFrame extends Frame {
    public int code;
    public String reason = "";

    public CloseFrame(Opcode opcode, byte[] payload) {
        super(opcode, payload);
        if (payload.length >= 2) {
            int wire = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
            for (int i = 1; i <= 12; i++) {
                if (ErrorLogger.encodeCloseCode(i) == wire) {
                    code = i;
                }
            }
            reason = new String(payload, 2, payload.length - 2, UTF8);
        }
    }
}
