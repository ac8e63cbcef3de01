/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package resolve;

import android.view.View;

/** Takes the host the resolve lookup answers. */
public class ResolveCallback {
    public static String host;

    public ResolveCallback(View view) {
    }

    public void onResult(String body) {
        host = body.trim();
    }
}
