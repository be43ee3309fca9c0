// Stand-in for the Facebook SDK login screen: answers at once for the stand-in's one account.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The account is read from system properties a test can set: facebook.id, facebook.first_name,
 * facebook.last_name, facebook.email (empty: an account without e-mail);
 * facebook.login = ok (default), cancel or error.
 */
public class FacebookActivity extends Activity {

    static String setting(String key, String def) {
        return System.getProperty("facebook." + key, def);
    }

    static String userId() {
        return setting("id", "100000000000001");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String outcome = setting("login", "ok");
        if (outcome.equals("cancel")) {
            setResult(RESULT_CANCELED);
        } else if (outcome.equals("error")) {
            setResult(RESULT_OK, new Intent().putExtra("error", "Login failed"));
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra("access_token", "fb-token-" + userId())
                    .putExtra("user_id", userId()));
        }
        finish();
    }
}
