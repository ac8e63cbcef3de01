/*
 * One-method callback, so a lambda can serve as the retry action.
 */
package app.scan;

/** What the no-network overlay's retry button calls. */
public interface RetryCallback {
    void onRetry();
}
