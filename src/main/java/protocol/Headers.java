package protocol;

import java.util.LinkedHashMap;

/** HTTP header fields of a handshake request or response, in insertion order. */
public final class Headers extends LinkedHashMap<String, String> {
}
