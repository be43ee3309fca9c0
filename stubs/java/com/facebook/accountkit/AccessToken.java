// Stand-in for the Account Kit AccessToken.
package com.facebook.accountkit;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
