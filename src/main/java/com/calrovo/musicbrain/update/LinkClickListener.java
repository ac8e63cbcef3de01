/*
 * Handles the copy and open-in-browser buttons for a download link, choosing the action by the
 * mode fixed at construction. Mode 0 copies the link; every other mode opens it, not only mode 1.
 */
package com.calrovo.musicbrain.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 浏览器/复制按钮的点击监听器。
 * <p>mode=0：复制到剪贴板；mode=1：打开浏览器。</p>
 */
public final class LinkClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Activity activity;
    public final String link;

    public LinkClickListener(Activity activity, String link, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                /* 拿系统剪贴板服务并写入下载链接。 */
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                // "APK下载" is only the clip's label; the clip's text is the link itself.
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("APK下载", link));
                /* 提示「链接已复制」。 */
                Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                /* 封装并尝试启动浏览器到下载链接。 */
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link));
                    activity.startActivity(browserIntent);
                } catch (Throwable ignored) {
                }
                break;
            }
        }
    }
}
