/*
 * Same form, field checks and spinner as the other amex screen, but saveCard also sends the
 * current trip's object id as viajeID and calls the Parse Cloud function
 * verificarCobrarGuardarTarjeta. Success again means the returned list's first element is "exito",
 * and every other outcome goes through showError. The confirmation button finishes this screen and
 * then, depending on whether PaymentHandler returns card transactions, either the two activities
 * behind getpKActivityBalancePendiente and getBalancePendiente, or the getMisTarjetas activity
 * after setting setViajePagadoTicketViejo to true.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.fragments.CustomDialog;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoCardAmexBalancePendiente extends FragmentActivity implements View.OnClickListener{

    private LinearLayout imageViewAtras, imageViewGuardarTarjeta;
    private EditText editTextNombre, editTextApellido, editTextCalle, editTextNumero, editTextCodigoPostal;
    CustomDialog customDialog;
    PaymentHandler paymentHandler;

    /**
     * Untitled spinner on a transparent background that touches outside cannot close; showError
     * dismisses it on each failure path.
     */
    Dialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_card_amex);

        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);
        imageViewGuardarTarjeta = (LinearLayout) findViewById(R.id.imageViewGuardarTarjeta);
        imageViewGuardarTarjeta.setOnClickListener(this);
        editTextNombre = (EditText) findViewById(R.id.editTextNombre);
        editTextApellido = (EditText) findViewById(R.id.editTextApellido);
        editTextCalle = (EditText) findViewById(R.id.editTextCalle);
        editTextNumero = (EditText) findViewById(R.id.editTextNumero);
        editTextCodigoPostal = (EditText) findViewById(R.id.editTextCodigoPostal);
        paymentHandler = PaymentHandler.getInstance();

        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);


    }

    @Override
    public void onClick(View v) {

        if(v==imageViewAtras)
        {
            finish();
        }
        else if(v==imageViewGuardarTarjeta)
        {
            // All five fields need nonzero length; the first empty one shows camposVacios with the
            // "invalid card" option, whose button only closes the dialog, and the spinner never
            // starts.
            if(editTextNombre.getText().length()!= 0){
                if(editTextApellido.getText().length()!= 0){
                    if(editTextCalle.getText().length()!= 0){
                        if(editTextNumero.getText().length()!= 0){
                            if(editTextCodigoPostal.getText().length()!= 0){

                                saveCard();

                            }else{
                                prepareCustomDialog(getString(R.string.camposVacios), "invalid card");
                                customDialog.show();
                            }
                        }else{
                            prepareCustomDialog(getString(R.string.camposVacios), "invalid card");
                            customDialog.show();
                        }
                    }else{
                        prepareCustomDialog(getString(R.string.camposVacios), "invalid card");
                        customDialog.show();
                    }
                }else{
                    prepareCustomDialog(getString(R.string.camposVacios), "invalid card");
                    customDialog.show();
                }
            }else{
                prepareCustomDialog(getString(R.string.camposVacios), "invalid card");
                customDialog.show();
            }
        }
    }

    public void saveCard(){
        pd.show();

        final String name = (editTextNombre.getText().toString() + " " + editTextApellido.getText().toString());
        final String line_1 = (editTextCalle.getText().toString() + " " + editTextNumero.getText().toString());
        final String postal_code = editTextCodigoPostal.getText().toString();
        try {
            final HashMap<String, Object> parameters = new HashMap();

            parameters.put("tipoTarjeta", "amex");
            // Number, expiry and CVC are sent as PaymentHandler's card returns them, without
            // parsing, beside the joined name and street line.
            parameters.put("number", PaymentHandler.getObjCard().getNumber());
            parameters.put("exp_month", PaymentHandler.getObjCard().getMonth());
            parameters.put("exp_year", PaymentHandler.getObjCard().getYear());
            parameters.put("cvc", PaymentHandler.getObjCard().getCvc());
            parameters.put("line_1", line_1);
            parameters.put("name", name);
            parameters.put("postal_code", postal_code);
            // Read at save time through TripHandler; if any link of that chain is null, the
            // NullPointerException falls into the catch below and shows as an invalid card.
            parameters.put("viajeID", TripHandler.getInstance().getTrip().getTrip().getObjectId());

            ParseCloud.callFunctionInBackground("verificarCobrarGuardarTarjeta", parameters, new FunctionCallback<ArrayList>() {

                @Override
                public void done(final ArrayList jsonResponse, ParseException e) {
                    // The spinner can be cancelled with back and the screen left before the answer;
                    // no dialog is shown on a screen that is gone.
                    if (isFinishing() || isDestroyed()) return;
                    if (e == null) {
                        try {
                            // An empty list makes getString(0) throw JSONException, which is
                            // reported as an invalid card just like a first element other than
                            // "exito".
                            if (new JSONArray(jsonResponse).getString(0).contentEquals("exito")) {
                                pd.dismiss();
                                prepareCustomDialog(getString(R.string.pk_saved_card), "saved card");
                                customDialog.show();
                            } else {
                                showError();
                            }


                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            showError();
                        }

                    } else {
                        e.printStackTrace();
                        showError();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            pd.dismiss();
            showError();
        }
    }


    /**
     * Shared end of every failed save; a spinner that is already dismissed is unaffected, so the
     * catch above may dismiss it first.
     */
    public void showError(){
        pd.dismiss();
        prepareCustomDialog(getString(R.string.pk_invalid_card), "invalid card");
        customDialog.show();
    }

    /**
     * Builds a new CustomDialog each call and stores it in the field, so the listener dismisses
     * whichever dialog was prepared last. Unlike the other amex screen, texts come from
     * setDefaultTextContent and the check is on "saved card": that option leaves the flow, and any
     * other, such as "invalid card", only dismisses.
     */
    private void prepareCustomDialog(String message, final String caso){
        customDialog = new CustomDialog(this);
        customDialog.setMessageText(message);
        customDialog.setDefaultTextContent();
        customDialog.createContent();
        customDialog.setNegativeButtonVisibility(View.GONE);
        customDialog.setPositiveButtonVisibility(View.VISIBLE);
        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (caso.contentEquals("saved card")){
                    customDialog.dismiss();
                    finish();
                    // A non-null getCardTransactions() closes the two activities PaymentHandler
                    // returns for the pending balance; a null one instead sets
                    // setViajePagadoTicketViejo to true and closes the getMisTarjetas activity.
                    if(paymentHandler.getCardTransactions()!= null){
                        finish();
                        paymentHandler.getpKActivityBalancePendiente().finish();
                        paymentHandler.getBalancePendiente().finish();
                    }else{
                        finish();
                        paymentHandler.setViajePagadoTicketViejo(true);
                        paymentHandler.getMisTarjetas().finish();

                    }

                }else{
                    customDialog.dismiss();
                }

            }
        });

    }
}
