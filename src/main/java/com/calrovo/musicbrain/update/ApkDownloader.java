/*
 * Downloads the update APK on a background thread and saves it as app-update.apk in the app's
 * external "Download" files directory. While copying, it posts percentage updates for the progress
 * dialog to the UI thread. Whatever happens, it always posts exactly one DownloadFinisher to the
 * UI thread when it ends. apkFile stays null unless the server answered 200 and the copy loop
 * finished without throwing, and that is how the finisher tells success from failure. The dialog
 * belongs to the caller: it is only updated here, never dismissed.
 */
package com.calrovo.musicbrain.update;

import ui.DialogTask;

import android.app.ProgressDialog;
import android.util.Log;

import com.calrovo.musicbrain.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载 APK 并回到主线程收尾。
 */
public final class ApkDownloader implements Runnable {

    public final MainActivity activity;
    public final UpdateInfo info;
    public final ProgressDialog progressDialog;

    public ApkDownloader(MainActivity activity, UpdateInfo info,
                         ProgressDialog progressDialog) {
        this.activity = activity;
        this.info = info;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        // 下载 APK
        String downloadUrl = info.downloadUrl;
        HttpURLConnection connection = null;
        // Stays null on every failure path and is read by DownloadFinisher; it is set only after
        // both streams have closed without error.
        File apkFile = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            // Any status other than 200 skips the download entirely, leaves apkFile null and ends
            // in the manual-download dialog.
            if (connection.getResponseCode() == 200) {
                // The value is -1 when the server sends no length; then the loop below posts no
                // progress and the bar stays where it was.
                int contentLength = connection.getContentLength();
                // The fixed name means each download overwrites the last one; UpdateCheckTask
                // checks this same path to reuse a finished download.
                File file = new File(activity.getExternalFilesDir("Download"), "app-update.apk");
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long downloaded = 0L;
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        downloaded += read;
                        if (contentLength > 0) {
                            /* 按已下载字节数换算百分比，回主线程刷新进度。 */
                            int progressPercent = (int) (100L * downloaded / contentLength);
                            // One task is posted per buffer read, so a fast download queues many
                            // small progress updates on the UI thread.
                            activity.runOnUiThread(new DialogTask(progressDialog, progressPercent, 2));
                        }
                    }
                    outputStream.flush();
                }
                apkFile = file;
            }
        } catch (Throwable e) {
            Log.e("UpdateChecker", "下载 APK 失败", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the finally block, so the connection is already closed before the UI reacts.
        activity.runOnUiThread(new DownloadFinisher(progressDialog, apkFile, activity, info));
    }
}
