/*
 * Runs timed jobs against BleDeviceManager state, chosen by kind. It can turn on auto-reconnect
 * after ending any scan, force a still-running scan to stop, or check after connection that the
 * EEG streams became active and reconnect if they did not.
 */
package app.ble;

import android.util.Log;

import device.SdkCore;

/**
 * {@link BleDeviceManager} 投递的任务，按 kind 区分。
 */
public final class DeviceTask implements Runnable {
  /** 扫描中则停止扫描，并开启自动重连。 */
  public static final int KIND_ENABLE_AUTO_RECONNECT = 0;

  /** 扫描安全超时：强制停止仍在进行的扫描。 */
  public static final int KIND_SCAN_SAFETY = 1;

  /** 连接后检查脑电数据流是否就绪，未就绪则重连。 */
  public static final int KIND_STREAMS_HEALTHCHECK = 2;

  private final BleDeviceManager manager;
  private final int kind;

  public DeviceTask(BleDeviceManager manager, int kind) {
    this.manager = manager;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case KIND_ENABLE_AUTO_RECONNECT:
        // If stopScan throws, the error is swallowed and autoReconnect is left unchanged.
        try {
          if (manager.scanning.get()) {
            manager.stopScan();
          }
          manager.autoReconnect = true;
        } catch (Throwable ignored) {}
        break;
      case KIND_SCAN_SAFETY:
        if (manager.scanning.get()) {
          Log.w("BleDeviceManager", "Scan safety timeout reached, forcing stop");
          // Calls SdkCore directly and then clears the flag itself.
          SdkCore.stopScan();
          manager.scanning.set(false);
        }
        break;
      case KIND_STREAMS_HEALTHCHECK:
      default:
        // Cleared on every run, whether or not a reconnect follows.
        manager.reconnectTask = null;
        if (!manager.stopping
            && manager.connectionState == 1
            && !manager.streamsActive) {
          manager.reconnectAfterError("设备已连接但脑电数据流未就绪");
        }
        break;
    }
  }
}
