/*
 * Runs the splash screen, which checks permissions, then the network, then the session, and sends
 * the user on according to their status. Each onResume asks for location and call permissions;
 * when none is missing it checks the network and either calls CloudHandler.checkSessionToken or
 * shows a no-connection dialog whose button retries. Replies arrive as property changes from the
 * UserStatus singleton, which this activity listens to from init until onDestroy. An "appVersion"
 * change shows an update dialog or requests the user status. A "status" change copies the Parse
 * user into UserData, sets the MapHandler step and then animates the logo, opens another activity,
 * or shows the login fragment.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallevan.R;
import com.gallevan.activity_interactions.SplashInteractions;
import com.gallevan.control.CloudHandler;
import com.gallevan.control.MapHandler;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.fragments.LoginFragment;
import com.gallevan.helpers.ConnectivityHelper;
import com.gallevan.models.UserData;
import com.gallevan.models.UserStatus;
import com.parse.ParseUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends AppCompatActivity implements PropertyChangeListener {
    /**
     * The last CustomDialogFragment shown: the no-connection alert or the update prompt.
     * closeDialog reads its tag to choose the button action, so each new dialog replaces the one
     * that closeDialog acts on.
     */
    private CustomDialogFragment dialog;
    FragmentManager fragmentManager;
    SplashInteractions splashInteractions;
    /**
     * Built once in setUpLoadingDialog and hidden on every property change, whatever property
     * changed.
     */
    Dialog progressDialog;
    private LinearLayout logoCircle;
    private LinearLayout layoutLogo;
    private ImageView logoText;
    /**
     * Ties the permission request to onRequestPermissionsResult; results with any other code go to
     * the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    ConnectivityHelper cHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Must run before setLogoScale, because it creates splashInteractions. It also registers
        // this activity with UserStatus before any status reply can arrive.
        init();
        setUpLoadingDialog();
        logoCircle = (LinearLayout) findViewById(R.id.logo_circle);
        layoutLogo = (LinearLayout) findViewById(R.id.layout_logo);
        logoText = (ImageView) findViewById(R.id.logo_text);
        // Needs layoutLogo, so it runs after the findViewById calls above.
        setLogoScale();
    }

    private void setUpLoadingDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.my_progress);
        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only touches outside the dialog are blocked; the dialog stays cancelable, so the back
        // key can still close it.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Needs onCreate to have run first, because progressDialog is only built there.
     */
    public void showProgressDialog() {
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // The null check lets this be called before setUpLoadingDialog has built the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the system permission dialog or from the store
        // runs the whole permission, connectivity and session chain again.
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the singleton's listeners, so status changes no longer call
        // into a destroyed activity.
        UserStatus.getInstance().removeChangeListener(this);
    }

    private void setLogoScale() {
        splashInteractions.setLogoScale(layoutLogo);
    }

    private void init() {
        CloudHandler.initCloudHandler();
        UserStatus.getInstance().reset();
        // UserStatus is a shared singleton; from here until onDestroy, propertyChange receives its
        // events.
        UserStatus.getInstance().addChangeListener(this);
        fragmentManager = getSupportFragmentManager();
        cHelper = new ConnectivityHelper(this);
        splashInteractions = new SplashInteractions(this);
        // During onCreate, focus may not be set yet. In that case hideKeyBoard finds no view and
        // does nothing.
        hideKeyBoard();
    }

    //region - Metodos de Interfaces
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        String propertyChanged = propertyChangeEvent.getPropertyName();
        // toString is called on the new value for every event, so each event must carry a non-null
        // new value.
        String userStatus = propertyChangeEvent.getNewValue().toString();

        hideProgressDialog();
        // A new value of "update" shows the non-cancelable update dialog and stops there. Any
        // other value, for example "ok", asks CloudHandler for the user status instead.
        if (propertyChanged.contentEquals("appVersion")) {
            if (propertyChangeEvent.getNewValue().toString().contentEquals("update")) {
                setUpDialog(R.string.titleActualizarApp, R.string.textoActualizarApp, R.string.botonUpdateApp);
            } else
                CloudHandler.userStatus();
        }

        // Every logged-in case first calls setUser, which needs a current ParseUser. "libre" stays
        // on this screen and animates the logo. "pago" opens the pending-balance screen without
        // setting a map step. "viaje", "calificar" and "trip_on_stack" open MainActivity with the
        // status as the extra.
        if (propertyChanged.contentEquals("status")) {
            switch (userStatus) {
                case "libre":
                    setUser();
                    // For "libre", the raw status string is the step. "viaje" and "calificar" map
                    // to "OnRoute" and "Calificar" instead.
                    MapHandler.getInstance().setStep(userStatus);
                    splashInteractions.animateLogo(logoText, layoutLogo, logoCircle);
                    break;
                case "pago":
                    setUser();
                    goToScreen(PendingBalanceActivity.class, userStatus);
                    break;
                case "viaje":
                    setUser();
                    goToScreen(MainActivity.class, userStatus);
                    // goToScreen has already called finish. finish does not return from this
                    // method, so the step is still set.
                    MapHandler.getInstance().setStep("OnRoute");
                    break;
                case "calificar":
                    setUser();
                    goToScreen(MainActivity.class, userStatus);
                    MapHandler.getInstance().setStep("Calificar");
                    break;
                case "no-session":
                    showLoginSignupActivity();
                    break;
                case "trip_on_stack":
                    setUser();
                    goToScreen(MainActivity.class, userStatus);
                    MapHandler.getInstance().setStep("trip_on_stack");
                    break;
                default:
                    if (ParseUser.getCurrentUser() != null) {
                        // The logout runs in the background, so the login fragment may be added
                        // before the logout completes.
                        ParseUser.logOutInBackground();
                    }
                    showLoginSignupActivity();
                    break;
            }
        }
    }

    private void showLoginSignupActivity() {
        //Si ya existe un fragmento de login
        //se invalida la orden de crear uno nuevo
        if(isFinishing())
            return;
        if((getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof LoginFragment))
            return;

        Fragment fragment;
        fragment = new LoginFragment();
        // commitAllowingStateLoss lets the add go through even after the activity state was saved,
        // for example when a status arrives while the activity is in the background. If the state
        // is restored, the added fragment can be missing.
        fragmentManager.beginTransaction().add(R.id.container_fragment, fragment)
                .commitAllowingStateLoss();
    }

    public void clearFragmentContainer() {
        // Uses a plain commit, which throws IllegalStateException if called after
        // onSaveInstanceState.
        if (fragmentManager.findFragmentById(R.id.container_fragment) != null) {
            fragmentManager.beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.container_fragment)).commit();
        }
    }


    /**
     * Precondition: ParseUser.getCurrentUser() is non-null. When the user has no "city", the city
     * is set to null, so a city from an earlier user is not kept.
     */
    private void setUser() {
        UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
        UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
        if (ParseUser.getCurrentUser().has("city"))
            UserData.getInstance().setCity(ParseUser.getCurrentUser().getString("city"));
        else
            UserData.getInstance().setCity(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    public void goToScreen(Class<?> cls, String value) {
        Intent i = new Intent(LoadingActivity.this, cls);
        // A null or empty value adds no "extra". With "viaje", the started activity gets extra
        // "viaje".
        if (value != null && !value.isEmpty())
            i.putExtra("extra", value);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        // finish takes the splash screen off the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    public void goToScreen(Class<?> cls, Bundle bundle) {
        Intent i = new Intent(LoadingActivity.this, cls);
        if (bundle != null)
            i.putExtras(bundle);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }
//endregion

    //region - Comprobar Conexión
    public Boolean thereIsConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which counts as no connection,
        // just like a network that is present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void showAlertNoConnection() {
        dialog = CustomDialogFragment.newInstance(R.string.tituloNoHayConexion, R.string.textoNoHayConexion, "", R.string.botonNoHayConexion);
        dialog.setCancelable(false);
        // closeDialog matches this tag to retry the connectivity check.
        dialog.show(getSupportFragmentManager(), "dialog_no_connection");
    }

    public void closeDialog(View view) {
        dialog.dismiss();
        // The no-connection dialog retries; the update dialog, shown with an empty tag, opens the
        // store.
        if (dialog.getTag() == null) return;
        // A retry that finds no network again shows a new no-connection dialog, so the user stays
        // in this loop until a network is up.
        if (dialog.getTag().contentEquals("dialog_no_connection")) {
            checkConnectivity();
        } else if (dialog.getTag().isEmpty()) {
            updateApp(view);
        }
    }

    private void checkConnectivity() {
        if (thereIsConnection()) {
            // Passes the application context rather than the activity.
            CloudHandler.checkSessionToken(getApplication());
        } else
            showAlertNoConnection();
    }
    //endregion

    //region - Metodos para actualizar app
    private void setUpDialog(int titulo, int mensaje, int texto) {
        dialog = CustomDialogFragment.newInstance(titulo, mensaje, "", texto);
        dialog.setCancelable(false);
        // The empty tag is how closeDialog recognises the update dialog. With
        // setCancelable(false), the dialog can only be closed with its button.
        dialog.show(fragmentManager, "");
    }

    public void updateApp(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The store address comes from a string resource and is opened with ACTION_VIEW by
        // whatever app handles it. The splash screen itself is not finished.
        i.setData(Uri.parse(getString(R.string.playstore_app_url)));
        startActivity(i);
    }
    //endregion

    //region - Metodos para Permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Only the first result is checked, and location is requested first. So with
                // location granted and calls denied, the "granted" toast still shows. This method
                // does not continue to checkConnectivity itself.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.permission_needed_announcement, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkPermissions() {
        // permissionsList gets each permission that is not granted. permissionsNeeded gets a label
        // for each permission where addPermission returned false.
        final List<String> permissionsList = new ArrayList<>();
        List<String> permissionsNeeded = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsNeeded.add("GPS");
        }
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE)) {
            permissionsNeeded.add("Llamadas");
        }
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // With both labels present, the title becomes the ask-message string followed by
                // "GPS, Llamadas".
                String message = getString(R.string.permission_ask_message) + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    message += ", " + permissionsNeeded.get(i);
                }

                // The system request is made only after the user presses OK. It uses the final
                // permissionsList captured by the listener.
                new AlertDialog.Builder(this)
                        .setTitle(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(LoadingActivity.this,
                                        permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        })
                        .create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            // Both branches return, so connectivity is checked only when every permission is
            // already granted.
            return;
        }
        checkConnectivity();
    }

    /**
     * Returns true when the permission is granted, or when it is missing and the system advises
     * showing a rationale. Returns false only when the permission is missing and no rationale is
     * advised, as on a first request or after "don't ask again". Missing permissions are added to
     * the list in both cases.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }
    //endregion

    //region - Helpers
    public void hideKeyBoard() {
        // getCurrentFocus returns null when no view has focus; then there is no window token to
        // hide the keyboard from.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    //endregion
}
