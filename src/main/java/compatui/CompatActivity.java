/*
 * Extends the platform Activity with a state registry and two lists that are filled before or
 * during creation. Context listeners run at the start of onCreate, before the platform's own
 * onCreate, and back callbacks are consulted newest first in onBackPressed. getCompatActionBar
 * wraps the platform action bar lazily, and getBackDispatcher and getStateController both return
 * this activity.
 */
package compatui;

import android.app.Activity;
import android.os.Bundle;

import com.calrovo.musicbrain.WebBackCallback;

import java.util.ArrayList;

import state.StateRegistry;

/** The app's base activity over the platform Activity: saved-state registry, context listeners, action bar, back callbacks. */
public class CompatActivity extends Activity {
    public final CompatActivity stateController = this;
    public final StateRegistry registry = new StateRegistry();
    public final ArrayList<ContextListener> contextListeners = new ArrayList<>();
    public final ArrayList<WebBackCallback> backCallbacks = new ArrayList<>();
    public CompatActionBar actionBar;

    /**
     * Listeners added after onCreate has run are never invoked by this class.
     */
    public final void addContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The registry counts as restored before the context listeners read it.
        registry.hasTintMode = true;
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    public final CompatActionBar getCompatActionBar() {
        // Returns null while the platform has no action bar; once one exists, a single wrapper is
        // created and then reused.
        if (actionBar == null && getActionBar() != null) {
            actionBar = new CompatActionBar(getActionBar());
        }
        return actionBar;
    }

    public final CompatActivity getBackDispatcher() {
        return this;
    }

    /**
     * Callbacks are kept in insertion order and are never removed here; onBackPressed walks the
     * list backwards.
     */
    public final void addCallback(CompatActivity owner, WebBackCallback callback) {
        backCallbacks.add(callback);
    }

    @Override
    public void onBackPressed() {
        // The newest enabled callback takes the back press; without one the platform default runs.
        for (int i = backCallbacks.size() - 1; i >= 0; i--) {
            if (backCallbacks.get(i).enabled) {
                backCallbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }

    public final Object getStateController() {
        return stateController;
    }
}
