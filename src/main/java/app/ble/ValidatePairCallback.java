/*
 * Handles the result of validating stored pairing info on a BleDeviceManager. Success saves the
 * device address and starts the EEG streams. Error code 4 erases the saved address, resets
 * reconnect and scan state, and disconnects. Other errors do the same reset and disconnect only
 * when requirePairing is set; otherwise they are only logged. Each failure path that disconnects
 * reports a message through the UI listener when one is set.
 */
package app.ble;

import android.content.Context;
import android.util.Log;

import common.BleError;
import app.ui.ActivityRef;

import device.CrimsonDevice;
import device.ResultCallback;

import util.ErrorLogger;

/**
 * 校验配对信息的结果回调；失败时断开并提示用户重新进入配对模式。
 */
public final class ValidatePairCallback implements ResultCallback {

  private final BleDeviceManager manager;

  /** 校验失败时是否断开并提示进入配对模式。 */
  private final boolean requirePairing;

  public ValidatePairCallback(BleDeviceManager manager, boolean requirePairing) {
    this.manager = manager;
    this.requirePairing = requirePairing;
  }

  @Override
  public void onResult(BleError error) {
    Context context = manager.appContext;
    // Reset on every result, whether success or failure.
    manager.eegStarting = false;
    if (error == null) {
      try {
        UpdateHelper.saveAddress(context, "last_mac",
            BleDeviceManager.getDeviceMac(manager.device), "brain device");
        manager.lastMac = BleDeviceManager.getDeviceMac(manager.device);
      } catch (Throwable ignored) {}
      BleDeviceManager.startEegStreams(manager);
    } else {
      int c = error.code;
      Log.w("BleDeviceManager",
          ErrorLogger.concat(c, "Validate pair info failed: code=", ", ")
              .append(error.message)
              .toString());
      if (c == 4) {
        // 配对信息已失效：清除保存的地址，重置状态并断开。
        if (context != null) {
          try {
            // Removes the saved address from the secure prefs. This is skipped when there is no
            // context, and any failure is ignored.
            UpdateHelper.getSecurePrefs(context).edit().remove("last_mac").apply();
          } catch (Throwable ignored) {}
        }
        try {
          manager.lastMac = null;
          // stopping is raised before disconnect(), and the retry count, scan timeout and
          // reconnect task are cleared along with it.
          manager.stopping = true;
          manager.cancelReconnectTask();
          manager.cancelScanTimeout();
          manager.retryCount = 0;
          manager.lastMacResolved = false;
          CrimsonDevice d = manager.device;
          if (d != null) d.disconnect();
        } catch (Throwable ignored) {}
        ActivityRef ui = manager.uiListener;
        if (ui != null) ui.onError("设备配对信息已失效，请长按电源键3秒重新进入配对模式后再连接。");
        // Returns so the requirePairing branch below does not run a second reset.
        return;
      }
      if (requirePairing) {
        try {
          manager.stopping = true;
          manager.cancelReconnectTask();
          manager.cancelScanTimeout();
          manager.retryCount = 0;
          manager.lastMacResolved = false;
          CrimsonDevice d = manager.device;
          if (d != null) d.disconnect();
        } catch (Throwable ignored) {}
        ActivityRef ui = manager.uiListener;
        if (ui != null) ui.onError("设备未处于配对模式。请长按设备电源键3秒进入配对模式后重新连接。");
      }
    }
  }
}
