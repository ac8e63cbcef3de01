/*
 * Stateless static helpers: close-code lookup, error logging through android.util.Log, closing
 * that tolerates null, and plain string joins; the private constructor prevents instances.
 */
package util;

import android.util.Log;

/** Static logging and string helpers shared by the app's classes. */
public final class ErrorLogger {

    /** Wire values of the WebSocket close codes, by close-code index 1..12. */
    private static final int[] CLOSE_CODES = {1000, 1001, 1002, 1003, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1015};

    private ErrorLogger() {
    }

    /**
     * The index is 1-based: 1 gives 1000 and 12 gives 1015, while 0 or anything above 12 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int encodeCloseCode(int index) {
        return CLOSE_CODES[index - 1];
    }

    /**
     * The log text is the prefix followed by the error's message, so a null message shows as the
     * word null; the throwable itself is also logged for its stack trace.
     */
    public static void logError(Throwable error, CharSequence prefix, String tag) {
        Log.e(tag, prefix.toString() + error.getMessage(), error);
    }

    /**
     * A null resource is skipped; an exception from close propagates to the caller.
     */
    public static void closeResource(AutoCloseable resource) throws Exception {
        if (resource != null) {
            resource.close();
        }
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder concat(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static String withPort(int port, String prefix) {
        return prefix + port;
    }

    public static String formatScanError(int code, String prefix) {
        return prefix + code;
    }
}
