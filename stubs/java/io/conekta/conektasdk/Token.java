// Stand-in for the Conekta Token: create() answers the listener, on the main thread, with a token made from the card data, or an error object for a number failing the Luhn check or a past expiry.
package io.conekta.conektasdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class Token {

    public interface CreateToken {
        void onCreateTokenReady(JSONObject data);
    }

    private CreateToken listener;

    public Token(Activity activity) {
    }

    public void onCreateTokenListener(CreateToken listener) {
        this.listener = listener;
    }

    public void create(final Card card) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    if (!luhn(card.number)) {
                        data.put("object", "error").put("type", "parameter_validation_error")
                                .put("message", "The card number is invalid.");
                    } else if (!notExpired(card.expMonth, card.expYear)) {
                        data.put("object", "error").put("type", "parameter_validation_error")
                                .put("message", "The expiration date is invalid.");
                    } else {
                        data.put("object", "token").put("used", false).put("livemode", false)
                                .put("id", "tok_conekta_" + card.number.substring(card.number.length() - 4)
                                        + "_" + card.expMonth + "_" + card.expYear);
                    }
                    listener.onCreateTokenReady(data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** A two-digit year is taken as 20xx; the card is good through the end of its month. */
    private static boolean notExpired(String month, String year) {
        try {
            int m = Integer.parseInt(month.trim());
            int y = Integer.parseInt(year.trim());
            if (y < 100) y += 2000;
            Calendar now = Calendar.getInstance();
            return m >= 1 && m <= 12 && y * 12 + m >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
