/*
 * Holds the platform ActionBar; updateVisibility hides the bar on every call, whatever fromSystem
 * or hiddenByApp hold.
 */
package compatui;

import android.app.ActionBar;

/** Wraps the platform action bar; hiddenByApp marks it as hidden by the app. */
public final class CompatActionBar {
    public final ActionBar bar;
    public boolean hiddenByApp;

    public CompatActionBar(ActionBar bar) {
        this.bar = bar;
    }

    public void updateVisibility(boolean fromSystem) {
        bar.hide();
    }
}
