/*
 * Builds a full-screen, title-less dialog from dialog_layout with a title, a message and two
 * buttons. Callers set the texts first, either with setDefaultTextContent or the individual
 * setters. They then call createContent, which sets the layout, looks up the views and applies the
 * texts. Only after that may show or the visibility setters be used, because the buttons are null
 * until then. The positive button's background is replaced to match: both bottom corners are
 * rounded when it stands alone, and only the bottom-right one when the negative button is shown.
 */
package com.gallevan.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallevan.R;

public class CustomDialog {

    /**
     * Used to build the Dialog and to resolve the accept string and the primary-dark colour.
     */
    Context context;
    private Dialog dialog;
    private TextView titleTextView;
    private TextView messageTextView;
    private String titleText;
    private String messageText;

    private String negativeButtonText;
    private String positiveButtonText;
    /**
     * Exposed publicly and null until createContent runs initViews.
     */
    public Button negativeButton;
    public Button positiveButton;

    public CustomDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
    }


    public void createContent(){
        // The order matters: the content view must be set before initViews can find the views, and
        // the views must exist before setTextContent writes to them.
        setLayout();
        initViews();
        setTextContent();
        // A lone positive button keeps the rounding of both bottom corners from setTextContent.
        if (negativeButtonText != null) {
            setPositiveButtonRightRounded();
        }
    }

    private void setLayout(){
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        // Touches outside no longer dismiss the dialog, but cancelable keeps its default, so the
        // back key still can.
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null) {
            // Stretches the window to the full screen with a transparent background, so only what
            // dialog_layout draws is visible.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    private void initViews(){
        titleTextView = (TextView) dialog.findViewById(R.id.titulo);
        messageTextView = (TextView) dialog.findViewById(R.id.texto);
        negativeButton = (Button) dialog.findViewById(R.id.botonNegative);
        positiveButton = (Button) dialog.findViewById(R.id.botonPositive);
    }

    private void setTextContent(){
        // titleText must be set before createContent. An empty title hides the title view instead
        // of leaving a blank line.
        if (titleText.isEmpty()){
            titleTextView.setVisibility(View.GONE);
        }else {
            titleTextView.setText(titleText);
        }

        // A null negative text hides that button. Through setNegativeButtonVisibility this also
        // rounds both bottom corners of the positive button, and createContent then skips the
        // right-only rounding.
        if (negativeButtonText == null){
            setNegativeButtonVisibility(View.GONE);
        }else{
            negativeButton.setText(negativeButtonText);
        }

        messageTextView.setText(messageText);
        positiveButton.setText(positiveButtonText);
    }

    /**
     * Fills the title and both button texts, but the message still has to be set separately.
     */
    public void setDefaultTextContent(){
        setTitleText("Aviso");
        setNegativeButtonText("No");
        setPositiveButtonText(context.getString(R.string.aceptar));
    }

    public void show(){
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }
    public void setPositiveButtonText(String positiveButtonText){
        this.positiveButtonText = positiveButtonText;
    }


    public void setNegativeButtonText(@Nullable String negativeButtonText){
        this.negativeButtonText = negativeButtonText;
    }

    /**
     * Callable only after createContent. GONE also rounds both bottom corners of the positive
     * button. VISIBLE or INVISIBLE only change the negative button and leave the positive button's
     * shape as it was.
     */
    public void setNegativeButtonVisibility(int visibilityType){
        if (visibilityType == View.GONE){
            setPositiveButtonBottomRounded();
        }
        negativeButton.setVisibility(visibilityType);
    }

    public void setPositiveButtonVisibility(int visibilityType){
        positiveButton.setVisibility(visibilityType);
    }

    /**
     * Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so 15 in the
     * last four slots rounds both bottom corners.
     */
    private void setPositiveButtonBottomRounded(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[] { 0, 0, 0, 0, 15, 15, 15, 15});
        drawable.setColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));

        positiveButton.setBackground(drawable);
    }
    /**
     * Uses the same radius order, with 15 only in the bottom-right pair. createContent uses this
     * shape when a negative button text is set.
     */
    private void setPositiveButtonRightRounded(){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[] { 0, 0, 0, 0, 15, 15, 0, 0});
        drawable.setColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
        positiveButton.setBackground(drawable);
    }
}
