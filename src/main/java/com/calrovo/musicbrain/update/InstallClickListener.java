/*
 * Button handler for install-permission dialogs, with its mode fixed at construction. Mode 0 opens
 * the system screen that lets this package install unknown apps, then at once shows the permission
 * dialog again so the user can retry. Any other mode installs the APK directly. The browserUrl
 * given to the constructor is kept in text and passed on as the fallback download link.
 */
package com.calrovo.musicbrain.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;

import java.io.File;

/**
 * 安装/授权按钮的点击监听器。
 */
public final class InstallClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final File apkFile;
    public final String text;

    public InstallClickListener(MainActivity activity, File apkFile,
                                String browserUrl, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.apkFile = apkFile;
        this.text = browserUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                /* 尝试拉起系统「允许安装未知来源应用」设置页。 */
                try {
                    Intent settingsIntent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    // startActivity returns at once, so the dialog on the next line is shown
                    // without waiting for the user to come back from settings.
                    activity.startActivity(settingsIntent);
                    /* 随后引导用户再次安装。 */
                    UpdateHelper.showInstallPermissionDialog(activity, apkFile, text);
                } catch (Throwable ignored) {
                    /* 设置页打不开就降级手动下载弹窗。 */
                    UpdateHelper.showManualDownloadDialog(activity, text, "无法打开设置");
                }
                break;
            }
            default: {
                /* 直接用 APK 进入安装流程。 */
                UpdateHelper.installApk(activity, apkFile, text);
                break;
            }
        }
    }
}
