package app.ble;

import app.midi.BleMidiConnector;
import app.midi.DeviceEntry;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import device.CrimsonDevice;

import java.util.Comparator;

/**
 * 排序用比较器，按 kind 区分。
 */
public final class SortComparator implements Comparator {

  /** 当前连接的脑电设备排在最前。 */
  public static final int KIND_BLE_DEVICE_MANAGER = 0;

  /** 选中的 MIDI 设备排在最前，其余按优先级降序。 */
  public static final int KIND_BLE_MIDI_CONNECTOR = 1;

  /** 按钮组中的按钮按选中、按下状态、子视图顺序排序。 */
  public static final int KIND_BUTTON_TOGGLE_GROUP = 2;

  private final int kind;
  private final Object target;

  public SortComparator(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * 按 {@link #kind} 分派到对应的比较规则。
   */
  @SuppressWarnings("unchecked")
  @Override
  public int compare(Object o1, Object o2) {
    // The target and both arguments are cast by kind, so a mismatched pairing throws
    // ClassCastException.
    switch (kind) {
      case KIND_BLE_DEVICE_MANAGER: {
        BleDeviceManager x = (BleDeviceManager) target;
        CrimsonDevice d1 = (CrimsonDevice) o1;
        CrimsonDevice d2 = (CrimsonDevice) o2;
        boolean d1Match = BleDeviceManager.isSameDevice(d1, x.device);
        boolean d2Match = BleDeviceManager.isSameDevice(d2, x.device);
        // Only the current device is pulled forward; all other pairs compare equal, so a stable
        // sort keeps their order.
        return d1Match == d2Match ? 0 : (d1Match ? -1 : 1);
      }
      case KIND_BLE_MIDI_CONNECTOR: {
        BleMidiConnector x = (BleMidiConnector) target;
        DeviceEntry e1 = (DeviceEntry) o1;
        DeviceEntry e2 = (DeviceEntry) o2;
        String id = x.deviceId;
        // A null deviceId selects nothing, leaving signal strength alone to decide.
        boolean selectedFirst = id != null && id.equals(e1.address);
        boolean selectedSecond = id != null && id.equals(e2.address);
        if (selectedFirst == selectedSecond) {
          // Arguments are swapped for descending order, e.g. RSSI -40 and -60 put -40 first.
          return Integer.compare(e2.rssi, e1.rssi);
        }
        return selectedFirst ? -1 : 1;
      }
      case KIND_BUTTON_TOGGLE_GROUP:
      default: {
        MaterialButtonToggleGroup x = (MaterialButtonToggleGroup) target;
        MaterialButton b1 = (MaterialButton) o1;
        MaterialButton b2 = (MaterialButton) o2;
        // false sorts before true, so unchecked buttons come first, then unpressed ones; child
        // index breaks ties.
        int cmp = Boolean.valueOf(b1.isChecked()).compareTo(Boolean.valueOf(b2.isChecked()));
        if (cmp != 0) return cmp;
        cmp = Boolean.valueOf(b1.isPressed()).compareTo(Boolean.valueOf(b2.isPressed()));
        if (cmp != 0) return cmp;
        return Integer.compare(x.indexOfChild(b1), x.indexOfChild(b2));
      }
    }
  }
}
