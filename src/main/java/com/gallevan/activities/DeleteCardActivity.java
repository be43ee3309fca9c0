/*
 * Shows one saved payment card and lets the user delete it through the "deleteCard" Parse cloud
 * function. The launching intent supplies the card's last four digits, brand and id, and the
 * holder name comes from the current Parse user. A tap on the delete area shows a progress dialog
 * and sends the card id. The callback built in onCreate finishes the activity on success, or
 * otherwise shows a one-button error dialog that also finishes it.
 */
package com.gallevan.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.helpers.CustomProgressDialog;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class DeleteCardActivity extends AppCompatActivity implements View.OnClickListener {

    TextView textViewName;
    TextView textViewLastFourDigits;
    ParseUser currentUser;
    CustomProgressDialog pd;
    /**
     * The last four digits, brand and card id are all read from intent extras in fillView.
     */
    String last4;
    String brand;
    String cardId;
    LinearLayout linearLayoutDeleteCard;
    LinearLayout linearLayoutBackButton;
    ImageView imageViewCard;
    CustomDialogFragment dialog;
    /**
     * Built once in onCreate and reused for every delete call, so a click can only trigger it
     * after onCreate has run.
     */
    FunctionCallback deleteCardCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_delete_card);
        textViewName = (TextView) findViewById(R.id.textViewHolderName);
        textViewLastFourDigits = (TextView) findViewById(R.id.textViewLastFourDigits);
        linearLayoutDeleteCard = (LinearLayout) findViewById(R.id.linearLayoutDeleteCard);
        linearLayoutDeleteCard.setOnClickListener(this);
        linearLayoutBackButton = (LinearLayout) findViewById(R.id.linearLayoutBackButton);
        linearLayoutBackButton.setOnClickListener(this);
        imageViewCard = (ImageView) findViewById(R.id.imageViewCard);
        pd = new CustomProgressDialog(this);

        fillView();

        deleteCardCallback = new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> map, ParseException e) {
                // The spinner is hidden first, whatever the outcome.
                pd.hideDialog();

                if (e == null) {
                    // The reply must carry a "success" Boolean, because it is unboxed without a
                    // check.
                    boolean res = (boolean) map.get("success");

                    if (res) {
                        finish();
                    } else {
                        String message = null;
                        try {
                            // If "message" is not a String, the cast's exception text is shown
                            // instead.
                            message = (String) map.get("message");
                        } catch (Exception ex) {
                            message = ex.getMessage();
                            ex.printStackTrace();
                        }
                        showError(message);
                    }

                } else {
                    showError(e.getMessage());
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * The holder name joins the user's name and lastName fields with a space.
     */
    public void fillView() {
        currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            String fullName = currentUser.getString("name") + " " + currentUser.getString("lastName");
            textViewName.setText(fullName);
        }

        Intent intent = getIntent();
        last4 = intent.getStringExtra("last4");
        brand = intent.getStringExtra("brand");
        cardId = intent.getStringExtra("cardId");

        int cardIcon = R.drawable.tarjeta;
        // The launching intent must carry a "brand" extra, because it is lower-cased without a
        // null check. Matching ignores case, so "VISA" selects the Visa icon, "American Express"
        // or "AMEX" selects the Amex icon, and any other brand keeps the generic card image.
        switch (brand.toLowerCase()) {
            case "visa":
                cardIcon = R.drawable.visa;
                break;
            case "mastercard":
                cardIcon = R.drawable.mastercard;
                break;
            case "amex":
            case "american express":
            case "american_express":
                cardIcon = R.drawable.amex;
                break;
            default:
                break;
        }

        imageViewCard.setImageResource(cardIcon);
        // For last4 = "4242" the label reads "****   4242".
        textViewLastFourDigits.setText("****   " + last4);
    }

    public void deleteCard() {
        pd.showDialog();
        // Only the card id is sent; the server is relied on to know which user is calling.
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("cardId", cardId);
        ParseCloud.callFunctionInBackground("deleteCard", parameters, deleteCardCallback);
    }

    /**
     * The dialog's only button also finishes the activity, so an error closes the screen. An error
     * that arrives while the screen is in the background is shown when it comes back.
     */
    public void showError(String errorMessage) {
        // The shown text is the localized failure text, then " Error: ", then the server or
        // exception message.
        dialog = new CustomDialogFragment(getString(R.string.pk_no_delete_card) + " Error: " + errorMessage, "invalid card");
        getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
    }

    /**
     * Static, with the no-argument constructor the fragment manager re-creates it through; the
     * texts are kept in its arguments. Its button finishes the activity through getActivity(). The
     * lint warning about the constructor with arguments is suppressed.
     */
    @SuppressLint("ValidFragment")
    public static class CustomDialogFragment extends DialogFragment {

        /**
         * dialogo holds the body text and caso the second constructor argument. Both are restored
         * from the arguments in onCreateDialog.
         */
        String dialogo;
        String caso;
        TextView texto;
        TextView titulo;
        Button botonPositive;
        Button botonNegative;

        public CustomDialogFragment() {
        }

        public CustomDialogFragment(String dialogo, String caso) {
            Bundle args = new Bundle();
            args.putString("dialogo", dialogo);
            args.putString("caso", caso);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reading from the arguments rather than from fields lets a fragment re-created
            // through the empty constructor show the same text.
            dialogo = getArguments().getString("dialogo");
            caso = getArguments().getString("caso");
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
            // Clearing the background drawable first leaves a flat primary-colour button.
            botonPositive.setBackground(null);
            botonPositive.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            // The negative button is hidden, so "Aceptar" is the only way out, and it closes the
            // whole activity.
            botonNegative.setVisibility(View.GONE);
            dialog.show();

            botonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });

            return dialog;
        }
    }

    @Override
    public void onClick(View v) {
        // The delete area starts the cloud call, and the back area just finishes without deleting.
        if (v == linearLayoutDeleteCard) {
            deleteCard();
        } else if (v == linearLayoutBackButton) {
            finish();
        }
    }
}
