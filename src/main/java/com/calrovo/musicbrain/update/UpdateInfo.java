package com.calrovo.musicbrain.update;

/**
 * 接口返回的版本更新信息模型，字段与服务端 JSON 字段一一对应。
 */
class UpdateInfo {

    @a1.b("versionCode")  int    versionCode;
    @a1.b("versionName")  String versionName;
    @a1.b("downloadUrl")  String downloadUrl;
    @a1.b("changeLog")    String changeLog;
    @a1.b("forceUpdate")  int    forceUpdate;

    private UpdateInfo() {}
}
