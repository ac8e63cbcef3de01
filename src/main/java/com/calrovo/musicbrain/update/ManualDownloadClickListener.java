/*
 * Whatever button is pressed and whatever the mode, the click opens UpdateHelper's manual-download
 * dialog with the stored activity and message and a null last argument.
 */
package com.calrovo.musicbrain.update;

import android.content.DialogInterface;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;

/**
 * 弹出手动下载引导的点击监听器。
 */
public final class ManualDownloadClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final String message;

    /**
     * The argument order differs from the field order: mode is passed last here.
     */
    public ManualDownloadClickListener(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                UpdateHelper.showManualDownloadDialog(activity, message, null);
                break;
            }
            default: {
                /* 弹出手动下载引导。 */
                UpdateHelper.showManualDownloadDialog(activity, message, null);
                break;
            }
        }
    }
}
