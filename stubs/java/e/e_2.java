package e;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

/** Stands for AppCompat's AlertDialog (obfuscated e.e_2): a platform AlertDialog showing the view its controller k holds. */
public class e_2 extends AlertDialog {
    public final d_2 k = new d_2();

    public e_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ignores h, so AppCompat's view spacing never applies.
        setView(k.g);
        super.onCreate(savedInstanceState);
    }
}
