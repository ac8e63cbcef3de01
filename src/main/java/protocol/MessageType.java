package protocol;

/**
 * Data types the page subscribes to by name. The order is fixed: snapshots are chosen by ordinal
 * (7 EEG, 8 device list, 9 connectivity, 10 device info, 13 Bluetooth state).
 */
public enum MessageType {
    RAW_EEG, SEI, ADHD, ATTENTION, MEDITATION, BRAINWAVE, IMU, EEG, DEVICE_LIST, CONNECTIVITY, DEVICE_INFO,
    BLE_ERROR, MIDI_DRUM_HIT, BLUETOOTH_STATE, MIDI_STATUS
}
