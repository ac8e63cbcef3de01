package compatui;

import android.app.ActionBar;

/** Wraps the platform action bar; hiddenByApp keeps it hidden once the app hid it. */
public final class CompatActionBar {
    public final ActionBar bar;
    public boolean hiddenByApp;

    public CompatActionBar(ActionBar bar) {
        this.bar = bar;
    }

    public void updateVisibility(boolean fromSystem) {
        if (hiddenByApp) {
            bar.hide();
        } else {
            bar.show();
        }
    }
}
