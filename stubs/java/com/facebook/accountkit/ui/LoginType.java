// Stand-in for the Account Kit LoginType.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
