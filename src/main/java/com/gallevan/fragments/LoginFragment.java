/*
 * Offers three login choices on the loading screen: Facebook, phone number through Facebook
 * Account Kit, and a company login screen. Facebook results come back through the CallbackManager
 * registered in onViewCreated. A success stores the token and user id in the shared
 * FacebookHandler and asks FacebookPresenter to query the Graph API. Phone login starts
 * AccountKitActivity for a result, fetches the account's phone number and asks the presenter
 * whether that user exists. The presenter answers through the FacebookContract.View methods, which
 * open registration, repeat phone login, show dialogs or progress, or clear LoadingActivity's
 * fragment container.
 */
package com.gallevan.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.activities.CompaniesLogin;
import com.gallevan.activities.LoadingActivity;
import com.gallevan.activities.RegisterActivity;
import com.gallevan.contract.FacebookContract;
import com.gallevan.control.FacebookHandler;
import com.gallevan.helpers.CustomDialog;
import com.gallevan.init.App;
import com.gallevan.presenter.FacebookPresenter;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class LoginFragment extends Fragment implements View.OnClickListener, FacebookContract.View{

    /**
     * Matched in onActivityResult to tell the Account Kit result apart from other results.
     */
    public static int APP_REQUEST_CODE = 99;
    LoadingActivity loadingActivity;
    LinearLayout customFbLoginButton;
    Button phoneLoginButton;
    LinearLayout companyLoginButton;
    CallbackManager callbackManager;
    FacebookHandler facebookHandler;
    FacebookPresenter facebookPresenter;

    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        // Only a LoadingActivity host is stored. Navigation, progress and closing all go through
        // it.
        if(activity instanceof LoadingActivity){
            this.loadingActivity = (LoadingActivity) activity;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        customFbLoginButton = (LinearLayout) view.findViewById(R.id.customFbLoginButton);
        phoneLoginButton = (Button) view.findViewById(R.id.phoneLoginButton);
        companyLoginButton = (LinearLayout) view.findViewById(R.id.companyLoginButton);

        customFbLoginButton.setOnClickListener(this);
        phoneLoginButton.setOnClickListener(this);
        companyLoginButton.setOnClickListener(this);

        facebookHandler = FacebookHandler.getInstance();
        // The shared handler is reset each time a new view is built, so no earlier login data is
        // reused.
        facebookHandler.resetHandler();


        // The manager must exist before the callback is registered, and onActivityResult forwards
        // every result to it.
        callbackManager = CallbackManager.Factory.create();
        registerFacebookCallback();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customFbLoginButton:
                loginWithFacebook();
                break;
            case R.id.companyLoginButton:
                goToCompaniesLogin();
                break;
            case R.id.phoneLoginButton:
                // The handler is reset again before the phone flow, because a Facebook attempt may
                // have stored data since the view was built.
                facebookHandler.resetHandler();
                loginWithAccountKit();
                break;
        }
    }

    //Private methods block
    private void loginWithFacebook(){
        // Asks for profile and email read permissions. The result returns through onActivityResult
        // and callbackManager into the callback registered below.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile", "email"));
    }

    private void goToCompaniesLogin(){
        this.loadingActivity.goToScreen(CompaniesLogin.class, "");
    }

    private void registerFacebookCallback(){
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token and user id are stored before the presenter exists. A new
                        // presenter is built on each success and then queries the Graph API.
                        facebookHandler.setAccessToken(loginResult.getAccessToken().getToken());
                        facebookHandler.setUserFacebookId(loginResult.getAccessToken().getUserId());
                        initPresenter();
                        facebookPresenter.requestGraphApi();
                    }

                    // Cancel and error both do nothing, so the user simply stays on the login
                    // choices.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }

    private void loginWithAccountKit(){
        // TOKEN is requested as the response type, so the result carries the access token read in
        // onActivityResult.
        final LoginType loginType = LoginType.PHONE;
        final Intent intent = new Intent(getContext(), AccountKitActivity.class);

        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                loginType,
                AccountKitActivity.ResponseType.TOKEN);

        SkinManager manager = new SkinManager(SkinManager.Skin.CONTEMPORARY,
                getResources().getColor(R.color.colorPrimary),
                R.drawable.accountkit_bg,
                SkinManager.Tint.BLACK,
                0.0);

        configurationBuilder.setUIManager(manager);

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    private void initPresenter(){
        facebookPresenter = new FacebookPresenter(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Forwarding comes first so the Facebook login callback runs for its own requests. The
        // Account Kit branch below needs both the matching code and non-null data.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_REQUEST_CODE && data != null) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // Only a result with no error and an access token continues. Anything else leaves the
            // screen unchanged.
            if (loginResult.getError() == null && loginResult.getAccessToken() != null) {
                facebookHandler.setAccessToken(loginResult.getAccessToken().getToken());
                // The presenter exists only if a Facebook login succeeded earlier, so it is
                // created here when missing.
                if(facebookPresenter == null){ initPresenter(); }
                getAccountPhone();
            }
        }
    }

    private void getAccountPhone(){
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                String phoneNumber = account.getPhoneNumber().toString();
                // The phone number, as text, is the lookup value for the presenter's "accountKit"
                // and "phone" existence check.
                facebookPresenter.checkUserExistence("accountKit", "phone", phoneNumber);

            }

            @Override
            public void onError(AccountKitError accountKitError) {
                // Failing to read the account shows the generic error callout instead of
                // continuing.
                showCallout(R.string.oops_callout_title, getString(R.string.verifyphone_an_error_has_occurred));
            }
        });
    }

    @Override
    public void fillSignupForm() {
        loadingActivity.goToScreen(RegisterActivity.class, "");
    }

    @Override
    public void performAccountKitLogin() {
        loginWithAccountKit();
    }

    @Override
    public void finishActivity() {
        this.loadingActivity.clearFragmentContainer();
    }

    @Override
    public void openActivity(Class activity) {

    }

    @Override
    public void showCallout(int title, String message) {
        String calloutTitle = getString(title);

        showDialog(calloutTitle, message);
    }

    @Override
    public void manageProgressDialog(String action) {

        // Any action other than "hide" shows the dialog, because the default case falls through
        // into "show".
        switch(action){
            case "hide":
                loadingActivity.hideProgressDialog();
                break;
            default:
            case "show":
                loadingActivity.showProgressDialog();
                break;
        }
    }

    private void showDialog(String title, String message){

        final CustomDialog customDialog = new CustomDialog(getContext());

        customDialog.setTitle(title);
        customDialog.setMessage(message);
        customDialog.setPositiveButtonText(getString(R.string.profile_ok_buttom));
        customDialog.show();
        // The listener is set after show, and the OK button only dismisses the dialog.
        customDialog.btnPositiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dialog.dismiss();
            }
        });

    }

    /**
     * The application context must be the App class for this cast, and registering the user is
     * left entirely to App.
     */
    @Override
    public void registerUserInstallation() {
        ((App) getActivity().getApplicationContext()).registerUser();
    }
}
