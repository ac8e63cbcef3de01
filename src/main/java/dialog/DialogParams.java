/*
 * A mutable holder for a dialog's message and positive-button text; both start as null.
 */
package dialog;

/** Texts of an alert dialog. */
public final class DialogParams {
    public CharSequence message;
    public CharSequence positiveText;
}
