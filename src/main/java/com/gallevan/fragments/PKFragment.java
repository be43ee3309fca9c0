/*
 * Card-entry screen hosted by PKActivity. It inflates the add-card layout, sizes the
 * accepted-cards image and the field holder from the screen width, focuses the card number field
 * and asks the activity to show the keyboard. Saving checks the fields through FieldHolder and
 * splits the expiry text into month and year. It then builds a CardModel with PaymentHandler's
 * card type and number, stores the card and the activity in PaymentHandler's static state, and
 * opens InfoCardActivity. Invalid input goes to the activity's dialog instead, and back hides the
 * keyboard and finishes the activity.
 */
package com.gallevan.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.activities.InfoCardActivity;
import com.gallevan.activities.PKActivity;
import com.gallevan.control.PaymentHandler;
import com.gallevan.models.CardModel;
import com.gallevan.paymentkit.Utils.ViewUtils;
import com.gallevan.paymentkit.views.CardNumEditText;
import com.gallevan.paymentkit.views.FieldHolder;

public class PKFragment extends Fragment {

    /**
     * Fraction of the screen width given to the field holder; the remaining fraction becomes the
     * left margin of the accepted-cards image.
     */
    public static final float INPUT_WIDTH = .94f;
    private final String HIDE_KEYBOARD="HIDE_KEYBOARD";
    private final String SHOW_KEYBOARD="SHOW_KEYBOARD";
    private ImageView mAcceptedCardsImg;
    private FieldHolder mFieldHolder;
    /**
     * Set only in onAttach, when the attaching context is a PKActivity; both listeners,
     * onViewCreated and setupViews call through it.
     */
    private PKActivity activity;
    private CardNumEditText cardNumEditText;


    private View.OnClickListener mSaveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideSoftKeyboard(getActivity());
            // The keyboard is hidden before validation, so it is down whether the card is saved or
            // the error dialog appears.
            if (mFieldHolder.isFieldsValid()) {
                saveCard();
            } else {
             activity.setUpDialog("invalid card",R.string.dialog_payments_title,R.string.pk_error_invalid_card_no,R.string.aceptar);
            }
        }
    };
    private View.OnClickListener mBackBtnListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.toggleKeyboard(HIDE_KEYBOARD,cardNumEditText);
            activity.finish();

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PKActivity) {
            this.activity = (PKActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_credit_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout imageViewGuardarTarjeta = (LinearLayout) view.findViewById(R.id.imageViewGuardarTarjeta);
        LinearLayout imageViewAtras=(LinearLayout) view.findViewById(R.id.imageViewAtras);
        mAcceptedCardsImg = (ImageView) view.findViewById(R.id.accepted_cards);
        mFieldHolder = (FieldHolder) view.findViewById(R.id.field_holder);
        imageViewGuardarTarjeta.setOnClickListener(mSaveBtnListener);
        imageViewAtras.setOnClickListener(mBackBtnListener);
        cardNumEditText = (CardNumEditText) view.findViewById(R.id.credit_card_no);
        // A title-less dialog with the progress layout and a transparent window background, which
        // touches outside it do not cancel.
        final Dialog pd = new Dialog(activity);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new  ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);
        setupViews();
    }

    private void setupViews() {
        // On a screen 1080 pixels wide, the margin is (int)(1080 * 0.06) = 64 and the field holder
        // width is (int)(1080 * 0.94) = 1015, both truncated toward zero.
        ViewUtils.setMarginLeft(mAcceptedCardsImg, (int) (ViewUtils.getScreenWidth(getActivity()) * (1 - INPUT_WIDTH)));
        ViewUtils.setWidth(mFieldHolder, (int) (ViewUtils.getScreenWidth(getActivity()) * INPUT_WIDTH));
        cardNumEditText.requestFocus();
        activity.toggleKeyboard(SHOW_KEYBOARD,cardNumEditText);
    }

    public void saveCard() {

        // The expiry text is split at its first slash. For "12/25", indexOf gives 2 and year
        // becomes "/25". Month takes the first 5 - 3 = 2 characters, "12", and dropping the slash
        // leaves year as "25". Text without a slash makes indexOf return -1, and substring then
        // throws.
        String str_selected_date = mFieldHolder.getExpirationEditText().getText().toString();
        String year = str_selected_date.substring(str_selected_date.indexOf("/"));
        String month = str_selected_date.substring(0, str_selected_date.length() - year.length());
        year = year.substring(1);
        // Concatenating with an empty string turns whatever getCardType returns into its string
        // form.
        String type_card=PaymentHandler.getCardType()+"";
        CardModel objCard = new CardModel(type_card, month, PaymentHandler.getCardNumber(), year , mFieldHolder.getCVVEditText().getText().toString());
        // The activity and the new card both go into PaymentHandler's static state before
        // InfoCardActivity is started.
        PaymentHandler.setPkActivity((PKActivity) getActivity());
        PaymentHandler.setObjCard(objCard);
        Intent intent = new Intent(getActivity(), InfoCardActivity.class);
        startActivity(intent);
    }


}
