/*
 * Hosts a PKFragment in the fragment_holder container and gives it shared helpers. One helper
 * shows a non-cancelable CustomDialogFragment and another dismisses it. A third shows or hides the
 * soft keyboard for a given field. The dialog field always points at the most recent dialog,
 * whether it was created by setUpDialog or restored with the activity.
 */
package com.gallevan.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gallevan.R;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.fragments.PKFragment;
import com.gallevan.utils.KeyboardUtil;

public class PKActivity extends FragmentActivity  {

    private CustomDialogFragment dialog;
    PKFragment pkFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, which is the order the platform
        // requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_credit_card_framelayout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Added under the tag "CardFragment" so it can be found again through the fragment
        // manager: a recreated activity keeps the one restored with it.
        pkFragment = (PKFragment) fragmentManager.findFragmentByTag("CardFragment");
        if (pkFragment == null) {
            pkFragment = new PKFragment();
            fragmentTransaction.add(R.id.fragment_holder, pkFragment, "CardFragment");
            fragmentTransaction.commit();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A dialog restored with a recreated activity is the one closeDialog() dismisses.
        if (fragment instanceof CustomDialogFragment) dialog = (CustomDialogFragment) fragment;
    }

    /**
     * Creates the dialog with an empty middle string, makes it closable only through its button,
     * and keeps it in the field so closeDialog can dismiss it.
     */
    public void setUpDialog(String tag,int title, int description, int okButton) {
        dialog = CustomDialogFragment.newInstance(title,description,"",okButton);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), tag);
    }

    public void closeDialog(View view){
        dialog.dismiss();
    }

    /**
     * status is compared with the KeyboardUtil constants, and any other value does nothing.
     */
    public void toggleKeyboard(String status, @NonNull EditText inputField){

        InputMethodManager inputMethodManager = (InputMethodManager)inputField.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;


        if(status.contentEquals(KeyboardUtil.SHOW_KEYBOARD)){
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            // Along with showing the keyboard, the window switches to resize mode so the layout
            // shrinks above the keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        }else if(status.contentEquals(KeyboardUtil.HIDE_KEYBOARD)){
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // When hiding, the window's soft-input state is set to hidden as well.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

    }



}
