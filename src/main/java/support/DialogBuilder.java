package support;

import android.app.Activity;
import android.app.AlertDialog;

import dialog.DialogParams;

/** Alert dialog builder: params holds the texts, create() builds the dialog from them. */
public final class DialogBuilder {
    public final Activity activity;
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(activity).setMessage(params.message).setPositiveButton(params.positiveText, null).create();
    }
}
