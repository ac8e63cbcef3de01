package protocol;

/** WebSocket frame opcodes (RFC 6455) with their wire values. */
public enum Opcode {
    Continuation(0), Text(1), Binary(2), Close(8), Ping(9), Pong(10);

    public final int code;

    Opcode(int code) {
        this.code = code;
    }

    public static Opcode find(int code) {
        for (Opcode opcode : values()) {
            if (opcode.code == code) {
                return opcode;
            }
        }
        return null;
    }
}
