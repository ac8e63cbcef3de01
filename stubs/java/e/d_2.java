package e;

import android.view.View;

/** Stands for AppCompat's AlertController (obfuscated e.d_2): g = the custom view, h = view spacing specified. */
public final class d_2 {
    public View g;
    public boolean h;
}
