/*
 * Collects a promo code, checks that it is not blank, and hands the upper-cased code to
 * PromoCodePresenter, which is built with this activity as its view. The presenter answers through
 * the contract methods: toggleProgressDialog shows or hides the loading dialog, and
 * configPromoCallout turns a response list into a title, a message and an optional credit for
 * showPromoCallout. onCreate builds the progress dialog before the views and the presenter, so the
 * dialog exists before the presenter can toggle it.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.contract.PromoCodeContract;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.presenter.PromoCodePresenter;
import com.gallevan.utils.Constants;

import java.util.ArrayList;

public class PromoCodeActivity extends AppCompatActivity implements View.OnClickListener, PromoCodeContract.View {

    private EditText promoCodeEditText;
    /**
     * Trimmed text of the input; it stays null until trimInputs first runs, so trimInputs must
     * fill it before areEmptyFields reads it.
     */
    private String promoCode;

    private Button setPromoButton;
    private Button skipButton;
    private LinearLayout linearBackButton;
    private Dialog progressDialog;

    private PromoCodePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);

        setUpLoadingDialog();
        initViews();
    }

    /**
     * Builds the loading dialog once from R.layout.my_progress, with no title and a transparent
     * window background; outside touches do not close it, so it stays up until
     * toggleProgressDialog(false).
     */
    private void setUpLoadingDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.my_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        promoCodeEditText = (EditText) findViewById(R.id.promoCodeEditText);
        setPromoButton = (Button) findViewById(R.id.setPromoButton);
        skipButton = (Button) findViewById(R.id.skipButton);
        linearBackButton = (LinearLayout) findViewById(R.id.linearBackButton);

        setClickListeners();
        presenter = new PromoCodePresenter(this);
    }

    private void setClickListeners() {
        setPromoButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        linearBackButton.setOnClickListener(this);
    }

    private void trimInputs(){
        promoCode = promoCodeEditText.getText().toString().trim();
    }

    /**
     * Returns true and marks the field with an error and focus when the trimmed code is empty; an
     * input of three spaces trims to "" and blocks the request.
     */
    private Boolean areEmptyFields() {
        Boolean isEmptyFields = false;
        if (promoCode.isEmpty()) {
            showRequiredField();
            isEmptyFields = true;
        }
        return isEmptyFields;
    }

    private void showRequiredField() {
        promoCodeEditText.setError(getString(R.string.promo_code_required_field));
        promoCodeEditText.requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity against the stored views. For the set button, the input
        // is trimmed and checked first, and a blank code returns before the presenter is called;
        // otherwise the code goes out upper-cased, so "abc1 " is sent as "ABC1".
        if (view == setPromoButton) {
            trimInputs();
            if (areEmptyFields())
                return;
            presenter.setPromoCode(promoCode.toUpperCase());
        }
        if (view == skipButton) {
            finish();
        }
        if (view == linearBackButton) {
            finish();
        }
    }

    @Override
    public void configPromoCallout(ArrayList response) {
        int mTitle;
        int mMessage;
        String promoCredit;

        // The first element holds the status code and must exist; it is compared as a string
        // against the Constants values.
        String code = response.get(0).toString();

        switch (code) {
            case Constants.PROMO_CODE_SUCCESS:
                mTitle = R.string.promo_code_callout_success_title;
                mMessage = R.string.promo_code_callout_success_message;
                // Only the success case reads a second element, the credit, which is later
                // appended to the message; every other branch leaves promoCredit null.
                promoCredit = response.get(1).toString();
                break;

            case Constants.PROMO_CODE_EXPIRED:
                mTitle = R.string.promo_code_callout_code_expired;
                mMessage = R.string.promo_code_callout_fail_message;
                promoCredit = null;
                break;

            case Constants.PROMO_CODE_USED:
                mTitle = R.string.promo_code_callout_used_title;
                mMessage = R.string.promo_code_callout_used_message;
                promoCredit = null;
                break;

            case Constants.PROMO_CODE_INVALID:
                mTitle = R.string.promo_code_callout_code_not_exists;
                mMessage = R.string.promo_code_callout_fail_message;
                promoCredit = null;
                break;

            // Any code not matched above shows the cloud-failure title and message.
            default:
                mTitle = R.string.promo_code_callout_cloud_fail_title;
                mMessage = R.string.promo_code_callout_cloud_fail_message;
                promoCredit = null;
        }
        showPromoCallout(mTitle, mMessage, promoCredit);
    }

    @Override
    public void showPromoCallout(int mTitle, int mMessage, @Nullable String promoCredit) {
        final CustomDialog customDialog = new CustomDialog(this);
        // With a credit, the base message is followed by the credit template, with promoCredit
        // formatted into it; with a null credit only the base message is shown.
        String message = (promoCredit != null) ?
                getString(mMessage) + String.format(getString(R.string.promo_code_callout_success_message_credit), promoCredit) :
                getString(mMessage);

        customDialog.setMessageText(message);
        customDialog.setTitleText(getString(mTitle));
        customDialog.setPositiveButtonText(getString(R.string.promo_code_callout_ok_button));
        customDialog.setNegativeButtonText(getString(R.string.promo_code_callout_cancel_button));
        customDialog.createContent();
        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
        // The negative button gets text but is then hidden, so only OK remains, and OK just
        // dismisses the dialog.
        customDialog.setNegativeButtonVisibility(View.GONE);
        customDialog.show();
    }

    @Override
    public void toggleProgressDialog(boolean canShow) {
        // Both branches check for null, so a call made before setUpLoadingDialog has run does
        // nothing instead of throwing.
        if (canShow) {
            if (progressDialog != null)
                progressDialog.show();
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
