/*
 * Implements CirculoiContract.Model by handing each request to its own Messenger under a fixed
 * function name. The caller's params map is forwarded as given, and the Observable that Messenger
 * produces is returned.
 */
package com.gallevan.datamanager;

import com.gallevan.contract.CirculoiContract;
import com.parse.ParseObject;

import java.util.HashMap;

import rx.Observable;

public class CirculoiModel implements CirculoiContract.Model {
    private Messenger messenger;

    public CirculoiModel(){
        messenger = new Messenger();
    }


    @Override
    public Observable<ParseObject> findCirculoiCard(HashMap<String,Object> params) {
        return messenger.callFunctionParseObject("findCirculoiCard", params);
    }

    @Override
    public Observable<ParseObject> addCard(HashMap<String, Object> params) {
        return messenger.callFunctionParseObject("addCirculoiCard", params);
    }
}
