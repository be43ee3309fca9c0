/*
 * Implements PanicButtonContract.Model over a per-instance Messenger with three unrelated calls. A
 * help alert is sent by function name, the cloud config is read, and a given trip object is
 * fetched in the background. Each returns the Messenger's Observable directly.
 */
package com.gallevan.datamanager;

import com.gallevan.contract.PanicButtonContract;
import com.parse.ParseConfig;
import com.parse.ParseObject;

import java.util.HashMap;

import rx.Observable;

public class PanicButtonModel implements PanicButtonContract.Model {
    private Messenger messenger;
    public PanicButtonModel(){
        messenger = new Messenger();
    }

    @Override
    public Observable<String> sendHelpAlert(HashMap<String, Object> params) {
        return messenger.callFunctionString("sendHelpAlert", params);
    }

    @Override
    public Observable<ParseConfig> getCloudConfig() {
        return messenger.callParseConfig();
    }
    @Override
    public Observable<ParseObject> fetchTrip(ParseObject trip) {
        return messenger.fetchInBackground(trip);
    }
}
