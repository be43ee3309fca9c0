/*
 * Wraps one Dialog built at construction; showDialog and hideDialog check isShowing first, so
 * repeated calls do nothing.
 */
package com.gallevan.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.gallevan.R;

/**
 * The transparent, non-cancelable spinner dialog (layout my_progress) shown while a request runs.
 */
public class CustomProgressDialog {

    private Dialog dialog;

    public CustomProgressDialog(Context context) {
        // The context must be an Activity for show to attach a window.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.my_progress);
        // Neither back nor a touch outside dismisses it; only hideDialog does.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        // Calls made while it is already showing do nothing, so overlapping requests share one
        // spinner.
        if (!dialog.isShowing()) dialog.show();
    }

    /**
     * Safe to call when the dialog is not showing; error paths call it more than once.
     */
    public void hideDialog() {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
