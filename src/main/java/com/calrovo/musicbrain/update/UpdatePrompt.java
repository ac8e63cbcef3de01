/*
 * Runs on the UI thread to show one of the update dialogs, chosen by the mode fixed at
 * construction. Modes 0 and 1 treat the payload as a downloaded APK File and show the install
 * dialog. Any other mode treats it as UpdateInfo and builds the "new version" dialog from
 * versionName and changeLog. That dialog's positive button starts a download through
 * DownloadClickListener in mode 0. The payload must match the mode, or the cast throws.
 */
package com.calrovo.musicbrain.update;

import android.app.AlertDialog;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;

import java.io.File;

/**
 * 在主线程执行版本更新提示。
 */
public final class UpdatePrompt implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public UpdatePrompt(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                /* 把 payload 还原为 File，交给安装引导弹窗。 */
                File file = (File) payload;
                /* 弹出安装引导。 */
                UpdateHelper.showInstallDialog(activity, file);
                break;
            }
            case 1: {
                File file = (File) payload;
                UpdateHelper.showInstallDialog(activity, file);
                break;
            }
            default: {
                final UpdateInfo info = (UpdateInfo) payload;
                StringBuilder message = new StringBuilder("发现新版本 v");
                message.append(info.versionName).append("\n\n");
                String changeLog = info.changeLog;
                // A null changelog adds nothing instead of the text "null"; e.g. versionName 2.1
                // gives "发现新版本 v2.1", a blank line, then the log.
                message.append(changeLog == null ? "" : changeLog);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle("版本更新")
                        .setMessage(message.toString())
                        .setPositiveButton("立即更新", new DownloadClickListener(activity, info, 0));

                // Only the exact value 1 hides the cancel button; 0 or any other value leaves the
                // dialog dismissible.
                if (info.forceUpdate == 1) {
                    // 强制更新：不允许取消
                    dialogBuilder.setCancelable(false);
                } else {
                    // 允许用户暂不更新
                    dialogBuilder.setNegativeButton("暂不更新", null);
                    dialogBuilder.setCancelable(true);
                }

                dialogBuilder.show();
                break;
            }
        }
    }
}
