// Stand-in for the Account Kit login screen: answers at once for the stand-in's one account.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccountKitLoginResult;

/** accountkit.login (system property) = ok (default), cancel or error. */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType { TOKEN }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes at once with no login screen, unlike Account Kit, where the user enters a phone
        // number.
        String outcome = System.getProperty("accountkit.login", "ok");
        AccountKitLoginResult result;
        if (outcome.equals("cancel")) {
            result = new AccountKitLoginResult(null, null);
        } else if (outcome.equals("error")) {
            result = new AccountKitLoginResult(null, "Login failed");
        } else {
            result = new AccountKitLoginResult("ak-token-1", null);
        }
        setResult(outcome.equals("cancel") ? RESULT_CANCELED : RESULT_OK,
                new Intent().putExtra("account_kit_log_in_result", result));
        finish();
    }
}
