/*
 * Collects the cardholder's name and address for a card already held by PaymentHandler, turns that
 * card into a Stripe token and then a Conekta token, and registers both through the Parse Cloud
 * function createCard. A save click checks the five fields, shows the progress dialog and runs
 * checkValidCard. The Stripe TokenCallback stores stripeToken and starts the Conekta request,
 * whose listener stores conektaToken and calls saveCard, so the Stripe request runs first and both
 * token fields are set before the upload. Each failure hides the progress dialog and shows a
 * non-cancelable CustomDialogFragment, and closeDialog leaves the screen only for the dialog
 * tagged CLOSE_ACTIVITY.
 */
package com.gallevan.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PaymentHandler;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.helpers.CustomDialog;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.paymentgateways.ConektaGateway;
import com.gallevan.paymentgateways.StripeGateway;
import com.gallevan.utils.KeyboardUtil;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.stripe.android.TokenCallback;

import io.conekta.conektasdk.Token;

import java.util.HashMap;

import org.json.JSONObject;

public class InfoCardActivity extends FragmentActivity implements View.OnClickListener{

    private LinearLayout imageViewAtras, imageViewGuardarTarjeta;
    private EditText editTextNombre, editTextApellido, editTextCalle, editTextNumero, editTextCodigoPostal;
    private CustomDialogFragment customDialogFragment;
    PaymentHandler paymentHandler;
    private CustomDialog customDialog;
    /**
     * Shown by the save click and hidden on each path that ends the attempt: invalid card, either
     * token error, or the Parse answer.
     */
    CustomProgressDialog pd;

    /**
     * Tag given only to the success dialog; every other dialog is added with an empty tag, so
     * closing it never leaves the screen.
     */
    private static String CLOSE_ACTIVITY = "closeActivity";


    StripeGateway stripegateway;
    ConektaGateway conektagateway;
    Token token;
    TokenCallback tokenCallback;
    /**
     * Written by the two token callbacks and read together by saveCard; a new save attempt
     * overwrites both.
     */
    String conektaToken,stripeToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_card);

        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);
        imageViewGuardarTarjeta = (LinearLayout) findViewById(R.id.imageViewGuardarTarjeta);
        imageViewGuardarTarjeta.setOnClickListener(this);
        editTextNombre = (EditText) findViewById(R.id.editTextNombre);
        editTextApellido = (EditText) findViewById(R.id.editTextApellido);
        editTextCalle = (EditText) findViewById(R.id.editTextCalle);
        editTextNumero = (EditText) findViewById(R.id.editTextNumero);
        editTextCodigoPostal = (EditText) findViewById(R.id.editTextCodigoPostal);
        MapHandler.getInstance().setStatusMain(false);
        paymentHandler = PaymentHandler.getInstance();
        // The keyboard opens on the first-name field at once and is hidden again only after a
        // Conekta token arrives.
        editTextNombre.requestFocus();
        KeyboardUtil.toggleKeyboard(InfoCardActivity.this, KeyboardUtil.SHOW_KEYBOARD);
        pd = new CustomProgressDialog(this);

        stripegateway = new StripeGateway();
        conektagateway = new ConektaGateway();
        // The Conekta SDK is initialised and the Token's listener registered before any click, so
        // createConektaToken only has to start the request.
        conektagateway.init(this);
        token =  new Token(this);
        token.onCreateTokenListener(new Token.CreateToken() {

            @Override
            public void onCreateTokenReady(JSONObject data) {
                try {

                    // A response without a string id makes getString throw, which lands in the
                    // catch below and ends the attempt with the token error dialog.
                    conektaToken = data.getString("id");
                    KeyboardUtil.toggleKeyboard(InfoCardActivity.this, KeyboardUtil.HIDE_KEYBOARD);
                    saveCard();
                }
                catch (Exception e)
                {
                    pd.hideDialog();
                    setUpDialog("",R.string.we_are_sorry,R.string.token_error ,null,R.string.aceptar);


                }

            }

        });

        // Runs before any Conekta call, so a Stripe error here means no Conekta token is ever
        // requested for this attempt.
        tokenCallback = new TokenCallback() {
            @Override
            public void onSuccess(com.stripe.android.model.Token token) {

                stripeToken = token.getId();
                createConektaToken();
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                pd.hideDialog();
                setUpDialog("",R.string.we_are_sorry,R.string.token_error ,null,R.string.aceptar);
            }
        };

    }

    @Override
    public void onClick(View v) {

        if(v==imageViewAtras)
        {
            finish();
        }
        else if(v==imageViewGuardarTarjeta)
        {

            // An empty field shows its dialog without starting the spinner, so nothing needs
            // hiding on this path.
            if(emptyInputs()){
                setUpDialog("",R.string.we_are_sorry,R.string.camposVacios ,null,R.string.aceptar);
            }
            else {
                pd.showDialog();
                checkValidCard();
            }
        }
    }

    /**
     * Returns true when any of the five fields has length zero, false only when all have text;
     * whitespace counts as text. Example: every field filled except the postal code leaves
     * response at its initial true.
     */
    private Boolean  emptyInputs(){
        Boolean response= true;
        if(editTextNombre.getText().length()!= 0){
            if(editTextApellido.getText().length()!= 0){
                if(editTextCalle.getText().length()!= 0){
                    if(editTextNumero.getText().length()!= 0){
                        if(editTextCodigoPostal.getText().length()!= 0){
                            response = false;
                        }
                    }
                }
            }
        }
        return response;
    }

    private void checkValidCard(){

        // Each value joins two fields with one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz"; both
        // gateways receive the same name.
        String name = (editTextNombre.getText().toString() + " " + editTextApellido.getText().toString());
        String line_1 = (editTextCalle.getText().toString() + " " + editTextNumero.getText().toString());
        String postal_code = editTextCodigoPostal.getText().toString();




        // Stripe takes month and year parsed as ints while Conekta takes the strings, so both must
        // hold plain digits here.
        stripegateway.createCardObj("" + PaymentHandler.getObjCard().getNumber(),
                Integer.parseInt(PaymentHandler.getObjCard().getMonth()),
                Integer.parseInt(PaymentHandler.getObjCard().getYear()),
                PaymentHandler.getObjCard().getCvc(),
                name, line_1, postal_code);

        conektagateway.createCardObj(name, "" + PaymentHandler.getObjCard().getNumber(),
                PaymentHandler.getObjCard().getCvc(),
                PaymentHandler.getObjCard().getMonth(),PaymentHandler.getObjCard().getYear());



        // Only the Stripe check decides whether to go on; the Conekta card object built above is
        // used later by createConektaToken.
        if(stripegateway.validateCard()){

            createStripeToken();

        }else{

            pd.hideDialog();
            setUpDialog("",R.string.we_are_sorry,R.string.pk_error_invalid_card_no ,null,R.string.aceptar);

        }

    }

    private void createStripeToken(){
        stripegateway.createToken(tokenCallback);
    }

    private void createConektaToken(){
        conektagateway.createToken(token);
    }

    private void saveCard(){



        // The request carries both tokens in one nested map under conekta and stripe, plus the
        // brand and last four digits; the full number is not among the parameters.
        final HashMap<String, Object> cardToken = new HashMap<>();

        final HashMap<String, Object> parameters = new HashMap();

        cardToken.put("conekta",conektaToken);
        cardToken.put("stripe",stripeToken);

        parameters.put("token", cardToken);

        String brand = PaymentHandler.getCardType().getName();
        parameters.put("brand", brand);
        String auxLast = ""+PaymentHandler.getObjCard().getNumber();
        // Keeps the last four characters of the number's string form: "4111111111111111" has
        // length 16, so substring(12, 16) gives "1111".
        String last4 = auxLast.substring(auxLast.length()-4,auxLast.length());
        parameters.put("last4", last4);

        ParseCloud.callFunctionInBackground("createCard", parameters,new FunctionCallback<HashMap<String, Object>>() {

            @Override
            public void done(final HashMap<String, Object> jsonResponse, ParseException exception) {


                // The spinner is hidden before the result is read, so each branch below only has
                // to show a dialog.
                InfoCardActivity.this.pd.hideDialog();
                if (exception == null) {

                        // True shows the dialog tagged CLOSE_ACTIVITY; false shows the server's
                        // message text, with 0 passed in place of a message resource.
                        boolean success = (Boolean) jsonResponse.get("success");

                        if(success){
                        setUpDialog(CLOSE_ACTIVITY,R.string.dialog_title_genial,R.string.pk_saved_card,null,R.string.aceptar);
                        } else{
                        String message = (String) jsonResponse.get("message");
                        setUpDialog("",R.string.we_are_sorry,0,message, R.string.aceptar);

                        }
                }else{
                    exception.printStackTrace();
                    setUpDialog("",R.string.we_are_sorry,0, exception.getMessage(), R.string.aceptar);

                }
            }
        });

    }


    public void setUpDialog(String tag, int customTitle, int customMessage, @Nullable String customMessage2, int customButton){
        customDialogFragment=CustomDialogFragment.newInstance(customTitle,customMessage ,customMessage2,customButton);
        customDialogFragment.setCancelable(false);
        // The tag is what closeDialog() reads to decide whether to leave this screen. A result that
        // arrives while the screen is in the background shows when it comes back.
        getSupportFragmentManager().beginTransaction().add(customDialogFragment,tag).commitAllowingStateLoss();
    }

    /**
     * Dismisses the current dialog each time, then, only for a CLOSE_ACTIVITY tag, closes the PK
     * activity, asks PaymentHandler to reload the user's cards and finishes this screen.
     */
    public void closeDialog(View view) {
        customDialogFragment.dismiss();



        // A dialog with no tag is only dismissed; the empty tag from setUpDialog is not null and
        // fails the check below instead.
        if(customDialogFragment.getTag()==null)return;
        if(customDialogFragment.getTag().contentEquals(CLOSE_ACTIVITY) ){

            PaymentHandler.getPkActivity().finish();
            paymentHandler.getUserCards();
            finish();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A dialog restored with a recreated activity is the one closeDialog() dismisses.
        if (fragment instanceof CustomDialogFragment) customDialogFragment = (CustomDialogFragment) fragment;
    }







}
