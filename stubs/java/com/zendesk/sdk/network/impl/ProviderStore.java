// Stand-in for the Zendesk ProviderStore.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;

public class ProviderStore {
    private final RequestProvider requestProvider = new RequestProvider();

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
