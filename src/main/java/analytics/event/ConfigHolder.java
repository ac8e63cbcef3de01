/*
 * Loads the shared LocalConfig once, when the class is first used. A JSON string stored in
 * preferences under "fs_lc_tl_uapp" is parsed if present, then apply runs; any failure still
 * publishes the config, with json left null.
 */
package analytics.event;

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
            try {
                String stored = Prefs.get(LocalConfig.context).getString("fs_lc_tl_uapp", null);
                if (!TextUtils.isEmpty(stored)) {
                    localConfig.json = new JSONObject(stored);
                }
                localConfig.apply();
            } catch (Exception e) {
            }
        } catch (Throwable ignored) {
        }
        config = localConfig;
    }
}
