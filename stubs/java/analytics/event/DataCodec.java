/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class DataCodec {
    /** Symmetric: the same call with the same key gives the input back. */
    public static byte[] cipher(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    public static void compress(byte[] data, OutputStream out) throws IOException {
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        deflater.finish();
    }
}
