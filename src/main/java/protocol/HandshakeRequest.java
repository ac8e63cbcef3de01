package protocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

/** The client's HTTP upgrade request: header fields (names in lower case) and the stream the frames follow on. */
public final class HandshakeRequest {
    public final BufferedInputStream input;
    public final Headers headers = new Headers();

    public HandshakeRequest(BufferedInputStream input) throws IOException {
        this.input = input;
        if (readLine() == null) {
            throw new EOFException();
        }
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }
}
