/*
 * Lets an object supply the Android View that shows it on screen.
 */
package app.scan;

import android.view.View;

public interface Viewable {
    View getView();
}
