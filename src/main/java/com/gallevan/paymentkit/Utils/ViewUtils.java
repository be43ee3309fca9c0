/*
 * Static helpers for the card screens: they hide the soft keyboard from whatever view holds focus,
 * read the display width in pixels, and change a view's left margin or width.
 */
package com.gallevan.paymentkit.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard and size helpers for the card entry screens.
 */
public class ViewUtils {

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            // The focused view's window token tells the input method which window's keyboard to
            // close.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The view's parent must give it margin layout params.
     */
    public static void setMarginLeft(View view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = margin;
        // Writing the params back is what makes the view lay out again; changing the field alone
        // would not show until some other layout pass.
        view.setLayoutParams(params);
    }

    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }
}
