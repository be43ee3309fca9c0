/*
 * Implements ShareTripContract.Model with a single call that reads the cloud config through its
 * own Messenger and returns that Observable.
 */
package com.gallevan.datamanager;

import com.gallevan.contract.ShareTripContract;
import com.parse.ParseConfig;

import rx.Observable;

public class ShareTripModel implements ShareTripContract.Model {
    private Messenger messenger;

    public ShareTripModel() {
        this.messenger = new Messenger();
    }

    @Override
    public Observable<ParseConfig> getCloudConfig() {
        return messenger.callParseConfig();
    }
}
