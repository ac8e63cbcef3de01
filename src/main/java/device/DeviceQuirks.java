/*
 * Always returns true, so this check never turns hardware filtering off.
 */
package device;

/** Whether this phone model may use offloaded (hardware) scan filtering; no model here needs it off. */
public final class DeviceQuirks {
    public static boolean useHardwareFiltering() {
        return true;
    }
}
