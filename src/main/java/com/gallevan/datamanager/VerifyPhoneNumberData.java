/*
 * Implements VerifyPhoneNumberContract.DataManager by forwarding params to a per-instance
 * Messenger under fixed function names and returning its Observable of result maps.
 */
package com.gallevan.datamanager;

import com.gallevan.contract.VerifyPhoneNumberContract;

import java.util.HashMap;

import rx.Observable;

public class VerifyPhoneNumberData implements VerifyPhoneNumberContract.DataManager {

    private Messenger messenger;

    public VerifyPhoneNumberData(){
        messenger = new Messenger();
    }

    @Override
    public Observable<HashMap<String, Object>> verifyPhone(HashMap<String, Object> params) {
        return messenger.callFunction("sendVerificationCode", params);
    }

    @Override
    public Observable<HashMap<String, Object>> verifyCode(HashMap<String, Object> params) {
        // Uses the same function name as verifyPhone, so any difference between the two requests
        // comes only from the params the caller passes in.
        return messenger.callFunction("sendVerificationCode",params);
    }


    @Override
    public Observable<HashMap<String, Object>> updateUserPhone(HashMap<String, Object> params) {
        return messenger.callFunction("updateUserPhone",params);
    }
}
