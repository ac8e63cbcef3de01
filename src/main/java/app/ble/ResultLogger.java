/*
 * Logs failed results from EEG stream stop and AFE configuration calls as warnings under the
 * BleDeviceManager tag, with the kind choosing the message. A null error means success and logs
 * nothing.
 */
package app.ble;

import android.util.Log;

import common.BleError;

import device.ResultCallback;

/**
 * 把 ResultCallback 的失败结果记录到日志，按 kind 区分。
 */
public final class ResultLogger implements ResultCallback {

  /** 断开前停止脑电数据流失败。 */
  public static final int KIND_DISCONNECT_WARN = 0;

  /** 配置 AFE 失败，回退到默认配置。 */
  public static final int KIND_CONFIG_AFE_WARN = 1;

  /** 恢复前停止脑电数据流失败。 */
  public static final int KIND_RECOVERY_WARN = 2;

  private final int kind;

  public ResultLogger(int kind) {
    this.kind = kind;
  }

  @Override
  public void onResult(BleError error) {
    switch (kind) {
      case KIND_DISCONNECT_WARN:
        if (error != null) {
          Log.w("BleDeviceManager", "stopEEGStream before disconnect failed: " + error.message);
        }
        break;
      case KIND_CONFIG_AFE_WARN:
        if (error != null) {
          // Only logs; any fallback to a default configuration does not happen here.
          Log.w("BleDeviceManager", "configAFE failed: " + error.message + ", fallback to default");
        }
        break;
      case KIND_RECOVERY_WARN:
      // Unknown kinds are logged as the recovery case.
      default:
        if (error != null) {
          Log.w("BleDeviceManager", "stopEEGStream before recovery failed: " + error.message);
        }
        break;
    }
  }
}
