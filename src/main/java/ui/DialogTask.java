/*
 * Holds a progress dialog and a value fixed at construction; each run sets that value as the
 * dialog's progress and changes nothing else.
 */
package ui;

import android.app.ProgressDialog;

/** Posted to the UI thread; kind 2 shows a download percent on the progress dialog. */
public final class DialogTask implements Runnable {
    public final ProgressDialog dialog;
    public final int value;

    public DialogTask(ProgressDialog dialog, int value, int kind) {
        this.dialog = dialog;
        this.value = value;
    }

    @Override
    public void run() {
        dialog.setProgress(value);
    }
}
