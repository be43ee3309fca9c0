/*
 * Runs the phone verification screen: the user enters or edits a phone number, then types the code
 * sent to it, and the screen returns the number to its caller. onCreate builds a
 * VerifyPhoneNumberPresenter from the "userId" and "phoneNumber" extras. The presenter drives this
 * activity through the contract methods: building views, switching between the number and code
 * panels, showing progress and messages, and closing. Clicks are passed back to the presenter. The
 * activity never calls createViews itself, yet every show, hide and keyboard method uses the views
 * it looks up, so it must run before them.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.contract.VerifyPhoneNumberContract;
import com.gallevan.helpers.CustomDialog;
import com.gallevan.presenter.VerifyPhoneNumberPresenter;

public class VerifyPhoneNumberActivity extends Activity implements  VerifyPhoneNumberContract.View, View.OnClickListener {

    /**
     * Action string for closeActivity(String) that finishes with RESULT_OK and no result data.
     */
    private static String CLOSE_ACTIVITY = "closeActivity";
    Button editPhoneButton;
    EditText editTextPhone;
    EditText editTextCode;
    VerifyPhoneNumberPresenter verifyPhoneNumberPresenter;
    Button verifyCodeButton;
    Button verifyNumberButton;
    LinearLayout lineaEditTextNumber;
    LinearLayout lineaInfoVerifyCode;
    LinearLayout linearButtonVerifyCode;
    LinearLayout linearButtonToCorrect;
    LinearLayout linearBackButton;
    LinearLayout linearButtonVerifyNumber;
    /**
     * Both managers come from the same system service; the two fields only choose which one
     * toggleKeyboard receives.
     */
    private InputMethodManager phoneInputMethodManager;
    private InputMethodManager codeInputMethodManager;
    /**
     * Compared with contentEquals in toggleKeyboard; any other string makes that method do
     * nothing.
     */
    private final String HIDE_KEYBOARD = "HIDE_KEYBOARD";
    private final String SHOW_KEYBOARD = "SHOW_KEYBOARD";
    CustomDialog customDialog;
    ProgressDialog progressDialog;
    TextView textViewTitle;
    TextView textViewEnterVerificationCode;
    String verifiedPhone;
    /**
     * Action string that makes closeActivity(String) return verifiedPhone as the result Uri.
     */
    String CLOSE_ACTIVITY_ON_SUCCESS_ACTION = "closeActivityOnSuccess";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_verify_phone_number);

        Intent intent = getIntent();
        // The presenter gets this view first, then the caller's extras; a missing extra reaches it
        // as null.
        verifyPhoneNumberPresenter = new VerifyPhoneNumberPresenter(this);
        verifyPhoneNumberPresenter.setUserId(intent.getStringExtra("userId"));
        verifyPhoneNumberPresenter.setPhone(intent.getStringExtra("phoneNumber"));

        // Replaced by the number the code is sent to; closeActivity returns it as result data.
        verifiedPhone = intent.getStringExtra("phoneNumber");
        // Not cancelable, so the back key cannot close the loading dialog; only hideLoading
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    @Override
    public void createViews() {
        textViewTitle = findViewById(R.id.textViewTitle);
        verifyNumberButton = findViewById(R.id.verifyNumberButton);
        verifyNumberButton.setOnClickListener(this);
        verifyCodeButton = findViewById(R.id.verifyCodeButton);
        verifyCodeButton.setOnClickListener(this);
        editPhoneButton = findViewById(R.id.editPhoneButton);
        editPhoneButton.setOnClickListener(this);
        linearBackButton = findViewById(R.id.linearBackButton);
        linearBackButton.setOnClickListener(this);

        editTextPhone = findViewById(R.id.editTextPhone);
        editTextCode = findViewById(R.id.editTextCode);
        lineaEditTextNumber = findViewById(R.id.lineaEditTextNumber);
        linearButtonVerifyNumber = findViewById(R.id.linearButtonVerifyNumber);

        lineaInfoVerifyCode = findViewById(R.id.lineaInfoVerifyCode);
        linearButtonVerifyCode = findViewById(R.id.linearButtonVerifyCode);
        linearButtonToCorrect = findViewById(R.id.linearButtonToCorrect);
        textViewEnterVerificationCode = findViewById(R.id.textViewEnterVerificationCode);

        // The managers are fetched through the application context, not the activity, so they are
        // not tied to this activity.
        phoneInputMethodManager = (InputMethodManager) editTextPhone.getContext().
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        codeInputMethodManager = (InputMethodManager) editTextPhone.getContext().
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * The dialog's OK button hands closeActivityAction to closeActivity, so that string must be
     * non-null.
     */
    @Override
    public void showMessage(int msgID, String closeActivityAction) {
        // A new dialog is built on each call, and customDialog always points at the latest one.
        customDialog= new CustomDialog(this);
        customDialog.setMessage(getString(msgID));
        customDialog.setPositiveButtonText(getString(R.string.verifyphone_ok_buttom));
        customDialog.show();
        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is closed before the dialog is dismissed; an action that closes
                // nothing leaves the screen open with the dialog gone.
                closeActivity(closeActivityAction);
                customDialog.dialog.dismiss();
                customDialog= null;
            }
        });

    }

    @Override
    public void showLoading(int messageID) {
        progressDialog.setMessage(getString(messageID));
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        // Once the activity is finishing, the dismiss call is skipped.
        if (!isFinishing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void showSetPhoneView() {

        // Shows the number entry and its button, focuses the field and asks for the keyboard.
        lineaEditTextNumber.setVisibility(View.VISIBLE);
        linearButtonVerifyNumber.setVisibility(View.VISIBLE);
        editTextPhone.requestFocus();
        toggleKeyboard(phoneInputMethodManager,SHOW_KEYBOARD);


    }

    @Override
    public void hideSetPhoneView() {
        lineaEditTextNumber.setVisibility(View.GONE);
        linearButtonVerifyNumber.setVisibility(View.GONE);
        // The back button is hidden while the number panel is hidden, and hideSetCodeView shows it
        // again.
        linearBackButton.setVisibility(View.GONE);
    }

    @Override
    public void showSetCodeView() {
        // Shows the code panel, its verify and correct buttons, and opens the keyboard on the code
        // field.
        lineaInfoVerifyCode.setVisibility(View.VISIBLE);
        linearButtonVerifyCode.setVisibility(View.VISIBLE);
        linearButtonToCorrect.setVisibility(View.VISIBLE);
        editTextCode.requestFocus();
        toggleKeyboard(codeInputMethodManager,SHOW_KEYBOARD);
    }

    @Override
    public void hideSetCodeView() {
        lineaInfoVerifyCode.setVisibility(View.GONE);
        linearButtonVerifyCode.setVisibility(View.GONE);
        linearButtonToCorrect.setVisibility(View.GONE);
        linearBackButton.setVisibility(View.VISIBLE);
    }

    /**
     * action must be non-null. Only CLOSE_ACTIVITY_ON_SUCCESS_ACTION attaches data; a phone
     * "5551234" comes back as Uri.parse("5551234"). CLOSE_ACTIVITY reports RESULT_OK with null
     * data, and any other action leaves the screen open.
     */
    @Override
    public void closeActivity(String action) {
        // Stays null for CLOSE_ACTIVITY, so that result carries no data.
        Intent intent = null;

        if(action.contentEquals(CLOSE_ACTIVITY_ON_SUCCESS_ACTION)) {
            intent = new Intent();
            intent.setData(Uri.parse(verifiedPhone));
            setResult(RESULT_OK, intent);
            finish();
        }

        // The two checks are independent, but the strings differ, so at most one branch runs.
        if(action.contentEquals(CLOSE_ACTIVITY)) {
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public void closeActivity() {
        // Explicit cancel: hides the keyboard and reports RESULT_CANCELED with an empty Intent.
        toggleKeyboard(phoneInputMethodManager,HIDE_KEYBOARD);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void setPhoneInTextView(String phone) {
        // Records the number the code was sent to, which a later success close returns.
        verifiedPhone = phone;
        textViewEnterVerificationCode.setText(getString(R.string.verifyphone_please_enter_your_code) + " " + phone);
    }


    @Override
    public void setPhoneInEditTextPhone(String phone) {
        // Clears the field and shows the current number as a hint, so the user types the new
        // number from scratch.
        editTextPhone.setText("");
        editTextPhone.setHint(phone);
    }

    private void setRightCursorPosition() {
        // Puts the cursor after the last character; for "555" the length is 3, so the selection
        // goes to 3.
        int pos = editTextPhone.getText().length();
        editTextPhone.setSelected(true);
        editTextPhone.setSelection(pos);
    }

    private void toggleTitle(String text) {
        textViewTitle.setText(text);

    }

    @Override
    public void onClick(View view) {
        // Routes each click by view id to the presenter; ids not listed are ignored.
        switch (view.getId()) {
            case R.id.linearBackButton:
                verifyPhoneNumberPresenter.onButtonBackClicked();
                break;
            case R.id.editPhoneButton:
                verifyPhoneNumberPresenter.onButtonEditPhoneClicked();
                toggleTitle(getString(R.string.verifyphone_edit_title));
                break;
            case R.id.verifyNumberButton:
               // The number is read at click time. The title and keyboard change after the
               // presenter has been told.
               verifyPhoneNumberPresenter.onButtonVerifyNumberClicked(editTextPhone.getText().toString());
                toggleTitle(getString(R.string.verifyphone_verify_title));
                toggleKeyboard(phoneInputMethodManager,HIDE_KEYBOARD);

                break;
            case R.id.verifyCodeButton:
                verifyPhoneNumberPresenter.onButtonVerifyCodeClicked(editTextCode.getText().toString());
                toggleKeyboard(codeInputMethodManager,HIDE_KEYBOARD);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller gets Android's default RESULT_CANCELED with
        // null data.
        toggleKeyboard(phoneInputMethodManager,HIDE_KEYBOARD);
        finish();

    }

    /**
     * SHOW toggles the keyboard with SHOW_IMPLICIT and resizes the window for it. HIDE toggles it
     * with HIDE_NOT_ALWAYS only if either text field is enabled. Because toggleSoftInput toggles,
     * it closes the keyboard only if the keyboard is open.
     */
    public void toggleKeyboard(InputMethodManager mgr, String action) {

        if (action.contentEquals(SHOW_KEYBOARD)) {
            mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if (action.contentEquals(HIDE_KEYBOARD)) {
            if (editTextPhone.isEnabled()||editTextCode.isEnabled()) {
                mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }


}
