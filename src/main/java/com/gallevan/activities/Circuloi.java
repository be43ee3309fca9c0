/*
 * Screen where a user enters or edits a Circuloi card, acting as the view half of a presenter
 * pattern. It reads the user id from saved state or the launching intent, hands it to
 * CirculoiPresenter, and exposes loading, message, error, card-fill and close methods that the
 * presenter calls back. Clicks go to the presenter: the back button as is, and the add button with
 * the four form fields plus the user id packed into a HashMap.
 */
package com.gallevan.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.contract.CirculoiContract;
import com.gallevan.helpers.CustomDialog;
import com.gallevan.presenter.CirculoiPresenter;

import java.util.HashMap;

public class Circuloi extends AppCompatActivity implements CirculoiContract.View, View.OnClickListener {

    /**
     * Used as the key both for the intent extra and for the saved instance state, so a recreated
     * activity keeps the same user.
     */
    private static String USER_ID = "userId";
    /**
     * Action tag compared in showMessage; a message carrying this value closes the screen when its
     * button is pressed.
     */
    private static String CLOSE_ACTIVITY = "closeActivity";

    private String userId;

    private LinearLayout linearBackButton;
    private EditText editTextName, editTextCardNumber, editTextMonth, editTextYear;
    private LinearLayout linearAddCard;

    private ProgressDialog progressDialog;
    private CustomDialog customDialog;

    private CirculoiPresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuloi_promo);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString(USER_ID);
        } else {
            // On first launch the intent must carry extras holding the userId; getExtras() is
            // dereferenced directly.
            userId = getIntent().getExtras().getString(USER_ID);
        }

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextCardNumber = (EditText) findViewById(R.id.editTextCardNumber);
        editTextMonth = (EditText) findViewById(R.id.editTextMonth);
        editTextYear = (EditText) findViewById(R.id.editTextYear);
        linearBackButton = (LinearLayout) findViewById(R.id.linearBackButton);
        linearBackButton.setOnClickListener(this);
        linearAddCard = (LinearLayout) findViewById(R.id.linearAddCard);
        linearAddCard.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        presenter = new CirculoiPresenter(this);
        // The presenter is created before the lookup so its callbacks can reach this view straight
        // away.
        presenter.findCirculoiCard(userId);
        openKeyboard(editTextName);
    }

    @Override
    public void showLoading(int messageId) {
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        // Skips dismissing once the activity is finishing, since closeActivity may already have
        // called finish.
        if (!isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showMessage(int message, final String messageAction) {
        customDialog = new CustomDialog(this);
        customDialog.setMessage(getString(message));
        customDialog.setPositiveButtonText(getString(R.string.circuloi_ok_buttom));
        customDialog.show();
        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or any other action only dismisses the dialog and leaves the screen open.
                if (messageAction != null && messageAction.equals(CLOSE_ACTIVITY)) {
                    closeActivity();
                }
                customDialog.dialog.dismiss();
                customDialog = null;
            }
        });
    }

    @Override
    public void setCardInfo(HashMap<String, Object> cardHashMap) {
        editTextName.setText(cardHashMap.get("name").toString());
        editTextCardNumber.setText(cardHashMap.get("number").toString());
        editTextMonth.setText(cardHashMap.get("month").toString());
        editTextYear.setText(cardHashMap.get("year").toString());
    }

    @Override
    public void closeActivity() {
        hideKeyBoard();
        finish();
    }

    @Override
    public void showError(String message) {
        customDialog = new CustomDialog(this);
        customDialog.setMessage(message);
        customDialog.setPositiveButtonText(getString(R.string.circuloi_ok_buttom));
        customDialog.show();
        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dialog.dismiss();
                customDialog = null;
            }
        });
    }

    /**
     * The view is used only to reach the application context; SHOW_FORCED toggles the soft
     * keyboard for the window, not for that field in particular.
     */
    private void openKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyBoard() {
        // Only hide the keyboard when a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            // Hiding needs a window token, which is why a focused view must exist first.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == linearBackButton) {
            presenter.backButtonOnClick();
        } else if (view == linearAddCard) {
            // Field text is sent unvalidated; checking it is left to the presenter, and userId
            // rides along so the presenter has the owner.
            HashMap<String, Object> cardData = new HashMap<>();
            cardData.put("name", editTextName.getText().toString());
            cardData.put("number", editTextCardNumber.getText().toString());
            cardData.put("month", editTextMonth.getText().toString());
            cardData.put("year", editTextYear.getText().toString());
            cardData.put("userId", userId);
            presenter.addCardButtonOnClick(cardData);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persisting userId here is what lets onCreate skip the intent extras after recreation.
        outState.putString(USER_ID, userId);
        super.onSaveInstanceState(outState);
    }
}
