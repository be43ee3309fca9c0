/*
 * Hosts PKPendingBalanceFragment in a title-less frame layout; all the work happens in the
 * fragment.
 */
package com.gallevan.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.gallevan.R;
import com.gallevan.fragments.PKPendingBalanceFragment;

/**
 * Hosts PKPendingBalanceFragment for entering the card that pays a pending balance. The fragment
 * shows its own dialogs and handles its own keyboard.
 */
public class PKPendingBalanceActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_credit_card_framelayout);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tag lets the fragment be found later with findFragmentByTag.
        fragmentTransaction.add(R.id.fragment_holder, new PKPendingBalanceFragment(), "CardFragment");
        fragmentTransaction.commit();
    }
}
