/*
 * Collects the cardholder's name and billing address, combines them with the card details already
 * held by PaymentHandler, and turns them into two payment tokens before calling the
 * "pendingBalance" Parse Cloud function. Tapping save starts a chain of steps. checkValidCard
 * builds a card object in each gateway. The Stripe callback stores its token and starts Conekta
 * tokenization, and the Conekta listener stores that token and calls saveCard, so both tokens are
 * set before the cloud call. The progress dialog shown on click is hidden by showDialog or by the
 * success branch, and CustomDialogFragment's "saved card" case closes the payment screens and
 * opens MainActivity.
 */
package com.gallevan.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.paymentgateways.ConektaGateway;
import com.gallevan.paymentgateways.StripeGateway;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

import org.json.JSONObject;

public class InfoCardPendingBalance extends FragmentActivity implements View.OnClickListener{

    /**
     * Holds the most recent message dialog; showDialog and the success branch of saveCard replace
     * it each time.
     */
    CustomDialogFragment dialog;
    EditText editTextName, editTextLastName, editTextAddress, editTextLine1, editTextZipCode;
    LinearLayout linearLayoutBack, linearLayoutSaveCard;
    StripeGateway stripegateway;
    ConektaGateway conektagateway;
    CustomProgressDialog pd;

    /**
     * Set by the token callbacks in the order Stripe then Conekta; saveCard reads both, so it runs
     * only after each has been assigned in the current attempt.
     */
    String stripeToken, conektaToken;
    /**
     * Built once in onCreate and reused for every save attempt, together with the Conekta token
     * object below.
     */
    com.stripe.android.TokenCallback tokenCallback;
    io.conekta.conektasdk.Token token;

    PaymentHandler paymentHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_card_pending_balance);

        editTextName = (EditText)findViewById(R.id.editTextName);
        editTextLastName = (EditText) findViewById(R.id.editTextLastName);
        editTextAddress = (EditText) findViewById(R.id.editTextAddress);
        editTextLine1 = (EditText) findViewById(R.id.editTextLine1);
        editTextZipCode = (EditText) findViewById(R.id.editTextZipCode);

        linearLayoutBack = (LinearLayout)findViewById(R.id.linearLayoutBack);
        linearLayoutBack.setOnClickListener(this);
        linearLayoutSaveCard = (LinearLayout)findViewById(R.id.linearLayoutSaveCard);
        linearLayoutSaveCard.setOnClickListener(this);

        editTextName.requestFocus();
        showKeyboard(editTextName);

        pd = new CustomProgressDialog(this);

        stripegateway = new StripeGateway();

        conektagateway = new ConektaGateway();
        conektagateway.init(InfoCardPendingBalance.this);
        token = new io.conekta.conektasdk.Token(InfoCardPendingBalance.this);
        // Last step of the token chain: it runs after createConektaToken, takes "id" from the
        // returned JSON and starts the cloud call. A missing "id" or any other exception shows the
        // message, which also hides the progress dialog.
        token.onCreateTokenListener(new io.conekta.conektasdk.Token.CreateToken() {
            @Override
            public void onCreateTokenReady(JSONObject data) {
                try {
                    conektaToken = data.getString("id");
                    saveCard();
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialog(e.getMessage(), "OK");
                }
            }
        });

        // Stripe success is what starts Conekta tokenization, so a Conekta token is only requested
        // once a Stripe token exists. On error the chain stops and only the token_error message is
        // shown.
        tokenCallback = new com.stripe.android.TokenCallback() {
            @Override
            public void onSuccess(com.stripe.android.model.Token token) {
                stripeToken = token.getId();
                createConektaToken();
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                showDialog(getString(R.string.token_error), "OK");
            }
        };

        paymentHandler = PaymentHandler.getInstance();
    }

    @Override
    public void onClick(View v) {
        if (v == linearLayoutBack) {
            this.finish();
        }else if (v == linearLayoutSaveCard) {
            // The progress dialog is shown only when all fields are filled. Every later failure
            // path goes through showDialog, which hides it again.
            if (emptyInputs()) {
                showDialog(getString(R.string.camposVacios), "OK");
            }else{
                pd.showDialog();
                checkValidCard();
            }
        }
    }

    /**
     * Returns true if any of the five fields has length zero; a field holding only spaces counts
     * as filled because only length is checked.
     */
    private Boolean emptyInputs(){
        Boolean empty = true;
        if (editTextName.getText().length() == 0 || editTextLastName.getText().length() == 0 || editTextAddress.getText().length() == 0 || editTextLine1.getText().length() == 0 || editTextZipCode.getText().length() == 0) {
            empty = true;
        }else{
            empty = false;
        }
        return empty;
    }

    private void checkValidCard(){
        // Name and address halves are joined with one space, e.g. "Ana" and "Ruiz" give "Ana
        // Ruiz".
        String name = editTextName.getText().toString() + " " + editTextLastName.getText().toString();
        String address = editTextAddress.getText().toString() + " " + editTextLine1.getText().toString();
        String zipCode = editTextZipCode.getText().toString();
        // Stripe receives month and year parsed with Integer.parseInt, so a non-numeric value
        // throws NumberFormatException here; Conekta receives the same values as strings.
        stripegateway.createCardObj(PaymentHandler.getObjCard().getNumber() + "",
                Integer.parseInt(PaymentHandler.getObjCard().getMonth()),
                Integer.parseInt(PaymentHandler.getObjCard().getYear()),
                PaymentHandler.getObjCard().getCvc(),
                name,
                address,
                zipCode);

        conektagateway.createCardObj(name,
                PaymentHandler.getObjCard().getNumber() + "",
                PaymentHandler.getObjCard().getCvc(),
                PaymentHandler.getObjCard().getMonth(),
                PaymentHandler.getObjCard().getYear());

        // Only the Stripe card object is validated; the Conekta card object is built but not
        // checked before tokenization.
        if (stripegateway.validateCard()){
            createStripeToken();
        }else {
            showDialog(getString(R.string.pk_error_invalid_card_no), "OK");
        }
    }

    private void createStripeToken(){
        stripegateway.createToken(tokenCallback);
    }

    private void createConektaToken(){
        conektagateway.createToken(token);
    }

    /**
     * Sends a "token" map keyed "conekta" and "stripe", plus the card brand and last four digits,
     * to the cloud function.
     */
    private void saveCard(){
        HashMap<String, Object> tokens = new HashMap<>();
        tokens.put("conekta", conektaToken);
        tokens.put("stripe", stripeToken);
        HashMap<String, Object> data = new HashMap<>();
        data.put("token", tokens);
        data.put("brand", PaymentHandler.getObjCard().getCardType());
        String number = PaymentHandler.getObjCard().getNumber() + "";
        // Takes the last four characters, e.g. substring(12, 16) for a 16-digit number; a number
        // shorter than four characters would throw StringIndexOutOfBoundsException.
        data.put("last4", number.substring(number.length() - 4, number.length()));
        ParseCloud.callFunctionInBackground("pendingBalance", data, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {
                if (e == null) {
                    // "success" is cast to Boolean; when it is false, the server's "message"
                    // string is shown instead.
                    if ((Boolean)response.get("success")) {
                        pd.hideDialog();
                        // The "saved card" case gives the dialog's button the behavior that closes
                        // the payment screens.
                        dialog = new CustomDialogFragment(getString(R.string.pk_saved_card), "saved card");
                        dialog.show(getSupportFragmentManager(), "");
                    }else{
                        String message = (String)response.get("message");
                        showDialog(message, "OK");
                    }
                }else{
                    e.printStackTrace();
                    showDialog(e.getMessage(), "OK");
                }
            }
        });

    }

    /**
     * Hides the progress dialog first, so each error path that reports through here also dismisses
     * the spinner.
     */
    public void showDialog(String dialogo,String caso){
        pd.hideDialog();
        dialog = new CustomDialogFragment(dialogo,caso);
        dialog.show(getSupportFragmentManager(), "");
    }

    public void goMainScreen(){
        pd.hideDialog();
        Intent intent=new Intent(this, MainActivity.class);
        // Passes the "fragment" extra with value "libre" for MainActivity to read.
        intent.putExtra("fragment", "libre");
        startActivity(intent);
    }

    /**
     * Uses toggleSoftInput with SHOW_FORCED, called from onCreate right after the name field takes
     * focus.
     */
    public void showKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) view.getContext().
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Static, as the fragment manager requires; its buttons reach this activity through
     * getActivity().
     */
    @SuppressLint("ValidFragment")
    public static class CustomDialogFragment extends DialogFragment {

        TextView texto, titulo;
        Button botonPositive, botonNegative;
        String dialogo, caso;

        /**
         * dialogo is the message text and caso picks the button behavior: "saved card" or "OK".
         * Any other value leaves the positive button without a listener.
         */
        public CustomDialogFragment(String dialogo,String caso){
            this.dialogo=dialogo;
            this.caso=caso;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            texto = (TextView) dialog.findViewById(R.id.texto);
            titulo = (TextView) dialog.findViewById(R.id.titulo);
            botonPositive = (Button) dialog.findViewById(R.id.botonPositive);
            botonNegative = (Button) dialog.findViewById(R.id.botonNegative);

            texto.setText(dialogo);
            botonPositive.setText("Aceptar");
            botonPositive.setBackground(null);
            botonPositive.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            botonNegative.setVisibility(View.GONE);

            dialog.show();

            if(caso.contentEquals("saved card")){
                botonPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Finishes the two activities stored in the PaymentHandler singleton, then
                        // this activity, then calls goMainScreen on it to open MainActivity.
                        PaymentHandler.getInstance().getpKActivityBalancePendiente().finish();
                        PaymentHandler.getInstance().getBalancePendiente().finish();
                        getActivity().finish();
                        ((InfoCardPendingBalance) getActivity()).goMainScreen();
                    }
                });
            }else if(caso.contentEquals("OK")){
                botonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            return dialog;
        }
    }
}
