/*
 * Card-entry screen for PKPendingBalanceActivity, built on the same add-card layout. Views and
 * listeners are bound in onCreateView. Sizing, focus, the progress dialog and the PaymentHandler
 * singleton are set up in onActivityCreated. Saving checks the fields through FieldHolder, splits
 * the expiry text and builds a CardModel with a lower-cased card type. It then hands the activity
 * and the card to PaymentHandler and opens InfoCardPendingBalance. Invalid input is reported
 * through the nested CustomDialogFragment, and the keyboard is shown and hidden here through
 * InputMethodManager rather than through the activity.
 */
package com.gallevan.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.InfoCardPendingBalance;
import com.gallevan.activities.PKPendingBalanceActivity;
import com.gallevan.control.PaymentHandler;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.models.CardModel;
import com.gallevan.paymentkit.Utils.ViewUtils;
import com.gallevan.paymentkit.views.CardNumEditText;
import com.gallevan.paymentkit.views.FieldHolder;

public class PKPendingBalanceFragment extends Fragment {

    public static final float INPUT_WIDTH = .94f;
    private PaymentHandler paymentHandler;
    /**
     * Error dialog from the latest showError call; each call replaces it with a new instance.
     */
    CustomDialogFragment dialog;
    private ImageView mAcceptedCardsImg;
    private FieldHolder mFieldHolder;
    private CardModel objCard;
    private CustomProgressDialog pd;
    private LinearLayout imageViewGuardarTarjeta, imageViewAtras;
    private CardNumEditText cardNumEditText;
    private View.OnClickListener mSaveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideSoftKeyboard(getActivity());
            if (mFieldHolder.isFieldsValid()) {
                saveCard();
            } else {
                showError(getString(R.string.pk_error_invalid_card_no));
            }
        }
    };
    private View.OnClickListener mBackBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            hideKeyBoard();
            getActivity().finish();

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_credit_card, container, false);
        imageViewGuardarTarjeta = (LinearLayout) view.findViewById(R.id.imageViewGuardarTarjeta);
        imageViewAtras = (LinearLayout) view.findViewById(R.id.imageViewAtras);
        mAcceptedCardsImg = (ImageView) view.findViewById(R.id.accepted_cards);
        mFieldHolder = (FieldHolder) view.findViewById(R.id.field_holder);
        imageViewGuardarTarjeta.setOnClickListener(mSaveBtnListener);
        imageViewAtras.setOnClickListener(mBackBtnListener);
        cardNumEditText = (CardNumEditText) view.findViewById(R.id.credit_card_no);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // saveCard and showError both use pd, and saveCard also uses paymentHandler, so both are
        // set here once the host activity exists.
        super.onActivityCreated(savedInstanceState);
        pd = new CustomProgressDialog(getActivity());
        setupViews();
        paymentHandler = PaymentHandler.getInstance();
    }

    private void setupViews() {
        // Same sizing as the other card screen: on a 1080-pixel screen the image gets a 64-pixel
        // left margin and the field holder 1015 pixels.
        ViewUtils.setMarginLeft(mAcceptedCardsImg, (int) (ViewUtils.getScreenWidth(getActivity()) * (1 - INPUT_WIDTH)));
        ViewUtils.setWidth(mFieldHolder, (int) (ViewUtils.getScreenWidth(getActivity()) * INPUT_WIDTH));
        cardNumEditText.requestFocus();
        showKeyboard(cardNumEditText);
    }

    public void saveCard() {

        // The progress dialog is shown and hidden within this one call on the calling thread,
        // around the card assembly.
        pd.showDialog();
        // For "07/28", the first slash is at index 2 and year becomes "/28". Month keeps the first
        // 5 - 3 = 2 characters, "07", and year then loses its slash to become "28". Text without a
        // slash makes substring throw.
        String str_selected_date = mFieldHolder.getExpirationEditText().getText().toString();
        String year = str_selected_date.substring(str_selected_date.indexOf("/"));
        String month = str_selected_date.substring(0, str_selected_date.length() - year.length());
        year = year.substring(1);
        String type_card = PaymentHandler.getCardType() + "";
        // Unlike the other card screen, the type string is lower-cased before it goes into the
        // model. Arguments follow the order type, month, number, year, CVV.
        objCard = new CardModel(type_card.toLowerCase(), month, PaymentHandler.getCardNumber(), year, mFieldHolder.getCVVEditText().getText().toString());

        // The host activity is registered through the instance setter and the card through the
        // static one, both before the next activity starts.
        paymentHandler.setpKActivityBalancePendiente((PKPendingBalanceActivity) getActivity());
        PaymentHandler.setObjCard(objCard);
        pd.hideDialog();
        Intent intent = new Intent(getActivity(), InfoCardPendingBalance.class);
        startActivity(intent);
    }

    /**
     * Lint asks for a public no-arg constructor so fragments can be recreated. This class also
     * takes arguments, hence the suppression; it is static and has the no-arg constructor, as the
     * fragment manager requires, and keeps its text in the arguments for a recreated dialog.
     */
    @SuppressLint("ValidFragment")
    public static class CustomDialogFragment extends DialogFragment {
        Button botonNegative, botonPositive;
        TextView texto, titulo;
        String dialogo, caso;

        public CustomDialogFragment() {
        }

        public CustomDialogFragment(String dialogo, String caso) {
            this.dialogo = dialogo;
            this.caso = caso;
            Bundle args = new Bundle();
            args.putString("dialogo", dialogo);
            setArguments(args);
        }

        /**
         * Builds a full-screen, title-less dialog from the dialog layout with a transparent
         * background. The message is read from the arguments rather than from the field, the
         * negative button is removed from the layout, and the positive button, labelled "Aceptar",
         * only dismisses.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());
            // The no-title feature is requested before setContentView, because window features
            // must be set before content is added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            texto = (TextView) dialog.findViewById(R.id.texto);
            titulo = (TextView) dialog.findViewById(R.id.titulo);
            botonPositive = (Button) dialog.findViewById(R.id.botonPositive);
            botonNegative = (Button) dialog.findViewById(R.id.botonNegative);
            texto.setText(getArguments().getString("dialogo"));
            botonPositive.setText("Aceptar");
            botonPositive.setBackground(null);
            botonPositive.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            botonNegative.setVisibility(View.GONE);
            dialog.show();
            botonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * The progress dialog is hidden before a new CustomDialogFragment is shown in this fragment's
     * child fragment manager under an empty tag.
     */
    public void showError(String text) {
        pd.hideDialog();
        dialog = new CustomDialogFragment(text, "invalid card");
        dialog.show(getChildFragmentManager(), "");
    }

    /**
     * toggleSoftInput toggles rather than only shows: if the keyboard is already up, this call
     * hides it.
     */
    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Does nothing when no view in the activity holds focus, since the window token comes from the
     * focused view.
     */
    public void hideKeyBoard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
