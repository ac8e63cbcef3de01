package m0;

import android.view.View;

/** Offset helper of a laid-out view: a = its layout top, b = its layout left, c = the view. */
public class b {
    public int a;
    public int b;
    public final Object c;

    public b(View view) {
        this.c = view;
    }
}
