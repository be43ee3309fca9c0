// Stand-in for the Account Kit AccountKitLoginResult: the token, or the error, of a login.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * In Account Kit this is an interface; here it is a class built from token and error strings.
 */
public class AccountKitLoginResult implements Parcelable {
    private final String token;
    private final String error;

    public AccountKitLoginResult(String token, String error) {
        this.token = token;
        this.error = error;
    }

    public AccountKitError getError() {
        return error == null ? null : new AccountKitError(error);
    }

    public AccessToken getAccessToken() {
        return token == null ? null : new AccessToken(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(error);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            return new AccountKitLoginResult(in.readString(), in.readString());
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
