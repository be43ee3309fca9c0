/*
 * Runs sign-up for a new user: the form is prefilled from FacebookHandler, validated when Register
 * is pressed, and sent as a parameter map to FacebookPresenter. The presenter calls back through
 * the FacebookContract.View methods to show progress, show callouts or open another screen. The
 * result arrives separately as property changes from the shared UserStatus object. A known status
 * value moves the user to MainActivity with that value as the "fragment" extra, and any other
 * value shows an error dialog. init resets UserStatus and registers the listener, and onDestroy
 * removes the listener again.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.contract.FacebookContract;
import com.gallevan.control.FacebookHandler;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.init.App;
import com.gallevan.listeners.CustomTextWatcher;
import com.gallevan.models.UserData;
import com.gallevan.models.UserStatus;
import com.gallevan.presenter.FacebookPresenter;
import com.parse.ParseUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity implements PropertyChangeListener,
                                                                    View.OnClickListener,
                                                                    FacebookContract.View {
    /*******************/
    /***  VARIABLES  ***/
    /*******************/

    //EditText's
    EditText nameEditText, lastNameEditText, emailEditText, promoCodeEditText;

    //LinearLayout's
    LinearLayout linearOnClean;

    //Buttons
    Button buttonCancel, buttonRegister;

    /**
     * Trimmed form values; phone never comes from the form and is set only from FacebookHandler in
     * fillFormFromBundle.
     */
    String lastName, name, email, phone, promoCode;
    UserStatus userStatus;
    ToastMessages message;
    Context context;
    /**
     * Back-navigation state read by OnBackStates; both of its recognized values lead to
     * LoadingActivity.
     */
    private String step ="";

    private FacebookHandler facebookHandler;
    private FacebookPresenter facebookPresenter;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        //Variables inicio - initialize data
        init();
    }

    //Variables inicio - initialize data
    private void init() {
        nameEditText = (EditText)findViewById(R.id.nameEditText);
        lastNameEditText = (EditText)findViewById(R.id.lastnameEditText);
        emailEditText = (EditText)findViewById(R.id.emailEditText);
        promoCodeEditText = (EditText) findViewById(R.id.promoCodeEditText);
        LinearLayout linearOnBack = (LinearLayout)findViewById(R.id.linearOnBack);
        linearOnClean = (LinearLayout)findViewById(R.id.linearOnClean);
        buttonRegister = (Button)findViewById(R.id.buttonRegister);
        buttonCancel = (Button)findViewById(R.id.buttonCancel);
        message = new ToastMessages(RegisterActivity.this);

        linearOnBack.setOnClickListener(this);
        linearOnClean.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        nameEditText.addTextChangedListener(new CustomTextWatcher(linearOnClean));
        lastNameEditText.addTextChangedListener(new CustomTextWatcher(linearOnClean));
        promoCodeEditText.addTextChangedListener(new CustomTextWatcher(linearOnClean));
        emailEditText.addTextChangedListener(new CustomTextWatcher(linearOnClean));

        userStatus = UserStatus.getInstance();

        setUpLoadingDialog();

        //Dar foco al primer editText
        nameEditText.requestFocus();

        //Screen Keyboard All CAPS
        setUpAllCapsForName();

        facebookPresenter = new FacebookPresenter(this);
        facebookHandler = FacebookHandler.getInstance();

        // Runs after facebookHandler is obtained, because the prefill reads from it.
        fillFormFromBundle();

        //Reset userStatus and Add PropertyChange Listener - Resetear userStatus y agregar PropertyChange Listener
        userStatus.reset();
        // The reset happens before the listener is added, so this activity only receives status
        // changes made after the reset; the listener stays registered until onDestroy.
        userStatus.addChangeListener(this);
    }

    private void setUpLoadingDialog() {
        progressDialog = new Dialog(RegisterActivity.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.my_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    //Click en EditText de nombre y apellido, cambiar teclado a todo mayusculas - Screen Keyboard All CAPS
    private void setUpAllCapsForName() {
        // setFilters replaces any existing filters, so typed or pasted letters become upper case
        // in both name fields.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        lastNameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        //Mostrar teclado
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void fillFormFromBundle() {
        // Each value is copied from FacebookHandler's getters, which must not return null because
        // isEmpty() is called on them; phone appears in no field but is kept for doSignUp.
        name = (facebookHandler.getUserName().isEmpty()) ? "" : facebookHandler.getUserName();
        lastName = (facebookHandler.getUserLastName().isEmpty()) ? "" : facebookHandler.getUserLastName();
        email = (facebookHandler.getUserEmail().isEmpty()) ? "" : facebookHandler.getUserEmail();
        phone = (facebookHandler.getUserPhone().isEmpty()) ? "" : facebookHandler.getUserPhone();

        nameEditText.setText(name);
        lastNameEditText.setText(lastName);
        emailEditText.setText(email);
    }

    //onResume with fragments
    @Override
    protected void onResume() {
        super.onResume();
        super.onResumeFragments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // UserStatus comes from getInstance() and is shared, so the listener is removed here to
        // keep later status changes from calling into this finished activity.
        userStatus.removeChangeListener(this);
    }

    //Back button below the smartphone - Boton de regreso inferior del smartphone
    @Override
    public void onBackPressed() {
        // The system back key takes the same route as the on-screen back area.
        OnBackStates();
    }

    //On Back's States - Estados del efecto de regreso
    public void OnBackStates() {
        // Both known steps go to LoadingActivity and finish this screen; any other step value does
        // nothing.
        switch (step) {
            case ""://Case0 - Caso 0
                goToScreen(LoadingActivity.class);
                break;
            case "registerFragment"://Case1 - Caso 1
                step = "";
                goToScreen(LoadingActivity.class);
                break;
        }
    }

    //OnClick methods
    @Override
    public void onClick(View v) {
        // Dispatches on view id: the clean area empties the form, Cancel returns to
        // LoadingActivity, and Register starts validation.
        switch (v.getId()) {
            case R.id.linearOnBack:
                OnBackStates();
                break;
            case R.id.linearOnClean: //Clear all boxes and return focus to first edittext
                cleanForm();
                break;
            case R.id.buttonCancel:
                goToScreen(LoadingActivity.class);
                break;
            case R.id.buttonRegister:
                prepareSignup();
                break;
        }
    }

    /**
     * Inputs are trimmed first so that the empty check and the email pattern see the final values.
     * The request is sent only when every required field is filled and the email matches;
     * otherwise the email field gets a format error and focus.
     */
    private void prepareSignup() {
        trimInputs();
        if (areEmptyFields())
            return;
        if (validateEmail())
            doSignUp();
        else {
            emailEditText.setError(getString(R.string.formatoCorreo));
            emailEditText.requestFocus();
        }
    }

    private void trimInputs(){
        name = nameEditText.getText().toString().trim();
        lastName = lastNameEditText.getText().toString().trim();
        email = emailEditText.getText().toString().trim().toLowerCase();
        promoCode = promoCodeEditText.getText().toString().trim().toUpperCase();
    }

    /**
     * Every empty required field is marked, not just the first, and because each mark also
     * requests focus, focus ends on the last empty one; with name and email both empty, the email
     * field holds focus. The promo code is optional and is not checked.
     */
    private Boolean areEmptyFields() {
        Boolean isEmptyFields = false;
        if (name.isEmpty()){
            showRequiredField(nameEditText);
            isEmptyFields = true;
        }
        if (lastName.isEmpty()) {
            showRequiredField(lastNameEditText);
            isEmptyFields = true;
        }
        if (email.isEmpty()) {
            showRequiredField(emailEditText);
            isEmptyFields = true;
        }
        return isEmptyFields;
    }

    private void showRequiredField(EditText editText) {
        editText.setError("Campo obligatorio");
        editText.requestFocus();
    }

    private void doSignUp() {
        HashMap<String,Object> params = new HashMap<>();

        // The phone value fills both username and phoneNumber, so both are empty when
        // FacebookHandler held no phone.
        params.put("platform", "android");
        params.put("name",name);
        params.put("lastName",lastName);
        params.put("email",email);
        params.put("username", phone);
        params.put("phoneNumber", phone);

        // Optional keys are added only when non-empty, so a blank promo code or a missing Facebook
        // id leaves the key out of the map instead of sending an empty string.
        if (!facebookHandler.getUserFacebookId().isEmpty())
            params.put("facebookId",facebookHandler.getUserFacebookId());

        if (!promoCode.isEmpty()){
            params.put("promoCode", promoCode);
        }

        // The device id is looked up at this moment, and the literal "accountKit" is passed as the
        // third argument to the presenter.
        facebookPresenter.performUserSignup(params, getPhoneDeviceId(), "accountKit");
    }

    /**
     * Returns the telephony device id only when READ_PHONE_STATE is already granted. Without the
     * permission, both branches just request it, mTelephony stays null and the empty string is
     * returned at once, so the current sign-up goes ahead with an empty id.
     */
    private String getPhoneDeviceId() {
        String deviceId = "";
        TelephonyManager mTelephony = null;
        // verificar si el permiso fue otorgado -  Check it permission is granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation? - Deberiamos mostrar una explicacion?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                showPermissionDialog();
            } else {
                // No explanation needed, we can request the permission.
                // No es necesaria una explicación, podemos solicitar el permiso.
                showPermissionDialog();
            }
        } else {
            //El permiso se ha aceptado previamente
            //permission is available, get the phone id
            mTelephony = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (mTelephony != null) {
            deviceId = mTelephony.getDeviceId();
        }
        return deviceId;
    }

    private void showPermissionDialog() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
    }

    /**
     * Request code that identifies this permission request in the result callback.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1259;

    /**
     * Empties every field, the promo code included, then puts focus and the soft keyboard back on
     * the name field.
     */
    private void cleanForm() {
        nameEditText.setText("");
        lastNameEditText.setText("");
        emailEditText.setText("");
        promoCodeEditText.setText("");

        // The field is made focusable in touch mode and asked for focus from touch, so it can take
        // focus while the device is in touch mode.
        nameEditText.setFocusableInTouchMode(true);
        nameEditText.requestFocusFromTouch();
        nameEditText.requestFocus();

        //Mostrar el teclado
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEditText, 0);
    }

    //To show the next screen and kill the current activity
    private void goToScreen(Class<?> screen) {
        // Because this activity finishes, pressing back on the next screen does not return to the
        // form.
        startActivity(new Intent(this, screen));
        finish();
    }

    /**
     * Same as goToScreen above, but a non-null fragment name is passed on as the "fragment" extra.
     */
    private void goToScreen(Class<?> screen, String fragment) {
        Intent intent = new Intent(this, screen);
        if (fragment != null)
            intent.putExtra("fragment", fragment);
        startActivity(intent);
        finish();
    }

    //to close the CustomDialogFragment without affecting the parent activity
    public void closeDialog(View v) {
        // Dismisses the dialog created by setUpDialog; the field is set only after that method has
        // run.
        customDialogFragment.dismiss();
    }

    //CustomDialogFragment
    CustomDialogFragment customDialogFragment;

    //to call the CustomDialogFragment
    private void setUpDialog(int title, int textoHayProblema, int textBtnBack) {
        // The third text argument is an empty string, and the dialog cannot be cancelled by back
        // or an outside touch, so it has to be dismissed in code, for example by closeDialog.
        customDialogFragment = CustomDialogFragment.newInstance(title, textoHayProblema, "", textBtnBack);
        customDialogFragment.setCancelable(false);
        customDialogFragment.show(getSupportFragmentManager(), "");
    }

    //Validate email to Signup fields
    private boolean validateEmail() {
        String CorreoPattern = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(CorreoPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void fillSignupForm() {

    }

    @Override
    public void performAccountKitLogin() {

    }

    /**
     * Asks the App instance to register the user; the application context must be this app's App
     * class for the cast to succeed.
     */
    @Override
    public void registerUserInstallation() {
        ((App) getApplicationContext()).registerUser();
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    @Override
    public void showCallout(int titleTextID, String message) {
        String title = getString(titleTextID);
        showDialog(title, message);
    }

    @Override
    public void manageProgressDialog(String action) {
        // Any action other than "hide" shows the dialog, so "show" or any other string displays
        // it.
        if (progressDialog != null) {
            if (action.contentEquals("hide"))
                progressDialog.dismiss();
            else
                progressDialog.show();
        }
    }

    @Override
    public void openActivity(Class activityClass) {
        // Unlike goToScreen, this passes no extras; it still finishes this activity after starting
        // the new one.
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        finishActivity();
    }

    private void showDialog(String title, String message) {
        // Uses the helpers CustomDialog, a different class from the fragments CustomDialog held in
        // the customDialog field; its OK button only closes the dialog.
        final com.gallevan.helpers.CustomDialog customDialog = new com.gallevan.helpers.CustomDialog(this);

        customDialog.setTitle(title);
        customDialog.setMessage(message);
        customDialog.setPositiveButtonText(getString(R.string.profile_ok_buttom));

        customDialog.show();
        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dialog.dismiss();
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        String prop = propertyChangeEvent.getPropertyName();

        // The new value is converted with toString(), so every property event must carry a
        // non-null value.
        String newValue = propertyChangeEvent.getNewValue().toString();

        if (prop.contentEquals("status")) {
            // Each known status stores the current Parse user and its object id in UserData, then
            // opens MainActivity with the status as the "fragment" extra; "pago", for example,
            // opens MainActivity with fragment "pago" and finishes this screen.
            switch (newValue) {
                case "libre":
                    UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                    UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                    goToScreen(MainActivity.class, "libre");
                    break;

                case "pago":
                    UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                    UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                    goToScreen(MainActivity.class, "pago");
                    break;

                case "viaje":
                    UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                    UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                    goToScreen(MainActivity.class, "viaje");
                    break;

                case "calificar":
                    UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                    UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                    goToScreen(MainActivity.class, "calificar");
                    break;

                case "trip_on_stack":
                    UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
                    UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
                    goToScreen(MainActivity.class, "trip_on_stack");
                    break;

                default:
                    // Any other status shows the apology dialog, which is skipped once the
                    // activity is finishing.
                    if (!isFinishing())
                        setUpDialog(R.string.we_are_sorry, R.string.textoHayProblema, R.string.botonEnviarCorreo);
                    break;
            }
        }
    }

    CustomDialog customDialog;

    private void prepareCustomDialog(final String caso, String mensaje) {
        customDialog = new CustomDialog(this);
        customDialog.setMessageText(mensaje);
        customDialog.setPositiveButtonText(getString(R.string.aceptar));
        customDialog.createContent();
        customDialog.setNegativeButtonVisibility(View.GONE);
        customDialog.setPositiveButtonVisibility(View.VISIBLE);
        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (caso.contentEquals("edicionExitosa")) {
                    customDialog.dismiss();
                    finish();
                } else {
                    customDialog.dismiss();
                }
            }
        });
    }
}
