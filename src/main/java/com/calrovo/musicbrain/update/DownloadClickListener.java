/*
 * Handles the "update now" button in two modes fixed at construction. In mode 0 the payload is an
 * UpdateInfo: it shows a non-cancelable progress dialog and starts ApkDownloader on its own
 * thread. In any other mode the payload is an already downloaded APK File, which is handed
 * straight to installation. The payload type must match the mode, or the cast in onClick throws
 * ClassCastException.
 */
package com.calrovo.musicbrain.update;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "立即更新"按钮的点击监听器，负责展示进度并启动后台下载。
 */
public final class DownloadClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public DownloadClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                /* 把 payload 还原为 UpdateInfo，用于拿下载地址。 */
                final UpdateInfo info = (UpdateInfo) payload;

                // 显示下载进度对话框
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("正在下载更新");
                progressDialog.setMessage("请稍候...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                // Non-cancelable so the user cannot close it while ApkDownloader still posts
                // progress; only DownloadFinisher dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                /* 后台单线程池启动耗时下载，避免阻塞点击事件；下载完即关闭线程池。 */
                ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
                downloadExecutor.execute(new ApkDownloader(activity, info, progressDialog));
                // shutdown does not cancel the submitted download; it lets that task run to the
                // end and then lets the thread exit.
                downloadExecutor.shutdown();
                break;
            }
            default: {
                File apkFile = (File) payload;
                /* 直接用本地 APK 进入安装流程。 */
                UpdateHelper.installApk(activity, apkFile, "");
                break;
            }
        }
    }
}
