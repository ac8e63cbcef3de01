package analytics.event;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import prefs.Prefs;
import settings.LocalConfig;

public abstract class ConfigHolder {
    public static final LocalConfig config;

    static {
        LocalConfig localConfig = new LocalConfig();
        localConfig.json = null;
        try {
            Context context = LocalConfig.context;
            try {
                String str = Prefs.get(context).getString("fs_lc_tl_uapp", null);
                if (!TextUtils.isEmpty(str)) {
                    localConfig.json = new JSONObject(str);
                }
                localConfig.apply();
            } catch (Exception e) {
            }
        } catch (Throwable th) {
        }
        config = localConfig;
    }
}
