/*
 * Runs off the UI thread to ask the update server whether a newer build exists, then posts the
 * resulting prompt back to the UI thread. It builds the query URL, fetches JSON through
 * UpdateHelper, parses it into UpdateInfo with Gson and compares versionCode with the installed
 * one. It records the force flag in UpdateHelper.forceUpdate. It prefers an already downloaded APK
 * that is new enough over starting a new download. Every failure ends silently, through an early
 * return or the outer catch, so no dialog appears.
 */
package com.calrovo.musicbrain.update;

import com.google.gson.Gson;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import app.ble.UpdateHelper;

import com.calrovo.musicbrain.MainActivity;

import java.io.File;

/**
 * 在线程中访问版本接口，把结果回到主线程弹窗。
 */
public final class UpdateCheckTask implements Runnable {

    public final MainActivity activity;

    public UpdateCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        /* 兜底 catch Throwable，把解析/弹窗异常吞掉不影响主流程。 */
        try {
            /* 构造带 productCode/platform/tier 查询参数的更新接口 URL。 */
            String url = Uri.parse("https://update-server.example/mapi/oa/public/app/update").buildUpon()
                    .appendQueryParameter("productCode", "musicbrain")
                    .appendQueryParameter("platform", "ANDROID_PHONE")
                    .appendQueryParameter("tier", "basic")
                    .build()
                    .toString();

            /* 请求该 URL 拿到更新 JSON 字符串。 */
            String json = UpdateHelper.fetchJson(url);
            /* 返回值为空或不是 JSON 对象直接放弃。 */
            if (json == null || !json.startsWith("{")) return;

            /* 用 Gson 把 JSON 反序列化成 UpdateInfo 模型。 */
            UpdateInfo info = new Gson().fromJson(json, UpdateInfo.class);
            int currentVersion = UpdateHelper.getVersionCode(activity);

            /* 服务端 versionCode 不高于本地则无需更新，直接返回。 */
            if (info.versionCode <= currentVersion) return;

            /* 记住 forceUpdate 标志。 */
            UpdateHelper.forceUpdate = (info.forceUpdate == 1);

            // 检查本地是否已有下载好的 APK，若版本足够高则直接提示安装
            /* 定位本地预期 APK 文件位置。 */
            File existingFile = new File(
                    activity.getExternalFilesDir("Download"),
                    "app-update.apk");
            /* 存在旧 APK 时分支一：尝试复用旧 APK 走安装。 */
            if (existingFile.exists()) {
                try {
                    /* 用 PackageManager 解析 APK 自身 versionCode。 */
                    PackageManager pm = activity.getPackageManager();
                    // Returns null when the file is not a parsable APK, for example a partly
                    // written one; that falls through to the normal prompt.
                    PackageInfo pkgInfo = pm.getPackageArchiveInfo(existingFile.getAbsolutePath(), 0);
                    /* 本地 APK versionCode 不低于目标则直接复用安装。 */
                    if (pkgInfo != null && pkgInfo.versionCode >= info.versionCode) {
                        try {
                            // Mode 1 makes UpdatePrompt treat the payload as a File and show the
                            // install dialog.
                            activity.runOnUiThread(new UpdatePrompt(activity, existingFile, 1));
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                } catch (Exception ignored) {
                    /* 解析失败忽略走新版流程。 */
                }
            }

            // 没有可复用的本地 APK，弹出正常更新提示
            activity.runOnUiThread(new UpdatePrompt(activity, info, 2));
        } catch (Throwable t) {
            /* 异常吞掉记 warn 日志返回。 */
            Log.w("UpdateChecker", "版本检查失败（静默忽略）", t);
        }
    }
}
