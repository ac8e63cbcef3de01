/*
 * Carries an error code and its text. The int constructor looks the text up in a fixed table of
 * known codes, while the no-argument constructor leaves both fields for the caller to fill.
 */
package common;

/** An SDK error: code and message (from the code table when built from a code). */
public final class BleError {
    public int code;
    public String message;

    public BleError() {
    }

    public BleError(int code) {
        this.code = code;
        switch (code) {
            case -160: this.message = "Device not connected"; break;
            case -128: this.message = "Scan failed: application registration failed"; break;
            case -65: this.message = "Scan failed: feature unsupported"; break;
            case -64: this.message = "Scan failed: internal error"; break;
            case -3: this.message = "Request timeout"; break;
            case 3: this.message = "Device not in pairing mode"; break;
            case 4: this.message = "Pairing info invalid"; break;
            // A code missing from the table gets a generic text: for example, 7 yields "Error 7".
            default: this.message = "Error " + code;
        }
    }
}
