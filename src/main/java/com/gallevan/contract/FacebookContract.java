/*
 * Declares view, presenter and model roles for signing up or logging in. The presenter checks
 * whether a user exists by provider, field and value, and signs users up. The model returns every
 * answer as an RxJava observable of a map. The view covers login, installation registration, the
 * signup form, callouts, progress and navigation.
 */
package com.gallevan.contract;

import java.util.HashMap;

import rx.Observable;

public interface FacebookContract {
    interface View {
        void performAccountKitLogin();
        void registerUserInstallation();
        void fillSignupForm();
        void openActivity(Class newClass);
        void showCallout(int stringResId, String result);
        void manageProgressDialog(String action);
        void finishActivity();
    }

    interface Presenter {
        void requestGraphApi();
        void checkUserExistence(String provider, String field, String value);
        /**
         * The device id and provider are passed separately from the signup form map.
         */
        void performUserSignup(HashMap<String, Object> data, String deviceId, String provider);
    }

    interface Model {
        Observable<HashMap<String, Object>> checkUserExistence(HashMap<String, Object> data);
        Observable<HashMap<String, Object>> performUserLogin(HashMap<String, Object> data);
        Observable<HashMap<String, Object>> performUserSignup(HashMap<String, Object> data);
    }
}
