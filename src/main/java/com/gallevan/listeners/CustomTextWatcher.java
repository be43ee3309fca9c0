/*
 * Text watcher that shows or hides the first child of one specific layout, depending on whether
 * the watched text is empty.
 */
package com.gallevan.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import com.gallevan.R;

public class CustomTextWatcher implements TextWatcher {

    private View view;

    public CustomTextWatcher(View view) {
        this.view = view;
    }

    public void afterTextChanged(Editable s) {
        // Only the view with id linearOnClean reacts, and the cast to LinearLayout below relies on
        // this check; for any other view nothing happens.
        if (view.getId() == R.id.linearOnClean) {
            // Example: typing one character makes the child VISIBLE; deleting back to length 0
            // makes it GONE, so it takes no layout space.
            if (s.length() > 0) {
                ((LinearLayout)view).getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout)view).getChildAt(0).setVisibility(View.GONE);
            }
        }

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
