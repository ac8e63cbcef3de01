/*
 * Native lead-off status callback registered in CrimsonDevice.connect; invoke only dereferences
 * the held device and forwards none of the channel, lead-off or quality values.
 */
package device;

import tech.brainco.crimsonjna.bridge.OnLeadOffCallback;

public final class LeadOffCallbackAdapter implements OnLeadOffCallback {
    public final CrimsonDevice device;

    public LeadOffCallbackAdapter(CrimsonDevice crimsonDevice) {
        this.device = crimsonDevice;
    }

    @Override // tech.brainco.crimsonjna.bridge.OnLeadOffCallback
    public final void invoke(String deviceId, int channel, int leadOff, int quality) {
        this.device.getClass();
    }
}
