/*
 * Gson model for the update response: each SerializedName matches its field name, and Gson creates
 * instances through the private no-argument constructor. Fields missing from the JSON stay 0 or
 * null, so an absent forceUpdate means not forced.
 */
package com.calrovo.musicbrain.update;

import com.google.gson.annotations.SerializedName;

/**
 * 接口返回的版本更新信息模型，字段与服务端 JSON 字段一一对应。
 */
class UpdateInfo {

    @SerializedName("versionCode")  int    versionCode;
    @SerializedName("versionName")  String versionName;
    @SerializedName("downloadUrl")  String downloadUrl;
    @SerializedName("changeLog")    String changeLog;
    @SerializedName("forceUpdate")  int    forceUpdate;

    private UpdateInfo() {}
}
