package protocol;

import java.io.IOException;

/** A WebSocket protocol violation; code is the close-code index (1 = 1000) the connection closes with. */
public final class ProtocolException extends IOException {
    public final int code;
    public final String reason;

    public ProtocolException(int code, String reason) {
        super(reason);
        this.code = code;
        this.reason = reason;
    }
}
