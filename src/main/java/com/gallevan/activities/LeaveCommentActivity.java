/*
 * Lets the user write or edit a note for the driver and returns it to the caller in the "message"
 * extra. Tapping done returns RESULT_OK with the text, while skip, the back control or the system
 * back returns RESULT_CANCELED with LEAVE_COMMENT_CANCELED. On start, the note already stored on
 * the Order singleton decides the layout: a non-empty note is loaded for editing with the done
 * icon showing, and an empty one shows the skip button. A view tag on skipAndEditButton records
 * which mode that button is in. Each text change shows the done icon and scales the text size to
 * the note's length.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.models.Order;

public class LeaveCommentActivity extends AppCompatActivity implements View.OnClickListener,TextWatcher{

    private EditText leaveCommentEditText;
    private TextView skipAndEditButton;
    private LinearLayout backButton;
    private ImageView doneImageView;
    private InputMethodManager inputMethodManager;
    /**
     * Mode and keyboard keys are plain strings compared with contentEquals in onClick,
     * toggleSkipEditButton and toggleKeyboard.
     */
    String EDIT_MODE = "EDIT_MODE";
    String LEAVE_COMMENT_CANCELED = "LEAVE_COMMENT_CANCELED";
    private String HIDE_KEYBOARD="HIDE_KEYBOARD";
    private String SHOW_KEYBOARD="SHOW_KEYBOARD";
    private String SKIP_MODE="SKIP_MODE";
    private String DONE_MODE="DONE_MODE";

    /**
     * Empty until done is tapped. The local variable in analyzeOrderForMessages shadows this
     * field, so loading an existing note leaves this field unset.
     */
    private String noteToDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_comment);
        leaveCommentEditText=(EditText)findViewById(R.id.leaveCommentEditText);
        skipAndEditButton=(TextView)findViewById(R.id.skipAndEditButton);
        backButton=(LinearLayout) findViewById(R.id.backButton);
        doneImageView=(ImageView)findViewById(R.id.doneImageView);
        // Starting size only; onTextChanged resets it from the note's length on every edit.
        leaveCommentEditText.setTextSize(26);
        leaveCommentEditText.setSingleLine(false);
        inputMethodManager=(InputMethodManager) leaveCommentEditText
                .getContext()
                .getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        skipAndEditButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        doneImageView.setOnClickListener(this);
        leaveCommentEditText.addTextChangedListener(this);
        noteToDriver="";
        analyzeOrderForMessages();
    }

    /**
     * A null note from the Order matches neither branch, so neither UI setup runs.
     */
    private void analyzeOrderForMessages() {
        Order currentOrder=Order.getInstance();
        String noteToDriver=currentOrder.getNoteToDriver();
        if(noteToDriver!=null){
            if(!noteToDriver.isEmpty()){
                setUIForAttachedMessage(noteToDriver);
            }else{
                setUIForEmptyMessage();
            }
        }
    }

    @Override
    public void onClick(View v){
        if(v==skipAndEditButton){
            // The tag is written by setUIForAttachedMessage or setUIForEmptyMessage; SKIP_MODE
            // cancels, any other tag makes the text editable.
            if(skipAndEditButton.getTag(R.id.lave_comment_skip_edit_id).toString().contentEquals(SKIP_MODE )){
                setCanceledComment();
            }else{
                setCommentEditable();
            }

        }if(v==doneImageView){
            // The text must be copied before setConfirmedComment, which puts noteToDriver into the
            // result.
            prepareNoteToDriver();
            setConfirmedComment();
        }if(v==backButton){
            setCanceledComment();
        }
    }

    @Override
    public void onBackPressed(){
        setCanceledComment();
    }

    private void prepareNoteToDriver(){
        noteToDriver=leaveCommentEditText.getText().toString();
    }

    private void setCanceledComment() {
        Intent intent=new Intent();
        intent.putExtra("message",LEAVE_COMMENT_CANCELED);
        setResult(Activity.RESULT_CANCELED,intent);
        toggleKeyboard(HIDE_KEYBOARD);
        finish();
    }

    private void setCommentEditable(){
        leaveCommentEditText.setEnabled(true);
        leaveCommentEditText.setSelection(leaveCommentEditText.getText().length());
        toggleSkipEditButton(DONE_MODE);
        toggleKeyboard(SHOW_KEYBOARD);
    }


    private void setConfirmedComment() {
        Intent intent=new Intent();
        intent.putExtra("message",noteToDriver);
        setResult(Activity.RESULT_OK,intent);
        toggleKeyboard(HIDE_KEYBOARD);
        finish();
    }

    private void setUIForAttachedMessage(String noteToDriver) {
        // The tag becomes EDIT_MODE while the button itself is hidden by the DONE_MODE toggle that
        // follows.
        skipAndEditButton.setTag(R.id.lave_comment_skip_edit_id,EDIT_MODE);
        leaveCommentEditText.setText(noteToDriver);
        toggleSkipEditButton(DONE_MODE);
        setCommentEditable();
    }

    private void setUIForEmptyMessage(){
        skipAndEditButton.setTag(R.id.lave_comment_skip_edit_id,SKIP_MODE);
        leaveCommentEditText.setEnabled(true);
        leaveCommentEditText.setOnClickListener(null);
        toggleKeyboard(SHOW_KEYBOARD);
        toggleSkipEditButton(SKIP_MODE);
    }

    /**
     * SKIP_MODE shows the skip label and DONE_MODE shows only the done icon. Any other string
     * shows the button with the edit label.
     */
    private void toggleSkipEditButton(String state){
        if(state.contentEquals(SKIP_MODE)){
            skipAndEditButton.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.GONE);
            skipAndEditButton.setText(R.string.leave_comment_skip_label);
        }else if(state.contentEquals(DONE_MODE)){
            doneImageView.setVisibility(View.VISIBLE);
            skipAndEditButton.setVisibility(View.GONE);
        }
        else
        {
            skipAndEditButton.setText(R.string.leave_comment_edit_label);
            skipAndEditButton.setVisibility(View.VISIBLE);
            doneImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        doneImageView.clearColorFilter();
        toggleSkipEditButton(DONE_MODE);
        // Text size falls as the note grows, e.g. 20 characters gives 30, 60 gives 26, 100 gives
        // 22 and 200 gives 18.
        int noteSize=leaveCommentEditText.getText().length();
        if(noteSize<45){
            leaveCommentEditText.setTextSize(30);
        }else{
            if(noteSize>45&&noteSize<85){
                leaveCommentEditText.setTextSize(26);
            }else{
                if(noteSize>85&&noteSize<140){
                    leaveCommentEditText.setTextSize(22);
                }else{
                    if(noteSize>140){
                        leaveCommentEditText.setTextSize(18);
                    }
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptying the field still leaves the done icon showing.
        if(leaveCommentEditText.getText().toString().isEmpty()){
            toggleSkipEditButton(DONE_MODE);
        }
    }

    /**
     * SHOW_KEYBOARD always shows the keyboard and sets resize mode. Hiding happens only for
     * HIDE_KEYBOARD while the text field is enabled; any other string does nothing.
     */
    public void toggleKeyboard(String mode){
        if(mode.contentEquals(SHOW_KEYBOARD)){
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }else{
            if(mode.contentEquals(HIDE_KEYBOARD)&&leaveCommentEditText.isEnabled()){
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }
}
