/*
 * Builds a simple custom dialog. The constructor inflates custom_dialog with the title, message,
 * both buttons and the radio group hidden. The setters only store values, and show() reveals each
 * part whose value is non-null, so setters must run before show(). With options, show() adds one
 * radio button per option and disables the positive button. onCheckedChanged then enables it,
 * bolds the chosen option and records its index in selectedOption.
 */
package com.gallevan.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallevan.R;

import java.util.ArrayList;

public class CustomDialog implements RadioGroup.OnCheckedChangeListener {

    /**
     * Index of the chosen option in the list given to setOptions, because each radio button's id
     * is its list position. It stays 0 until a choice is made.
     */
    public int selectedOption;
    private Context context;
    /**
     * Public, like both buttons, so callers can reach the Dialog; no click listener is set on the
     * positive button here.
     */
    public Dialog dialog;
    private String title, message, negativeButtonText, positiveButtonText;
    private TextView textViewTitle,textViewMessage;
    public Button btnPositiveAction,btnNegativeAction;
    private ArrayList<String> radioOptions;
    private RadioGroup radioOptionsGroup;

    public CustomDialog(Context context){

        this.context = context;
        // Every optional part starts null, which show() treats as "leave hidden".
        this.title = null;
        this.message = null;
        this.negativeButtonText = null;
        this.positiveButtonText = null;
        this.radioOptions = null;

        createViews();
    }

    private void createViews() {
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        textViewTitle = (TextView)dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setVisibility(View.GONE);

        textViewMessage = (TextView)dialog.findViewById(R.id.textViewMessage);
        textViewMessage.setVisibility(View.GONE);

        btnNegativeAction = (Button)dialog.findViewById(R.id.btnNegativeAction);
        btnNegativeAction.setVisibility(View.GONE);

        btnPositiveAction = (Button)dialog.findViewById(R.id.btnPositiveAction);
        btnPositiveAction.setVisibility(View.GONE);

        radioOptionsGroup = (RadioGroup)dialog.findViewById(R.id.radioOptionsGroup);
        radioOptionsGroup.setVisibility(View.GONE);


    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setOptions(ArrayList<String> radioOptions) {
        this.radioOptions = radioOptions;
    }

    public void show() {

        if(title != null) {
            textViewTitle.setText(title);
            textViewTitle.setVisibility(View.VISIBLE);
        }
        if(message != null){
            textViewMessage.setText(message);
            textViewMessage.setVisibility(View.VISIBLE);
        }
        if (negativeButtonText != null){
            btnNegativeAction.setText(negativeButtonText);
            btnNegativeAction.setVisibility(View.VISIBLE);
        }
        if (positiveButtonText != null){
            btnPositiveAction.setText(positiveButtonText);
            btnPositiveAction.setVisibility(View.VISIBLE);
        }

        // An empty list runs no iterations, so the positive button stays enabled, the message
        // stays visible and the group stays hidden.
        if (radioOptions != null){

            for (int i = 0; i < radioOptions.size(); i++){

                // While options are shown, the positive button is dimmed to 30 percent and
                // disabled and the message is hidden, so a choice has to be made first.
                btnPositiveAction.setAlpha(0.3f);
                btnPositiveAction.setEnabled(false);

                textViewMessage.setVisibility(View.GONE);

                radioOptionsGroup.setOnCheckedChangeListener(this);
                RadioButton radioButtonOption = new RadioButton(context);
                radioButtonOption.setText(radioOptions.get(i));
                radioButtonOption.setGravity(Gravity.CENTER_VERTICAL);
                radioButtonOption.setTextSize(16);
                radioButtonOption.setPadding(30,40,30,40);
                radioButtonOption.setAllCaps(false);

                // The id equals the index, so checkedId in onCheckedChanged maps straight back to
                // radioOptions.get(checkedId).
                radioButtonOption.setId(i);

                Drawable buttonDrawable = context.getResources().getDrawable(R.drawable.radiobuttons);
                radioButtonOption.setButtonDrawable(buttonDrawable);

                radioButtonOption.setTextColor(0xFF636363);

                radioOptionsGroup.addView(radioButtonOption);
                radioOptionsGroup.setVisibility(View.VISIBLE);
            }
        }

        btnNegativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() notifies any cancel listener set on the dialog before it closes.
                dialog.cancel();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        btnPositiveAction.setAlpha(1f);
        btnPositiveAction.setEnabled(true);

        // Every option is reset to normal weight first, so only the newly checked one ends up
        // bold.
        for(int i = 0; i < group.getChildCount(); ++i) {
            RadioButton r = (RadioButton) group.getChildAt(i);
            r.setTypeface(null, Typeface.NORMAL);
        }

        RadioButton r = (RadioButton) group.findViewById(checkedId);
        r.setTypeface(null, Typeface.BOLD);

        selectedOption = checkedId;
    }
}
