/*
 * CompatActivity.onCreate calls onContextAvailable for each registered listener. Each call removes
 * the state stored under the "androidx:appcompat" key from the activity's registry.
 */
package compatui;

import android.content.Context;

import com.calrovo.musicbrain.MainActivity;

/** Runs when the activity's context is available: takes the activity's own restored state out of the registry. */
public final class ContextListener {
    public final MainActivity activity;

    public ContextListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
        activity.registry.consumeRestoredStateForKey("androidx:appcompat");
    }
}
