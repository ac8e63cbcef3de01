package support;

import android.app.Activity;
import android.app.AlertDialog;

import dialog.DialogParams;

/** Alert dialog builder: params holds the texts, create() builds the dialog from them. */
public final class DialogBuilder {
    public final Activity activity;
    public final Object params = new DialogParams();

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog create() {
        DialogParams p = (DialogParams) params;
        return new AlertDialog.Builder(activity).setMessage(p.message).setPositiveButton(p.positiveText, null).create();
    }
}
