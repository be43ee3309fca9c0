// Stand-in for the Account Kit AccountKitError.
package com.facebook.accountkit;

public class AccountKitError {
    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
