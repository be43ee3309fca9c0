// Stand-in for the Account Kit PhoneNumber: toString gives the number with its "+" and country code.
package com.facebook.accountkit;

public class PhoneNumber {
    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
