/*
 * Accepts a view at construction and keeps no field from it.
 */
package ui;

import android.view.View;

/** Soft keyboard controller of a view from API 30 on. */
public final class ViewControllerApi30 {
    public ViewControllerApi30(View view) {
    }
}
