/*
 * Maps a 1-based value to its 0-based ordinal; for example, 3 gives 2.
 */
package app.solver;

/** Ordinal of an unboxed enum value (values count from 1). */
public final class CryptoSupport {
    public static int schemeOrdinal(int value) {
        return value - 1;
    }
}
