/*
 * Keeps a Context and shows each message with it as a long Toast.
 */
package com.gallevan.helpers;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a long toast. Called from the UI thread.
 */
public class ToastMessages {

    private Context context;

    public ToastMessages(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
