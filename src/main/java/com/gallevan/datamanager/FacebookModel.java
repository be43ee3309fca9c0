/*
 * Implements FacebookContract.Model as a thin layer over one Messenger per instance. Sign-up,
 * log-in and the existence check each pass a fixed function name and the caller's params to
 * callFunction, and return its Observable of result maps unchanged.
 */
package com.gallevan.datamanager;

import com.gallevan.contract.FacebookContract;

import java.util.HashMap;

import rx.Observable;

public class FacebookModel implements FacebookContract.Model{
    private Messenger messenger;
    public FacebookModel() {
        messenger = new Messenger();
    }

    @Override
    public Observable<HashMap<String, Object>> performUserSignup(HashMap<String, Object> params) {
        return messenger.callFunction("signUp", params);
    }

    @Override
    public Observable<HashMap<String, Object>> performUserLogin(HashMap<String, Object> params) {
        return messenger.callFunction("logIn", params);
    }

    @Override
    public Observable<HashMap<String, Object>> checkUserExistence(HashMap<String, Object> params) {
        return messenger.callFunction("checkUserExistence", params);
    }
}
