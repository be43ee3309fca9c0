/*
 * Reuses the leave-comment layout as a free-text screen for a support problem and returns the text
 * as an activity result. onCreate adapts that layout: a multiline field with its own hint, the
 * skip button hidden, the done icon shown and the keyboard opened. Both exits call setResult first
 * and then closeScreen, which hides the keyboard before finishing.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;

/**
 * Asks for the text of a support report, on the same screen as the note to the driver. Result:
 * RESULT_OK with the text in "problemDescription", or RESULT_CANCELED when the user goes back.
 */
public class SupportProblemDescription extends AppCompatActivity implements View.OnClickListener {

    private EditText leaveCommentEditText;
    private TextView skipAndEditButton;
    private LinearLayout backButton;
    private ImageView doneImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_comment);
        leaveCommentEditText = (EditText) findViewById(R.id.leaveCommentEditText);
        skipAndEditButton = (TextView) findViewById(R.id.skipAndEditButton);
        backButton = (LinearLayout) findViewById(R.id.backButton);
        doneImageView = (ImageView) findViewById(R.id.doneImageView);

        leaveCommentEditText.setHint(R.string.support_problem_description_hint);
        // Lets the description wrap over several lines instead of scrolling on one.
        leaveCommentEditText.setSingleLine(false);
        // A report can't be skipped, so only done is shown.
        skipAndEditButton.setVisibility(View.GONE);
        doneImageView.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(this);
        doneImageView.setOnClickListener(this);
        // The keyboard opens with the screen, and the window resizes so the done icon stays
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onClick(View v) {
        if (v == doneImageView) {
            // Trimmed, so a text of only spaces counts as empty and the screen stays open.
            String problemDescription = leaveCommentEditText.getText().toString().trim();
            if (problemDescription.isEmpty()) {
                leaveCommentEditText.setError(getString(R.string.required_input));
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("problemDescription", problemDescription);
            // Set before closeScreen calls finish, so the caller receives this intent.
            setResult(Activity.RESULT_OK, intent);
            closeScreen();
        } else if (v == backButton) {
            // Routed through onBackPressed so the back arrow and the system back both return
            // RESULT_CANCELED.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        closeScreen();
    }

    private void closeScreen() {
        // Uses the field's window token to close the keyboard before finish, so it does not stay
        // up over the caller's screen.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(leaveCommentEditText.getWindowToken(), 0);
        finish();
    }
}
