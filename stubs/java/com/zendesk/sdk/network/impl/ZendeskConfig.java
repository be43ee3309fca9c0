// Stand-in for the Zendesk ZendeskConfig.
package com.zendesk.sdk.network.impl;

public enum ZendeskConfig {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();

    public ProviderStore provider() {
        return providerStore;
    }
}
