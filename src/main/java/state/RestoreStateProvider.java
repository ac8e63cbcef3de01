/*
 * Saved-state provider with two modes, chosen by the constructor used. The StateRegistry
 * constructor (mode 0) keeps an insertion-ordered set of class names and registers itself under
 * the "androidx.savedstate.Restarter" key. The MainActivity constructor (mode 1) wraps the
 * activity, and saveState returns an empty Bundle for it.
 */
package state;

import android.os.Bundle;

import com.calrovo.musicbrain.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class RestoreStateProvider implements StateProvider {
    public final int mode;
    public final Object target;

    public RestoreStateProvider(StateRegistry registry) {
        mode = 0;
        this.target = new LinkedHashSet();
        // registerSavedStateProvider throws IllegalArgumentException if this key is already
        // registered, so a registry can take only one such provider.
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    public RestoreStateProvider(MainActivity mainActivity) {
        this.mode = 1;
        this.target = mainActivity;
    }

    @Override
    public Bundle saveState() {
        switch (this.mode) {
            case 0: {
                Bundle bundle = new Bundle();
                /* 待恢复的类名集合，按加入顺序保存。 */
                bundle.putStringArrayList("classes_to_restore", new ArrayList((LinkedHashSet) this.target));
                return bundle;
            }
            default: {
                Bundle bundle = new Bundle();
                ((MainActivity) this.target).getStateController().getClass();
                return bundle;
            }
        }
    }
}
