package info;

/** The headset's device-information strings. */
public final class ConnectionInfo {
    public final String modelNumber, firmwareRevision;

    public ConnectionInfo(String manufacturerName, String modelNumber, String serialNumber, String hardwareRevision, String firmwareRevision) {
        this.modelNumber = modelNumber;
        this.firmwareRevision = firmwareRevision;
    }
}
