/*
 * Reads and clicks views of the latest dialog Robolectric saw shown, by view id. text tolerates a
 * missing dialog or view, while click does not.
 */
package com.gallevan.testutil;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** The app's own dialogs (helpers.CustomDialog, fragments.CustomDialog), read and clicked by view id. */
public final class Dialogs {

    private Dialogs() {
    }

    /** The text of a view of the latest dialog shown, or "" when it has no such view (a spinner). */
    public static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A view that is not a TextView throws ClassCastException here.
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    public static void click(int id) {
        // This throws NullPointerException when no dialog has been shown or the dialog has no such
        // view.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
