/*
 * Runs a two-step phone verification screen. The user enters a phone number and a code is sent to
 * it; the user then enters the code, and on a match the user's phone is updated and the current
 * user refreshed. The constructor builds the views and shows the phone step, a successful send
 * switches to the code step, and the edit button goes back to the phone step. Each remote call
 * shows a loading message, runs on a new thread and reports on the Android main thread.
 */
package com.gallevan.presenter;

import com.gallevan.R;
import com.gallevan.contract.VerifyPhoneNumberContract;
import com.gallevan.datamanager.VerifyPhoneNumberData;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class VerifyPhoneNumberPresenter implements VerifyPhoneNumberContract.Actions {

    /**
     * Action strings passed along with each message: stay on screen, close the screen, or close it
     * after a successful verification.
     */
    private static String NO_ACTION = "noAction";
    private static String CLOSE_ACTIVITY_ACTION = "closeActivity";
    private static String CLOSE_ACTIVITY_ON_SUCCESS_ACTION = "closeActivityOnSuccess";

    private VerifyPhoneNumberContract.View verifyPhoneNumberView;
    private VerifyPhoneNumberData verifyPhoneNumberData;
    /**
     * Null until setUserId receives a non-null value; both the send and the check requests include
     * whatever it holds.
     */
    private String userId;
    /**
     * Set when a send request starts, not by setPhone, and reused later by updateUser as the
     * number to store.
     */
    private String phone;

    public VerifyPhoneNumberPresenter(VerifyPhoneNumberContract.View verifyPhoneNumberView) {
        this.verifyPhoneNumberData = new VerifyPhoneNumberData();
        this.verifyPhoneNumberView = verifyPhoneNumberView;
        // The views must exist before setupPhoneFlow hides and shows them.
        this.verifyPhoneNumberView.createViews();

        setupPhoneFlow();
    }

    @Override
    public void setPhone(String phone) {
        // Only prefills the input field; a null phone is ignored.
        if (phone != null) {
            this.verifyPhoneNumberView.setPhoneInEditTextPhone(phone);
        }
    }

    @Override
    public void setUserId(String userId) {
        if (userId != null) {
            this.userId = userId;
        } else {
            // A missing user id is reported with the close action rather than stored.
            this.verifyPhoneNumberView.showMessage(R.string.verifyphone_userId_required, CLOSE_ACTIVITY_ACTION);
        }
    }

    @Override
    public void onButtonVerifyNumberClicked(String phoneNumber) {
        // Empty input is checked before length, so an empty field gets its own message instead of
        // the too-short one.
        if (isFieldEmpty(phoneNumber)) {
            this.verifyPhoneNumberView.showMessage(R.string.verifyphone_phone_number_input_empty, NO_ACTION);
        } else if (!phoneHasEnoughDigits(phoneNumber)) {
            this.verifyPhoneNumberView.showMessage(R.string.verifyphone_phone_number_to_short, NO_ACTION);
        } else {
            verifyPhone(phoneNumber);
        }
    }

    @Override
    public void onButtonVerifyCodeClicked(String code) {
        if (isFieldEmpty(code)) {
            this.verifyPhoneNumberView.showMessage(R.string.verifyphone_code_input_empty, NO_ACTION);
        } else {
            verifyCode(code);
        }
    }

    @Override
    public void onButtonEditPhoneClicked() {
        setupPhoneFlow();
    }

    @Override
    public void onButtonBackClicked() {
        this.verifyPhoneNumberView.closeActivity();
    }

    private void setupPhoneFlow() {
        this.verifyPhoneNumberView.hideSetCodeView();
        this.verifyPhoneNumberView.showSetPhoneView();
    }

    private void setupCodeFlow(String phoneNumber) {
        this.verifyPhoneNumberView.hideSetPhoneView();
        this.verifyPhoneNumberView.showSetCodeView();
        this.verifyPhoneNumberView.setPhoneInTextView(phoneNumber);
    }

    private boolean isFieldEmpty(String field) {
        return field.isEmpty();
    }

    private boolean phoneHasEnoughDigits(String phone) {
        // Counts characters, not digits, and requires exactly ten. "5512345678" passes, while "55
        // 1234 5678" (12 characters) or a 9-character number shows the too-short message.
        return phone.length() == 10;
    }

    private void verifyPhone(final String phone) {
        this.verifyPhoneNumberView.showLoading(R.string.verifyphone_sending_message);
        // Stored before the request so that a later successful code check can update the user with
        // this number.
        this.phone = phone;

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", this.userId);
        params.put("action", "send");
        params.put("phone", phone);

        this.verifyPhoneNumberData.verifyPhone(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HashMap<String, Object>>() {
                    @Override
                    public void call(HashMap<String, Object> response) {
                        verifyPhoneNumberView.hideLoading();
                        // The response's "success" value decides the next step: true moves to the
                        // code step showing this number, and false keeps the phone step with a
                        // general error.
                        if ((Boolean) response.get("success")) {
                            setupCodeFlow(phone);
                        } else {
                            verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        verifyPhoneNumberView.hideLoading();
                        // Any failure of the send request is reported as an invalid phone number
                        // and is not parsed by handleError.
                        verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_not_valid_phone_number, NO_ACTION);
                    }
                });
    }

    private void verifyCode(String code) {
        this.verifyPhoneNumberView.showLoading(R.string.verifyphone_verify_code);

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", this.userId);
        params.put("action", "check");
        params.put("code", code);

        this.verifyPhoneNumberData.verifyCode(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HashMap<String, Object>>() {
                    @Override
                    public void call(HashMap<String, Object> response) {
                        verifyPhoneNumberView.hideLoading();
                        // A true "success" starts the user update, which shows its own loading
                        // message after this one is hidden.
                        if ((Boolean) response.get("success")) {
                            updateUser();
                        } else {
                            verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Check failures go through handleError, so a mismatched code gets its own
                        // message.
                        handleError(throwable);
                    }
                });
    }

    private void updateUser() {
        HashMap<String, Object> dataRequest = new HashMap<>();
        dataRequest.put("phone", this.phone);
        this.verifyPhoneNumberView.showLoading(R.string.verifyphone_updating_phone);
        this.verifyPhoneNumberData.updateUserPhone(dataRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HashMap<String, Object>>() {
                    @Override
                    public void call(HashMap<String, Object> successData) {
                        if ((Boolean) successData.get("success")) {
                            //actualizar la información del usuario y continuar
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            // The current user is re-fetched so its local copy includes the
                            // updated phone. Loading is hidden and the success message shown when
                            // the fetch finishes, whatever its outcome.
                            currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    verifyPhoneNumberView.hideLoading();
                                    verifyPhoneNumberView.showMessage(R.string.verifyphone_phone_verified_correctly, CLOSE_ACTIVITY_ON_SUCCESS_ACTION);
                                }
                            });
                        } else {
                            verifyPhoneNumberView.hideLoading();
                            verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                });
    }

    /**
     * Expects the throwable message to be JSON. "error" is checked before "message". If the text
     * is not JSON, the stack trace is printed and the general error message is shown.
     */
    private void handleError(Throwable throwable) {
        verifyPhoneNumberView.hideLoading();

        try {
            // The throwable's message text is parsed as a JSON object. For example, {"error":"The
            // code doesn't match!"} shows the code-not-match message, and {"message":"Account
            // already exists for this username."} shows the account-exists message.
            JSONObject error = new JSONObject(throwable.getMessage());
            if (error.has("error")) {
                if (isCodeNotMatch(error.getString("error"))) {
                    this.verifyPhoneNumberView.showMessage(R.string.verifyphone_code_not_match, NO_ACTION);
                } else {
                    this.verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
                }
            } else if (error.has("message")) {
                if (isAccountAlreadyExists(error.getString("message"))) {
                    this.verifyPhoneNumberView.showMessage(R.string.verifyphone_account_already_exists, NO_ACTION);
                } else {
                    this.verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
                }
            } else {
                this.verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            this.verifyPhoneNumberView.showMessage(R.string.verifyphone_an_error_has_occurred, NO_ACTION);
        }
    }

    private Boolean isCodeNotMatch(String error) {
        // Requires an exact, case-sensitive match of the whole text; any other wording falls back
        // to the general error.
        return error.contentEquals("The code doesn't match!");
    }

    private Boolean isAccountAlreadyExists(String error) {
        return error.contentEquals("Account already exists for this username.");
    }
}
