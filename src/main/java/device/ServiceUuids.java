/*
 * Holds the fixed UUIDs that BleClient uses for its writes, notifications and reads.
 */
package device;

import java.util.UUID;

/** The headset's GATT UUIDs: advertised services, command (write) and data (notify) characteristics. */
public final class ServiceUuids {
    public static final UUID primaryService = UUID.fromString("4de5a20c-0001-ae02-bf63-0242ac130002");
    public static final UUID secondaryService = UUID.fromString("4de5a20c-0010-ae02-bf63-0242ac130002");
    public static final UUID command = UUID.fromString("4de5a20c-0002-ae02-bf63-0242ac130002");
    public static final UUID data = UUID.fromString("4de5a20c-0003-ae02-bf63-0242ac130002");
    public static final UUID deviceInfo = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /** Manufacturer, model, serial, hardware revision, firmware revision. */
    public static final UUID[] infoStrings = {uuid16(0x2A29), uuid16(0x2A24), uuid16(0x2A25), uuid16(0x2A27), uuid16(0x2A26)};

    /**
     * Places the 16-bit id as four lowercase hex digits into the Bluetooth base UUID. For example,
     * uuid16(0x2A19) gives 00002a19-0000-1000-8000-00805f9b34fb, which equals batteryLevel.
     */
    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
