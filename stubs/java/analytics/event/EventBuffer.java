/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

import android.content.Context;

import org.json.JSONArray;

import support.StateData;

/** Buffered custom events; the one instance is StateHolder.state. */
public class EventBuffer {
    public static Context context;
    public StateData store;
    public Object currentEvent;
    public Object currentPage;
    public Object currentSession;
    public JSONArray events;
    public int gkvCount;
    public int ekvCount;
    public long startTime;
    public boolean loaded;
    public boolean dirty;
    public Object lock;

    public static EventBuffer getInstance(Context context) {
        return StateHolder.state;
    }

    public void save() {
        dirty = false;
    }
}
