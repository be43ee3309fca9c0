// Stand-in for the Account Kit Account.
package com.facebook.accountkit;

public class Account {
    private final PhoneNumber phoneNumber;

    public Account(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
