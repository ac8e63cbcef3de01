/*
 * Handles the results of two connection steps on a shared BleDeviceManager, chosen by kind. A
 * successful pairing records the device address and starts the EEG streams. The stream-start
 * result either marks the streams active and starts the WebSocket hub, or rolls that state back,
 * broadcasts the failure and asks the manager to reconnect.
 */
package app.ble;

import android.util.Log;

import common.BleError;
import app.ui.ActivityRef;
import app.websocket.EegWebSocketHub;

import device.ResultCallback;

/**
 * 连接流程中配对与启动脑电数据流的结果回调，按 kind 区分。
 */
public final class ConnectResultCallback implements ResultCallback {

  /** 配对结果：成功则保存地址并启动脑电数据流。 */
  public static final int KIND_PAIR_ON_RESULT = 0;

  /** 启动脑电数据流的结果。 */
  public static final int KIND_START_STREAMS_ON_RESULT = 1;

  private final BleDeviceManager manager;
  private final int kind;

  public ConnectResultCallback(BleDeviceManager manager, int kind) {
    this.manager = manager;
    this.kind = kind;
  }

  @Override
  public void onResult(BleError error) {
    switch (kind) {
      case KIND_PAIR_ON_RESULT: {
        // Cleared before branching, so it is reset on both success and failure.
        manager.eegStarting = false;
        if (error == null) {
          try {
            UpdateHelper.saveAddress(manager.appContext, "last_mac",
                BleDeviceManager.getDeviceMac(manager.device), "brain device");
            manager.lastMac = BleDeviceManager.getDeviceMac(manager.device);
          } catch (Throwable ignored) {}
          // Runs even if saving the address threw, since that error is swallowed above.
          BleDeviceManager.startEegStreams(manager);
        } else {
          Log.w(
              "BleDeviceManager", "Pair failed: " + error.message);
        }
        break;
      }
      case KIND_START_STREAMS_ON_RESULT:
      default: {
        if (error != null) {
          String msg = error.message;
          Log.e("BleDeviceManager",
              "Start EEG stream failed: code=" + error.code + ", msg=" + msg);
          // State is rolled back and broadcast before reconnectAfterError, so listeners see
          // inactive streams before the reconnect begins.
          manager.streamsActive = false;
          ActivityRef ui = manager.uiListener;
          if (ui != null) ui.onStreamsActiveChanged(false);
          manager.broadcastError("脑电数据流启动失败: " + msg);
          manager.broadcastConnectivity();
          manager.broadcastDeviceInfo();
          manager.reconnectAfterError("脑电数据流启动失败: " + msg);
        } else {
          // 仅在仍处于已连接状态时继续。
          if (manager.connectionState != 1) return;
          // Drops any pending reconnect task now that the streams have started.
          manager.cancelReconnectTask();
          manager.streamsActive = true;
          ActivityRef ui = manager.uiListener;
          if (ui != null) ui.onStreamsActiveChanged(true);
          manager.broadcastConnectivity();
          manager.broadcastDeviceInfo();
          // A WebSocket failure is only logged, and the streams stay marked active.
          try {
            EegWebSocketHub.getInstance(manager.appContext).start();
          } catch (Throwable t) {
            Log.e("BleDeviceManager",
                "Start EEG WebSocket failed: " + t.getMessage());
          }
        }
        break;
      }
    }
  }
}
