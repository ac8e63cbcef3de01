/*
 * Runs on the UI thread once ApkDownloader ends. It always dismisses the progress dialog first.
 * Then it either shows the manual-download dialog with the original URL, when no file was
 * produced, or starts installing the downloaded file, passing the URL along as well.
 */
package com.calrovo.musicbrain.update;

import android.app.ProgressDialog;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;

import java.io.File;

/**
 * 在主线程关闭进度框并分发安装/失败 UI。
 */
public final class DownloadFinisher implements Runnable {

    public final ProgressDialog progressDialog;
    public final File apkFile;
    public final MainActivity activity;
    public final UpdateInfo info;

    public DownloadFinisher(ProgressDialog progressDialog, File apkFile,
                            MainActivity activity, UpdateInfo info) {
        this.progressDialog = progressDialog;
        this.apkFile = apkFile;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void run() {
        // Dismissed before either branch, so the progress dialog never stays on screen whatever
        // the outcome.
        progressDialog.dismiss();
        /* apkFile 为空说明下载失败，走手动下载引导。 */
        if (apkFile == null) {
            UpdateHelper.showManualDownloadDialog(activity, info.downloadUrl,
                    "下载失败");
            return;
        }

        /* 有文件就进入安装流程。 */
        UpdateHelper.installApk(activity, apkFile, info.downloadUrl);
    }
}
