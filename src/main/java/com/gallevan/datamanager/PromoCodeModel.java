/*
 * Implements PromoCodeContract.Model with one call, which forwards the params to Messenger under
 * the function name analizarPromoCode and returns an Observable of a raw ArrayList.
 */
package com.gallevan.datamanager;

import com.gallevan.contract.PromoCodeContract;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;

public class PromoCodeModel implements PromoCodeContract.Model {
    private Messenger messenger;

    public PromoCodeModel(){
        messenger = new Messenger();
    }

    @Override
    public Observable<ArrayList> activatePromoCode(HashMap<String, Object> params) {
        return messenger.callFunctionArrayList("analizarPromoCode", params);
    }
}
