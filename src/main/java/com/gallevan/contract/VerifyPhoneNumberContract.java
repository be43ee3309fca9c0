/*
 * Declares roles for verifying a phone number in two steps. The actions take a number, then a
 * code, plus edit and back clicks, along with the phone and user id they work on. The data manager
 * verifies the phone, verifies the code and updates the user's phone, each as an RxJava observable
 * of a map. The view switches between the phone-entry and code-entry screens, shows loading and
 * messages, and closes.
 */
package com.gallevan.contract;

import java.util.HashMap;

import rx.Observable;

public interface VerifyPhoneNumberContract {

    interface Actions {
        void onButtonVerifyNumberClicked(String number);

        void onButtonVerifyCodeClicked(String code);

        void onButtonEditPhoneClicked();

        void onButtonBackClicked();

        void setPhone(String phone);

        void setUserId(String userId);
    }

    interface View{
        void createViews();

        void showMessage(int title, String message);

        void showSetPhoneView();

        void hideSetPhoneView();

        void showSetCodeView();

        void hideSetCodeView();

        void showLoading(int message);

        void hideLoading();

        void setPhoneInTextView(String phone);

        void setPhoneInEditTextPhone(String phone);

        /**
         * One overload takes the action to apply on closing; the other closes without data.
         */
        void closeActivity(String action);

        void closeActivity();
    }

    interface DataManager{
        Observable<HashMap<String, Object>> verifyCode(HashMap<String, Object> data);
        Observable<HashMap<String, Object>> verifyPhone(HashMap<String, Object> data);
        Observable<HashMap<String, Object>> updateUserPhone(HashMap<String, Object> data);
    }
}
