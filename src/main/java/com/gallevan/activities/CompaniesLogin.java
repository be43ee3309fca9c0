/*
 * Drives the company sign-in screen: it checks the typed email and password, hands them to the
 * shared credential object and starts a cloud login, then reacts to property changes fired by the
 * shared credential and status objects. Login results arrive as "logStatus" events, the user's
 * state as "status" events and password-recovery results as "logPassword" events. Each event
 * either shows a message or opens the next screen with that state passed along. The progress
 * dialog is set up once in onCreate, shown when a login starts and dismissed by whichever event
 * ends the attempt.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.CloudHandler;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.UserCredential;
import com.gallevan.models.UserData;
import com.gallevan.models.UserStatus;
import com.parse.ParseUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompaniesLogin extends AppCompatActivity implements View.OnClickListener, PropertyChangeListener {

    CloudHandler cloudHandler;
    UserCredential userCredential;
    UserStatus userStatus;

    CustomDialogFragment customDialog;
    private Dialog pd;
    Button loginButton;
    EditText editTextEmail;
    EditText editTextPassword;

    String email;
    String password;
    TextView buttonForgetPassword;
    ToastMessages message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companies_login);
        setUpProgressDialog();
        message = new ToastMessages(this);
        loginButton = (Button) findViewById(R.id.loginButton);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        buttonForgetPassword = (TextView) findViewById(R.id.buttonForgetPassword);
        LinearLayout linearOnBack = (LinearLayout) findViewById(R.id.linearOnBack);
        loginButton.setOnClickListener(this);
        buttonForgetPassword.setOnClickListener(this);
        linearOnBack.setOnClickListener(this);
        openKeyboard(editTextEmail);

        CloudHandler.initCloudHandler();
        cloudHandler = CloudHandler.getInstance();

        userCredential = UserCredential.getInstance();
        userStatus = UserStatus.getInstance();


        // Both shared objects are reset before this activity registers, so any change events the
        // resets raise are not delivered here. Values left over from an earlier session are also
        // cleared.
        userCredential.reset();
        userStatus.reset();

        // Registration is undone in onDestroy, which keeps these instances from calling back into
        // a destroyed activity.
        userCredential.addChangeListener(this);
        userStatus.addChangeListener(this);

    }

    /**
     * Both fields are refreshed on every attempt, and validateEmail reads the email field, so this
     * must run before validateEmail. Surrounding spaces in a password are removed, so " abc " is
     * sent as "abc".
     */
    private void trimInputs() {
        email = editTextEmail.getText().toString().trim();
        password = editTextPassword.getText().toString().trim();
    }

    private boolean validateEmail() {
        String EMAIL_PATTERN = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * The three checks stop at the first failure, marking that field and refocusing it. Only when
     * all three pass are the credentials stored, the spinner shown and the cloud login started.
     * The result comes back later through propertyChange.
     */
    public void doLogin() {

        trimInputs();

        if (email.isEmpty()) {
            editTextEmail.setError(getString(R.string.required_input));
            openKeyboard(editTextEmail);
            return;
        }

        if (!validateEmail()) {
            editTextEmail.setError(getString(R.string.formatoCorreo));
            openKeyboard(editTextEmail);
            return;
        }

        if (password.isEmpty()) {
            editTextPassword.setError(getString(R.string.required_input));
            openKeyboard(editTextPassword);
            return;
        }

        userCredential.setEmail(email);
        userCredential.setPassword(password);

        showProgressDialog();
        hideKeyBoard();

        cloudHandler.login();
    }

    /**
     * Only the email is checked here. No progress dialog is shown, and the reply arrives as a
     * "logPassword" event.
     */
    private void doRestorePassword() {

        trimInputs();

        if (email.isEmpty()) {
            editTextEmail.setError(getString(R.string.password_recover_email_indication));
            openKeyboard(editTextEmail);
            return;
        }

        if (validateEmail()) {

            cloudHandler.restorePassword(email);

        } else {
            editTextEmail.setError(getString(R.string.formatoCorreo));
            openKeyboard(editTextEmail);
        }

    }

    public void showProgressDialog() {
        pd.show();
    }

    /**
     * Dismissing is harmless when the dialog is not showing, so every event branch can call this
     * without checking.
     */
    public void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        // The three checks are independent ifs. The back area is matched by id because no field
        // keeps a reference to it.
        if (v == buttonForgetPassword) {
            doRestorePassword();
        }

        if (v == loginButton) {
            doLogin();
        }

        if (v.getId() == R.id.linearOnBack) {
            onBackPressed();
        }
    }

    private void setUpProgressDialog() {
        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);

    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

        // Events are matched by property name and then by the string form of the new value.
        // Unknown property names are ignored.
        switch (event.getPropertyName()) {

            case "logStatus":

                switch (event.getNewValue().toString()) {

                    // These three values all end the attempt with the same invalid-email message.
                    case "invalido":
                        hideProgressDialog();
                        message.showMessage(getString(R.string.correoInvalido));
                        break;

                    case "login":
                        // CloudHandler.login() has already asked for the user status.
                        break;

                    case "logout-incorrect":
                        hideProgressDialog();
                        message.showMessage(getString(R.string.correoInvalido));
                        break;

                    case "logout-parse":
                        hideProgressDialog();
                        message.showMessage(getString(R.string.correoInvalido));
                        break;

                    default:
                        // any other value is the username resolved for the entered email
                        userCredential.setUsername(event.getNewValue().toString());
                        cloudHandler.login();
                        break;
                }

                break;

            case "status":

                switch (event.getNewValue().toString()) {

                    // Each of the five known states records the current Parse user and its object
                    // id in UserData, then opens MainActivity with the state string as the "extra"
                    // extra. For example, "viaje" reaches MainActivity as extra = "viaje".
                    case "libre":
                        UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                        UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                        goToScreen(MainActivity.class,event.getNewValue().toString());
                        break;

                    case "viaje":
                        UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                        UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                        goToScreen(MainActivity.class,event.getNewValue().toString());
                        break;

                    case "pago":
                        UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                        UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                        goToScreen(MainActivity.class,event.getNewValue().toString());
                        break;

                    case "calificar":
                        UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                        UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                        goToScreen(MainActivity.class,event.getNewValue().toString());
                        break;

                    case "trip_on_stack":
                        UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                        UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                        goToScreen(MainActivity.class,event.getNewValue().toString());
                        break;

                    default:
                        // Any state not listed shows a no-connection dialog. The dialog is skipped
                        // while the activity is finishing.
                        if (!isFinishing()) {
                            setUpDialog(R.string.tituloNoHayConexion, R.string.textoHayProblema, R.string.botonEnviarCorreo);
                        }
                        break;
                }
                // Runs for every status value, including the ones that have already started
                // MainActivity.
                hideProgressDialog();
                break;

            case "logPassword":

                switch (event.getNewValue().toString()) {

                    case "exito":
                        message.showMessage(getString(R.string.modificarContrasena));
                        break;

                    case "userNotFound":
                        // The two strings are joined directly, so the support address follows the
                        // not-found text.
                        message.showMessage(getString(R.string.login_email_not_found) + getString(R.string.support_email));
                        break;

                    default:
                        message.showMessage(getString(R.string.password_recover_failed));
                        break;
                }

                hideProgressDialog();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyBoard();
        goToScreen(LoadingActivity.class, null);
    }

    /**
     * Finishing after startActivity removes this login screen, so pressing back on the next screen
     * does not return here. A null extra adds no "extra" entry to the intent.
     */
    private void goToScreen(Class mClass , @Nullable String extra) {
        Intent intent = new Intent(CompaniesLogin.this, mClass);
        if (extra != null)
            intent.putExtra("extra", extra);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideKeyBoard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userCredential.removeChangeListener(this);
        userStatus.removeChangeListener(this);
    }

    /**
     * customDialog is assigned only in setUpDialog.
     */
    public void closeDialog(View view) {
        customDialog.dismiss();
    }

    private void setUpDialog(int title, int text, int buttonText) {

        customDialog = CustomDialogFragment.newInstance(title, text, "", buttonText);
        // Not cancelable, so the dialog closes only through its own controls.
        customDialog.setCancelable(false);
        customDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Focus moves to the field first so that the keyboard types into it.
     */
    private void openKeyboard(View v) {
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyBoard() {
        // The window token comes from the focused view. With nothing focused, the keyboard is left
        // as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
