// Stand-in for the Conekta Token: create() answers the listener, on the main thread, with a token made from the card data, or an error object for a number failing the Luhn check or a past expiry.
package io.conekta.conektasdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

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
                    if (!checked(card).validateNumber()) {
                        data.put("object", "error").put("type", "parameter_validation_error")
                                .put("message", "The card number is invalid.");
                    } else if (!checked(card).validateExpiryDate()) {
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

    /** The same card checks as the Stripe stand-in; a month or year that is no number fails. */
    private static com.stripe.android.model.Card checked(Card card) {
        try {
            return new com.stripe.android.model.Card(card.number, Integer.valueOf(card.expMonth.trim()),
                    Integer.valueOf(card.expYear.trim()), card.cvc);
        } catch (RuntimeException e) {
            return new com.stripe.android.model.Card(card.number, null, null, card.cvc);
        }
    }
}
