package protocol;

import java.util.logging.Logger;

/** Logger of the WebSocket protocol classes. */
public final class WebSocketLog {
    public static final Logger logger = Logger.getLogger("WebSocket");

    private WebSocketLog() {
    }
}
