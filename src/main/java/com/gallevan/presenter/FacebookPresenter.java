/*
 * Drives social sign-in. It reads the signed-in profile from the Graph API, stores name, email and
 * phone in the shared FacebookHandler, and then asks the backend whether a user with that email,
 * or with a phone supplied by the view, already exists. Existing users are logged in by exchanging
 * provider, access token and the field/value pair for a session token. New users are sent to
 * Account Kit phone login or to the signup form, and performUserSignup also returns a session
 * token. Every path that gets a token ends in performUserLogin, which makes it the current Parse
 * user and fills the UserData and UserCredential singletons. Each backend request shows the
 * progress dialog and hides it in both its success and error callbacks.
 */
package com.gallevan.presenter;

import android.os.Bundle;

import com.gallevan.R;
import com.gallevan.contract.FacebookContract;
import com.gallevan.control.CloudHandler;
import com.gallevan.control.FacebookHandler;
import com.gallevan.datamanager.FacebookModel;
import com.gallevan.models.UserCredential;
import com.gallevan.models.UserData;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FacebookPresenter implements FacebookContract.Presenter {
    private FacebookContract.View facebookView;
    private FacebookHandler facebookHandler;
    private FacebookModel facebookModel;
    /**
     * Set only in performUserSignup when the submitted data has a promo code. performUserLogin
     * passes it to UserData when it is non-empty.
     */
    private String pendingPromoCode = "";


    public FacebookPresenter(FacebookContract.View view) {
        facebookView = view;
        facebookModel = new FacebookModel();
        facebookHandler = FacebookHandler.getInstance();
    }

    @Override
    public void requestGraphApi() {
        // The dialog stays up until setFacebookHandlerData hides it, either directly or through
        // the existence check, or until the JSON catch below hides it.
        facebookView.manageProgressDialog("show");
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            if (response.getJSONObject().has("error")) {
                                if (response.getJSONObject().get("error") != null) {
                                    setFacebookHandlerData(object);
                                }
                            } else {
                                setFacebookHandlerData(object);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            facebookView.manageProgressDialog("hide");
                        }

                    }
                });

        Bundle parameters = new Bundle();
        // Only name and email fields are requested. The phone branch in setFacebookHandlerData
        // therefore fires only if the response carries a phone anyway.
        parameters.putString("fields", "first_name, last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * first_name and last_name are required, because get throws JSONException when a key is
     * missing and the catch just hides the dialog. Phone and email fall back to empty strings. All
     * four values are stored in the singleton handler before the next step reads them.
     */
    private void setFacebookHandlerData(JSONObject object) {
        try {
            String name = object.get("first_name").toString();
            String lastname = object.get("last_name").toString();
            String phone = "";
            String email = "";

            if (object.has("phone")) {
                phone = object.get("phone").toString();
            }

            if (object.has("email")) {
                email = object.get("email").toString();
            }

            facebookHandler.setUserName(name);
            facebookHandler.setUserLastName(lastname);
            facebookHandler.setUserEmail(email);
            facebookHandler.setUserPhone(phone);

            // Without an email there is nothing to look up, so the user is sent straight to phone
            // login. With an email the existence check runs against the email field.
            if (email.isEmpty()) {
                facebookView.performAccountKitLogin();
            } else {
                checkUserExistence( "facebook", "email", email);
            }

            // checkUserExistence hides the dialog itself once its request answers.
            if (email.isEmpty()) {
                facebookView.manageProgressDialog("hide");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            facebookView.manageProgressDialog("hide");
        }
    }

    /**
     * Sends the field name and its value, such as "email" plus the address, to the backend. If
     * exists is true, the flow moves to login. If it is false and the field is email, the user is
     * sent to phone login. If it is false for any other field, the value is stored as the phone
     * and the signup form opens. A response without an "exists" key only hides the dialog.
     */
    @Override
    public void checkUserExistence(final String provider, final String field, final String value) {
        HashMap<String, Object> userData = new HashMap<>();
        userData.put("field", field);
        userData.put("value", value);

        facebookView.manageProgressDialog("show");

        facebookModel.checkUserExistence(userData)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HashMap<String, Object>>() {
                    @Override
                    public void call(HashMap<String, Object> response) {
                        facebookView.manageProgressDialog("hide");

                        if (response.containsKey("exists")) {
                            // The cast expects a Boolean under "exists"; any other type throws
                            // ClassCastException inside the callback.
                            if ((Boolean) response.get("exists")) {
                                prepareUserLogin(provider, field, value);
                            } else {
                                if (field.contentEquals("email")) {
                                    facebookView.performAccountKitLogin();
                                } else {
                                    facebookHandler.setUserPhone(value);
                                    facebookView.fillSignupForm();
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    // The error message is parsed as JSON. Only a JSON body with userMessage
                    // produces a callout; any other text just hides the dialog.
                    @Override
                    public void call(Throwable error) {
                        error.printStackTrace();

                        try {
                            JSONObject serverError = new JSONObject(error.getMessage());
                            facebookView.manageProgressDialog("hide");

                            if (serverError.has("userMessage")) {
                                facebookView.showCallout(
                                        R.string.oops_callout_title,
                                        serverError.get("userMessage").toString()
                                );
                            }
                        } catch (JSONException jsonEx) {
                            facebookView.manageProgressDialog("hide");
                        }
                    }
                });
    }

    /**
     * The signup payload nests the view's userData and adds the provider, the stored access token
     * and the device id. A response without sessionToken only hides the dialog.
     */
    @Override
    public void performUserSignup(final HashMap<String, Object> userData, String deviceId, String provider) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("provider", provider);
        params.put("token", facebookHandler.getAccessToken());
        params.put("userData", userData);
        params.put("deviceId", deviceId);

        facebookView.manageProgressDialog("show");

        facebookModel
                .performUserSignup(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<HashMap<String, Object>>() {
                            @Override
                            public void call(HashMap<String, Object> response) {
                                facebookView.manageProgressDialog("hide");

                                if (response != null && response.containsKey("sessionToken")) {
                                    // The promo code is copied before login so that
                                    // performUserLogin can hand it to UserData.
                                    if (userData.containsKey("promoCode")) {
                                        pendingPromoCode = userData.get("promoCode").toString();
                                    }

                                    performUserLogin(response.get("sessionToken").toString());
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                error.printStackTrace();

                                try {
                                    JSONObject serverError = new JSONObject(error.getMessage());
                                    facebookView.manageProgressDialog("hide");

                                    if (serverError.has("userMessage")) {
                                        facebookView.showCallout(
                                                R.string.oops_callout_title,
                                                serverError.get("userMessage").toString()
                                        );
                                    }
                                } catch (JSONException jsonEx) {
                                    facebookView.manageProgressDialog("hide");

                                    // When the message is not JSON, a ParseException's raw message
                                    // is still shown; other errors only hide the dialog.
                                    if (error instanceof ParseException) {
                                        facebookView.showCallout(
                                                R.string.oops_callout_title,
                                                error.getMessage()
                                        );
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Builds the same field/value pair used by the existence check, together with the provider and
     * access token, but no device id, unlike signup.
     */
    private void prepareUserLogin(String provider, String field, String value) {
        HashMap<String, Object> fbUserData = new HashMap<>();
        fbUserData.put("field", field);
        fbUserData.put("value", value);

        HashMap<String, Object> params = new HashMap<>();
        params.put("provider", provider);
        params.put("token", facebookHandler.getAccessToken());
        params.put("userData", fbUserData);

        getUserSessionToken(params);
    }

    /**
     * Mirrors performUserSignup's request handling without the promo code step. A missing
     * sessionToken or a non-JSON error only hides the dialog.
     */
    private void getUserSessionToken(HashMap<String, Object> params) {
        facebookView.manageProgressDialog("show");

        facebookModel
                .performUserLogin(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<HashMap<String, Object>>() {
                            @Override
                            public void call(HashMap<String, Object> response) {
                                facebookView.manageProgressDialog("hide");

                                if (response != null && response.containsKey("sessionToken")) {
                                    performUserLogin(response.get("sessionToken").toString());
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                error.printStackTrace();

                                try {
                                    JSONObject serverError = new JSONObject(error.getMessage());
                                    facebookView.manageProgressDialog("hide");

                                    if (serverError.has("userMessage")) {
                                        facebookView.showCallout(
                                                R.string.oops_callout_title,
                                                serverError.get("userMessage").toString()
                                        );
                                    }
                                } catch (JSONException jsonEx) {
                                    facebookView.manageProgressDialog("hide");
                                }
                            }
                        }
                );
    }

    /**
     * ParseUser.become is the synchronous Parse call that validates the token and makes its user
     * current, so getCurrentUser on the next line returns that user. If it throws ParseException,
     * the rest of the block is skipped, the error is only logged, and the dialog is still hidden
     * at the end.
     */
    private void performUserLogin(String userSessionToken) {
        facebookView.manageProgressDialog("show");

        try {
            UserData userData = UserData.getInstance();
            UserCredential userCredential = UserCredential.getInstance();

            ParseUser.become(userSessionToken);
            ParseUser user = ParseUser.getCurrentUser();
            facebookView.registerUserInstallation();

            // Only the signup path fills pendingPromoCode, so logins reached through the existence
            // check skip this step.
            if (!pendingPromoCode.isEmpty()) {
                userData.setPendingPromoCode(pendingPromoCode);
            }

            userData.setCurrentUser(user);
            userData.setUserID(user.getObjectId()); //llenamos el userID
            userCredential.setLogStatus("login");

            // Runs after the user, user ID and login status are stored in the singletons.
            CloudHandler.initCloudHandler();
            CloudHandler.setUserInfoCrashlytics(user);
            CloudHandler.userStatus();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        facebookView.manageProgressDialog("hide");
    }

}
