/*
 * Receives a request's outcome as a BleError, for example code -160 from sendConfig when the state
 * is not 1.
 */
package device;

import common.BleError;

public interface ResultCallback {
    void onResult(BleError bleError);
}
