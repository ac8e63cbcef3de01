package info;

/** The headset's device-information strings. */
public final class ConnectionInfo {
    public final String manufacturerName, modelNumber, serialNumber, hardwareRevision, firmwareRevision;

    public ConnectionInfo(String manufacturerName, String modelNumber, String serialNumber, String hardwareRevision, String firmwareRevision) {
        this.manufacturerName = manufacturerName;
        this.modelNumber = modelNumber;
        this.serialNumber = serialNumber;
        this.hardwareRevision = hardwareRevision;
        this.firmwareRevision = firmwareRevision;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{model=" + modelNumber + ", firmware=" + firmwareRevision + "}";
    }
}
