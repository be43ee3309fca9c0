/*
 * Lists the user's saved cards and shows their balance. It also links to adding a card
 * (PKActivity) and to a selected card's detail screen (DeleteCardActivity). onCreate clears the
 * main-map flag in MapHandler and asks PaymentHandler for the balance. onResume reloads the cards
 * from the "getCards" cloud function each time the screen comes to the front, so a card added or
 * removed on another screen shows on return. The callback fills the list or the no-cards layout,
 * writes the balance that PaymentHandler holds, and shows a non-cancelable error dialog when the
 * call or the function fails.
 */
package com.gallevan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PaymentHandler;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.models.PaymentListAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout linearLayoutBackButton, linearLayoutAddCard, noCardsLayout;
    TextView textViewBalance;
    PaymentListAdapter paymentListAdapter;
    ListView cardList;

    CustomProgressDialog progressDialog;
    CustomDialogFragment dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment);

        MapHandler.getInstance().setStatusMain(false);

        initViews();
        setClickListeners();
        // The balance fetched here is read later, through the static PaymentHandler.getBalance,
        // when the card callback fills textViewBalance.
        PaymentHandler.getInstance().getBalanceFunction();

    }

    private void initViews() {

        linearLayoutBackButton = (LinearLayout) findViewById(R.id.linearLayoutBackButton);
        linearLayoutAddCard = (LinearLayout) findViewById(R.id.linearLayoutAddCard);

        //no cards Stuff
        noCardsLayout = (LinearLayout) findViewById(R.id.noCardsLayout);
        textViewBalance = (TextView) findViewById(R.id.textViewBalance);
        cardList = (ListView) findViewById(R.id.cardList);

        progressDialog = new CustomProgressDialog(this);
    }

    private void setClickListeners() {

        linearLayoutBackButton.setOnClickListener(this);
        linearLayoutAddCard.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, not only the first, so the list reflects cards added
        // or deleted elsewhere.
        getUserCards();
    }

    public void getUserCards() {

        progressDialog.showDialog();

        HashMap<String, Object> params = new HashMap<>();
        // Sends the "clean" flag as true with each request.
        params.put("clean", true);

        ParseCloud.callFunctionInBackground("getCards", params, new FunctionCallback<HashMap<String, Object>>() {
            public void done(HashMap<String, Object> result, ParseException e) {

                // The progress dialog is hidden first, so every outcome of the call, success or
                // error, dismisses it.
                progressDialog.hideDialog();

                if (e == null) {

                    // The "success" flag is unboxed directly, so the response must always carry it
                    // as a boolean.
                    boolean success = (boolean) result.get("success");

                    if (success) {
                        HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");

                        // A missing "cards" key and an empty list both show the no-cards layout,
                        // with no card left listed from before.
                        cardList.setAdapter(null);
                        if (data.containsKey("cards")) {

                            final ArrayList<HashMap<String, Object>> cards = (ArrayList<HashMap<String, Object>>) data.get("cards");

                            if (cards.size() > 0) {
                                noCardsLayout.setVisibility(View.GONE);
                                setupPaymentAdapter(cards);
                            } else {
                                noCardsLayout.setVisibility(View.VISIBLE);
                            }

                        } else {
                            noCardsLayout.setVisibility(View.VISIBLE);
                        }

                        // sin saldo se muestra "$0"
                        if (PaymentHandler.getBalance() > 0) {
                            // A positive balance is formatted through the payment_activity_balance
                            // string resource.
                            textViewBalance.setText(String.format(getResources().getString(R.string.payment_activity_balance), PaymentHandler.getBalance()));
                        } else {
                            textViewBalance.setText("$0");
                        }

                    } else {
                        setUpDialog(R.string.dialog_payments_title, R.string.dialog_payment_cloud_error, R.string.aceptar);
                    }

                } else {
                    e.printStackTrace();
                    setUpDialog(R.string.dialog_payments_title, R.string.dialog_payment_cloud_error, R.string.aceptar);
                }


            }
        });

    }

    /**
     * The click listener reads from the same cards list given to the adapter, so a row's position
     * picks its card.
     */
    public void setupPaymentAdapter(final ArrayList<HashMap<String, Object>> cards) {

        paymentListAdapter = new PaymentListAdapter(getApplicationContext(), cards);
        cardList.setAdapter(paymentListAdapter);

        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                openActivity(cards.get(position));
            }
        });
    }

    /**
     * Passes the card's last4, brand and cardId as string extras. Each card map is expected to
     * carry all three keys.
     */
    public void openActivity(HashMap<String, Object> card) {

        Intent deleteCardActivity = new Intent(this, DeleteCardActivity.class);
        deleteCardActivity.putExtra("last4", card.get("last4").toString());
        deleteCardActivity.putExtra("brand", card.get("brand").toString());
        deleteCardActivity.putExtra("cardId", card.get("cardId").toString());
        startActivity(deleteCardActivity);

    }

    @Override
    public void onClick(View v) {

        if (v == linearLayoutBackButton) {
            finish();
        } else if (v == linearLayoutAddCard) {
            addCardButton(v);
        }

    }

    public void addCardButton(View v) {

        // The new card screen is a separate activity, and onResume reloads the list when the user
        // comes back.
        startActivity(new Intent(this, PKActivity.class));

    }


    private void setUpDialog(int title, int description, int okButton) {
        dialog = CustomDialogFragment.newInstance(title, description, "", okButton);
        dialog.setCancelable(false);
        // Shown with an empty tag and not cancelable, so the user must press the button to close
        // it. An error that arrives while the screen is in the background shows when it comes back.
        getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
    }

    public void closeDialog(View view) {
        dialog.dismiss();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A dialog restored with a recreated activity is the one closeDialog() dismisses.
        if (fragment instanceof CustomDialogFragment) dialog = (CustomDialogFragment) fragment;
    }


}
