// Stand-in for Account Kit: the current account is the stand-in's one account.
package com.facebook.accountkit;

/**
 * System properties a test can set: accountkit.phone (the account's number, "+" and country
 * code first); accountkit.login = ok (default), cancel or error.
 */
public class AccountKit {

    /**
     * Answers before returning; Account Kit answers asynchronously.
     */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (System.getProperty("accountkit.login", "ok").equals("ok")) {
            callback.onSuccess(new Account(new PhoneNumber(System.getProperty("accountkit.phone", "+525500000001"))));
        } else {
            callback.onError(new AccountKitError("No current account"));
        }
    }
}
