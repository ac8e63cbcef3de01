/*
 * Builds the shared EventBuffer with empty fields and its own lock. It then restores the start
 * time and the gkv and ekv counts from the preferences keys "thtstart", "gkvc" and "ekvc", each
 * defaulting to 0. If reading preferences throws, the counts stay zero and store stays null.
 */
package analytics.event;

import android.content.SharedPreferences;

import org.json.JSONArray;

import prefs.Prefs;
import support.StateData;

public abstract class StateHolder {
    public static final EventBuffer state;

    static {
        EventBuffer buffer = new EventBuffer();
        buffer.store = null;
        buffer.currentEvent = null;
        buffer.currentPage = null;
        buffer.currentSession = null;
        buffer.events = new JSONArray();
        buffer.gkvCount = 0;
        buffer.ekvCount = 0;
        buffer.startTime = 0;
        buffer.loaded = false;
        buffer.dirty = false;
        buffer.lock = new Object();
        try {
            SharedPreferences sp = Prefs.get(EventBuffer.context);
            buffer.startTime = sp.getLong("thtstart", 0);
            buffer.gkvCount = sp.getInt("gkvc", 0);
            buffer.ekvCount = sp.getInt("ekvc", 0);
            buffer.store = new StateData();
        } catch (Throwable ignored) {
        }
        state = buffer;
    }
}
