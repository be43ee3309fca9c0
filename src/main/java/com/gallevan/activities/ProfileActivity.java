/*
 * Shows and edits the signed-in user's profile: name, last name, email, phone, password reset and
 * photo. onCreate binds the views and, when a session exists, fillViews loads the user's data
 * through ProfileController on a new thread and fills the fields on the main thread. Saves and
 * password resets go through the same controller, and each result ends in a CustomDialog whose tag
 * string decides what its OK button does. A photo goes from the camera permission check to a
 * camera or gallery chooser, back through onActivityResult, is halved in size and saved as a Parse
 * "UserPhoto" object kept in userPhoto. Phone changes are handed to VerifyPhoneNumberActivity,
 * which returns the new number as its result.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallevan.R;
import com.gallevan.control.ProfileHandler;
import com.gallevan.controllers.ProfileController;
import com.gallevan.helpers.CustomDialog;
import com.gallevan.helpers.CustomProgressDialog;
import com.facebook.login.LoginManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ProfileActivity extends Activity implements View.OnClickListener {

    /**
     * Request code for the runtime permission prompt; checkPermissions sends it whatever
     * permission it asks for, and onRequestPermissionsResult matches on it.
     */
    private final int CAMERA_PERMISSION = 1;
    /**
     * Kept apart from 0 and 1, which onActivityResult reads as the camera and gallery request
     * codes chosen in selectPhoto.
     */
    private final int VERIFY_PHONE_REQUEST_CODE = 758;
    private final String HIDE_KEYBOARD = "HIDE_KEYBOARD";
    private final String SHOW_KEYBOARD = "SHOW_KEYBOARD";


    LinearLayout linearBackButton;
    LinearLayout linearEditProfileButton;
    LinearLayout linearSaveProfileInfoButton;

    RoundedImageView imgUserphoto;

    EditText editTextName;
    EditText editTextLastname;
    EditText editTextEmail;

    TextView textViewPhone;
    TextView textViewEditPhone;
    TextView textViewCountryCode;
    TextView textViewPassword;

    TextView editPasswordActionTextView;
    TextView editPhoneActionTextView;

    Button buttonLogout;
    Button buttonCancelEdition;

    ProfileController profileController;
    CustomDialog customDialog;
    CustomProgressDialog customProgressDialog;

    /**
     * Parse object holding the user's photo; fillViews sets it from ProfileHandler's cache, so a
     * later saveImage updates that object instead of creating another.
     */
    ParseObject userPhoto;

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);
        createViews();
        setInputMethodManager();
        // setViewState flips the password and phone rows on each call, so this first call starts
        // that alternation before any data is loaded.
        setViewState("noteditable");
        userPhoto = null;
        initGlobalVariables();
        // Without a session nothing is loaded here; onResume then opens the login screen and
        // closes this one.
        if (profileController.checkIfUserHasSession()) fillViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a logout done elsewhere also sends the user
        // to RegisterActivity's "Login" fragment.
        if (!profileController.checkIfUserHasSession()) openActivity(RegisterActivity.class, "Login", "close");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Recreates the controller and progress dialog if they were nulled, then reloads the
        // user's data from the server.
        initGlobalVariables();
        fillViews();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            // 0 is the camera request code, taken from the chooser's option index; the camera
            // returns only a small bitmap in the "data" extra.
            if (requestCode==0) {
                Bitmap mPhoto = (Bitmap) data.getExtras().get("data");
                createScaledBitmap(mPhoto, "camera");

            } else if (requestCode==1) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                cursor.moveToFirst();
                cursor.close();

                try {
                    // The image is decoded from the content URI's file descriptor, then scaled and
                    // uploaded like a camera photo.
                    Bitmap mPhoto = getBitmapFromUri(selectedImage);
                    createScaledBitmap(mPhoto, "gallery");
                } catch (IOException e) {
                    Toast.makeText(this, "Ocurrió un error al tratar de obtener la foto desde la galería", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else if (requestCode == VERIFY_PHONE_REQUEST_CODE) {
                // The verification screen returns the new phone number as the result's data URI;
                // only a non-null value replaces the shown number.
                setViewState("noteditable");
                toggleKeyboard(HIDE_KEYBOARD);
                if (data.getData() != null) {
                    textViewPhone.setText(data.getData().toString());
                    toggleActionTextView(editPhoneActionTextView, false);
                }
            }
        }

        // A cancelled verification flips the phone row back out of edit mode.
        if (resultCode == RESULT_CANCELED && requestCode == VERIFY_PHONE_REQUEST_CODE) {
            toggleActionTextView(editPhoneActionTextView, false);
            togglePhoneEdition();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only CAMERA_PERMISSION is handled here; on a grant the camera/gallery chooser opens, on
        // a denial a toast explains why the photo can't be edited.
        switch (requestCode) {
            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectPhoto();
                } else {
                    Toast.makeText(this, "Es necesario permitir acceso a la camara si quieres editar tu foto", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity, so only the views given this listener in createViews and
        // toggles reach these branches.
        if (view == linearBackButton) {
            // Nulling these makes initGlobalVariables build fresh ones if the activity is reused.
            profileController = null;
            customProgressDialog = null;
            finish();
        }
        else if (view == linearEditProfileButton) {
            setViewState("editable");
            toggleKeyboard(SHOW_KEYBOARD);
        }
        else if (view == linearSaveProfileInfoButton) {
            updateUserInfo();
        }
        else if (view == imgUserphoto) {
         checkPermissions(Manifest.permission.CAMERA);
        }
        else if (view == editPasswordActionTextView) {
            togglePasswordEdition();
        }
        else if (view == editPhoneActionTextView) {
            togglePhoneEdition();
        }
        else if (view == textViewPassword) {
             resetPassword();
        }
        else if (view == textViewEditPhone) {
            // The current number and the Parse user id go to the verification screen; its answer
            // comes back in onActivityResult under VERIFY_PHONE_REQUEST_CODE.
            Intent phoneNumberIntent = new Intent(this, VerifyPhoneNumberActivity.class);
            phoneNumberIntent.putExtra("phoneNumber", textViewPhone.getText().toString());
            phoneNumberIntent.putExtra("userId", ParseUser.getCurrentUser().getObjectId());
            startActivityForResult(phoneNumberIntent, VERIFY_PHONE_REQUEST_CODE);
        }
        else if (view == buttonLogout) {
            // Logs out of both Parse and the Facebook SDK, opens LoadingActivity and finishes both
            // this activity and the one held in MainActivity.main.
            ParseUser.logOut();
            openActivity(LoadingActivity.class, null, "close");
            LoginManager.getInstance().logOut();
            MainActivity.main.finish();
        }
        else if (view == buttonCancelEdition) {
            setViewState("noteditable");
            toggleKeyboard(HIDE_KEYBOARD);
        }
    }

    private void initGlobalVariables() {
        // Creates each object only if it is null, so calling this again after onCreate keeps the
        // existing ones.
        if (customProgressDialog == null) customProgressDialog = new CustomProgressDialog(this);
        if (profileController == null) profileController = new ProfileController();

    }

    private void createViews() {
        linearBackButton = (LinearLayout) findViewById(R.id.linearBackButton);
        linearBackButton.setOnClickListener(this);
        linearEditProfileButton = (LinearLayout) findViewById(R.id.linearEditProfileButton);
        linearSaveProfileInfoButton = (LinearLayout) findViewById(R.id.linearSaveProfileInfoButton);
        linearSaveProfileInfoButton.setOnClickListener(this);
        imgUserphoto = (RoundedImageView) findViewById(R.id.imgUserphoto);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextLastname = (EditText) findViewById(R.id.editTextLastname);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        textViewEditPhone = (TextView) findViewById(R.id.textViewEditPhone);
        editPhoneActionTextView = (TextView) findViewById(R.id.editPhoneActionTextView);
        editPasswordActionTextView = (TextView) findViewById(R.id.editPasswordActionTextView);
        textViewEditPhone.setOnClickListener(this);
        editPhoneActionTextView.setOnClickListener(this);
        textViewPhone = (TextView) findViewById(R.id.textViewPhone);
        textViewCountryCode = (TextView) findViewById(R.id.textViewCountryCode);
        textViewPassword = (TextView) findViewById(R.id.textViewPassword);
        editPasswordActionTextView.setOnClickListener(this);
        buttonLogout = (Button) findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(this);
        buttonCancelEdition = (Button) findViewById(R.id.buttonCancelEdition);
        buttonCancelEdition.setOnClickListener(this);
    }

    private void setInputMethodManager() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    /**
     * Any string other than "editable" counts as not editable. Both branches flip the password and
     * phone rows instead of setting them, so the rows match the mode only while calls alternate
     * between the two modes.
     */
    private void setViewState(String mode) {
        Boolean state = false;
        if (mode.contentEquals("editable")) {
            state = true;
            togglePasswordEdition();
            togglePhoneEdition();
            // The photo is clickable only in edit mode; the else branch removes the listener.
            imgUserphoto.setOnClickListener(this);
            editTextName.requestFocus();
            buttonLogout.setVisibility(View.GONE);
            buttonCancelEdition.setVisibility(View.VISIBLE);
        } else {
            state = false;
            togglePasswordEdition();
            togglePhoneEdition();
            imgUserphoto.setOnClickListener(null);
            buttonCancelEdition.setVisibility(View.GONE);
            buttonLogout.setVisibility(View.VISIBLE);
        }

        editTextName.setFocusableInTouchMode(state);
        editTextName.setFocusable(state);
        // Puts the cursor after the last character of the name, e.g. position 4 for "Juan".
        editTextName.setSelection(editTextName.getText().length());

        editTextLastname.setFocusableInTouchMode(state);
        editTextLastname.setFocusable(state);

        editTextEmail.setFocusableInTouchMode(state);
        editTextEmail.setFocusable(state);
    }

    private void toggleActionBarActionButton() {
        if (linearEditProfileButton.getVisibility() == View.VISIBLE) {
            linearEditProfileButton.setVisibility(View.GONE);
            linearSaveProfileInfoButton.setVisibility(View.VISIBLE);
        } else {
            linearEditProfileButton.setVisibility(View.VISIBLE);
            linearSaveProfileInfoButton.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the "cancel" text in red, false shows "edit" in the primary color.
     */
    private void toggleActionTextView(TextView textView, boolean toggleValue) {
        if (toggleValue) {
            textView.setText(R.string.cancell);
            textView.setTextColor(getResources().getColor(R.color.red));
        } else {
            textView.setText(R.string.edit);
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    private void togglePasswordEdition() {
        // The shown text is the state: the plain password label means not editing, so the row
        // turns into a clickable reset-password link; any other text switches back to the label.
        if (textViewPassword.getText().toString().contentEquals(getString(R.string.profile_password))) {
            textViewPassword.setText(getString(R.string.profile_recovery_password));
            textViewPassword.setTextColor(getResources().getColor(R.color.colorPrimary));
            textViewPassword.setOnClickListener(this);
            toggleActionTextView(editPasswordActionTextView, true);
        } else {
            textViewPassword.setText(getString(R.string.profile_password));
            textViewPassword.setTextColor(getResources().getColor(R.color.text_form));
            textViewPassword.setOnClickListener(null);
            toggleActionTextView(editPasswordActionTextView, false);
        }
    }

    private void togglePhoneEdition() {
        // The phone number's visibility is the state: hidden means editing, so this restores the
        // number and hides the verification link; otherwise it shows the link that opens
        // VerifyPhoneNumberActivity.
        if (textViewPhone.getVisibility() == View.GONE) {
            textViewEditPhone.setVisibility(View.GONE);
            textViewPhone.setVisibility(View.VISIBLE);
            toggleActionTextView(editPhoneActionTextView, false);
        } else {
            textViewEditPhone.setVisibility(View.VISIBLE);
            textViewPhone.setVisibility(View.GONE);
            toggleActionTextView(editPhoneActionTextView, true);
        }
    }

    private void fillViews() {
        customProgressDialog.showDialog();
        // The controller's call runs on a new thread, and the result is delivered on the main
        // thread, where views may be touched.
        profileController.getUserInfo().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<HashMap<String, Object>>() {
            @Override
            public void call(HashMap<String, Object> resp) {
                // Each of "name", "lastName", "email" and "phone" must be present and non-null in
                // the map, or toString throws before the progress dialog is hidden.
                editTextName.setText(resp.get("name").toString());
                editTextLastname.setText(resp.get("lastName").toString());
                editTextEmail.setText(resp.get("email").toString());
                textViewPhone.setText(resp.get("phone").toString());
                // A bitmap cached in ProfileHandler is shown at once together with its Parse
                // object; otherwise the image view is passed to ProfileHandler to fill.
                if (ProfileHandler.getInstance().getUserPhotoBitmap() != null) {
                    userPhoto = ProfileHandler.getInstance().getUserPhotoParseObj();
                    imgUserphoto.setImageBitmap(ProfileHandler.getInstance().getUserPhotoBitmap());
                }
                else ProfileHandler.getInstance().getUserImage(imgUserphoto);
                customProgressDialog.hideDialog();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                customProgressDialog.hideDialog();
                // The "getUserInfo" tag matches no case in showDialogResponse, so OK only closes
                // the dialog.
                showDialogResponse(throwable.getMessage(), "getUserInfo");
            }
        });
    }

    private void openActivity(Class<?> activity, String fragment, String action) {
        Intent intent = new Intent(this, activity);
        if (fragment != null) intent.putExtra("fragment", fragment);
        startActivity(intent);
        // Only the action "close" finishes this activity after starting the new one; null or any
        // other value keeps it open.
        if (action != null && action.contentEquals("close")) finish();
    }

    private void resetPassword() {
        customProgressDialog.showDialog();
        profileController.resetPassword(editTextEmail.getText().toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String result) {
                        // The controller returns "ok" on success, shown as the localized
                        // confirmation; any other string is shown as the error text itself.
                        String message = (result.contentEquals("ok")) ? getString(R.string.profile_password_reset) : result;
                        customProgressDialog.hideDialog();
                        showDialogResponse(message, "resetPassword");
                    }
        });
    }

    private void showDialogResponse(String message, final String responseFrom) {
        // Each call builds a new dialog and overwrites the field; the OK handler later dismisses
        // it and sets the field to null.
        customDialog = new CustomDialog(this);
        customDialog.setMessage(message);
        customDialog.setPositiveButtonText(getString(R.string.profile_ok_buttom));
        customDialog.show();
        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "updateUserInfo" leaves edit mode. "updateUserError" refetches from the server so
                // the fields drop the rejected edits. "missingParams", "saveImage" and unknown tags
                // only close the dialog.
                switch(responseFrom) {
                    case "resetPassword":
                        // Flips the password row back from the reset link to the plain label.
                        togglePasswordEdition();
                        break;
                    case "updateUserInfo":
                        setViewState("noteditable");
                        break;
                    case "updateUserError":
                        fillViews();
                        break;
                    case "missingParams":

                        break;
                }
                customDialog.dialog.dismiss();
                customDialog = null;
            }
        });
    }

    private void selectPhoto() {
        // The option order sets the index: 0 is camera and 1 is gallery, and that index is also
        // used as the request code in onActivityResult.
        ArrayList<String> opts = new ArrayList<>();
        opts.add(getString(R.string.profile_camera));
        opts.add(getString(R.string.profile_galery));

        customDialog = new CustomDialog(this);
        customDialog.setTitle(getString(R.string.profile_select_a_photo));
        customDialog.setNegativeButtonText("Cancelar");
        customDialog.setPositiveButtonText("Seleccionar");
        customDialog.setOptions(opts);
        customDialog.show();

        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> selectedPicker = new HashMap<>();
                if (customDialog.selectedOption == 0) selectedPicker.put("name", "camera");
                else if (customDialog.selectedOption == 1) selectedPicker.put("name", "gallery");
                // The selected index goes through unchanged as the request code, so
                // onActivityResult sees 0 for a camera photo and 1 for a gallery pick.
                selectedPicker.put("code", customDialog.selectedOption);
                openSelectedProvider(selectedPicker);
                customDialog.dialog.dismiss();
            }
        });
    }

    private void openSelectedProvider(HashMap<String, Object> picker) {
        switch(picker.get("name").toString()) {
            case "camera":
                try {
                    Intent intentCameraProvider = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If no camera app can handle the intent, the exception is only printed and
                    // nothing else happens.
                    startActivityForResult(intentCameraProvider, (int) picker.get("code"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case "gallery":
                // Picks from the external image collection; the result is a content URI read in
                // onActivityResult.
                Intent intentGaleryProvider = new Intent(Intent.ACTION_PICK , MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentGaleryProvider, (int) picker.get("code"));
                break;
        }
    }

    private void createScaledBitmap(Bitmap srcBitmap, String from) {
        // The progress dialog opened here is hidden in saveImage's save callback.
        customProgressDialog.showDialog();
        // Halves both sides with truncation: a 1080x1920 photo becomes 540x960, and an odd width
        // of 301 becomes 150.
        float scale = 0.5f;
        Bitmap photoFormated = Bitmap.createScaledBitmap(srcBitmap, (int)(srcBitmap.getWidth()*scale), (int)(srcBitmap.getHeight()*scale), true);
        // Rotation is applied to the view only. The saved bitmap keeps its original orientation;
        // a camera photo after a gallery one is shown unrotated again.
        imgUserphoto.setRotation(from.contentEquals("gallery") ? 90 : 0);
        saveImage(photoFormated);
    }

    private void saveImage(final Bitmap photoResult) {
        // Reuses the object loaded by fillViews or saved earlier, so repeated changes update one
        // record; only the first save with no cached photo creates a new "UserPhoto".
        if (userPhoto == null) userPhoto = new ParseObject("UserPhoto");
        userPhoto.put("user", ParseUser.getCurrentUser());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100.
        photoResult.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        ParseFile photoParse = new ParseFile("Image.jpg", byteArray);
        userPhoto.put("imageFile", photoParse);
       try {
            // The image view shows the new bitmap only after the save succeeds; on failure the old
            // photo stays and the error message is shown.
            userPhoto.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    customProgressDialog.hideDialog();
                    if (e == null) {
                        imgUserphoto.setImageBitmap(photoResult);
                        showDialogResponse(getString(R.string.profile_save_image), "saveImage");
                    } else {
                        e.printStackTrace();
                        showDialogResponse(e.getMessage(), "saveImage");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showDialogResponse(e.getMessage(), "saveImage");
        }
    }

    private void checkPermissions(String permission) {
            // Asks only when the permission is not already granted; the answer arrives in
            // onRequestPermissionsResult, which opens the same chooser on a grant.
            if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{ permission }, CAMERA_PERMISSION);
            } else {
                selectPhoto();
            }
    }

    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens the URI read-only and closes the descriptor once the bitmap is decoded; a failed
        // open throws IOException to onActivityResult.
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    private void updateUserInfo() {
        // Any empty field stops the save and shows a message whose OK only closes the dialog, so
        // edit mode stays on.
        if (checkEmptyFields()) {
            showDialogResponse(getString(R.string.profile_empty_fields), "missingParams");
        } else {
            customProgressDialog.showDialog();
            // The phone number is left out because it changes only through the verification
            // screen.
            HashMap<String, Object> userInfo = new HashMap<>();
            userInfo.put("name", editTextName.getText().toString());
            userInfo.put("lastName", editTextLastname.getText().toString());
            userInfo.put("email", editTextEmail.getText().toString());
            profileController.updateUserInfo(userInfo).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String resp) {
                    customProgressDialog.hideDialog();
                    // A success message tagged "updateUserInfo" turns edit mode off when OK is
                    // pressed.
                    showDialogResponse(resp, "updateUserInfo");
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    customProgressDialog.hideDialog();
                    // On failure, OK reloads the profile from the server so the rejected edits are
                    // replaced.
                    showDialogResponse(throwable.getMessage(), "updateUserError");
                }
            });
        }
    }

    private Boolean checkEmptyFields() {
        Boolean state = false;
        // Checks length only, so a field holding a single space (length 1) counts as filled.
        if (editTextName.getText().toString().length() == 0) state = true;
        if (editTextLastname.getText().toString().length() == 0) state = true;
        if (editTextEmail.getText().toString().length() == 0) state = true;
        return state;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void toggleKeyboard(String action) {
        // Compares against SHOW_KEYBOARD and HIDE_KEYBOARD by content. Any other string
        // does nothing.
        if (action.contentEquals(SHOW_KEYBOARD)) {
            // toggleSoftInput flips the keyboard's current visibility, so a call while the
            // keyboard is already open closes it; ADJUST_RESIZE shrinks the window so the fields
            // stay in view.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if (action.contentEquals(HIDE_KEYBOARD)) {
            // SOFT_INPUT_STATE_HIDDEN also keeps the keyboard hidden when this window next gets
            // focus.
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

}
