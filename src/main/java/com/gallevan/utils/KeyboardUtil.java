/*
 * Shows or hides the soft keyboard for an activity and sets the window's input mode to match.
 */
package com.gallevan.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
    public static final String HIDE_KEYBOARD = "HIDE_KEYBOARD";
    public static final String SHOW_KEYBOARD = "SHOW_KEYBOARD";

    public static void toggleKeyboard(Activity activity, String action) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // There is nothing to do when the input service is unavailable.
        if (imm == null) return;
        // Any action other than the two constants leaves the keyboard and window unchanged.
        if (action.contentEquals(SHOW_KEYBOARD)) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if (action.contentEquals(HIDE_KEYBOARD)) {
            // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
