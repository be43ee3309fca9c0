/*
 * A card number field that checks its text again after every change. It looks up the brand from
 * the prefix, requires the exact brand length and a passing Luhn sum, and copies the result into
 * the shared PaymentHandler state. The cardType and valid fields always hold the outcome of the
 * latest check, and FieldHolder reads them from its own watcher.
 */
package com.gallevan.paymentkit.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.gallevan.control.PaymentHandler;
import com.gallevan.paymentkit.CardType;

/**
 * Campo del número de tarjeta. Acepta sólo dígitos; cuando el número está completo para su marca
 * y pasa la verificación de Luhn lo deja en PaymentHandler junto con la marca. Mientras no lo
 * está, PaymentHandler queda sin número ni marca.
 */
public class CardNumEditText extends AppCompatEditText {

    /**
     * Sixteen is the longest brand length in CardType; a fifteen-digit American Express number is
     * complete one digit earlier.
     */
    private static final int MAX_LENGTH = 16;
    private CardType cardType;
    private boolean valid;

    public CardNumEditText(Context context) {
        super(context);
        setup();
    }

    public CardNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only, also for text set or pasted, so the number always parses.
        setFilters(new InputFilter[]{DigitsKeyListener.getInstance(), new InputFilter.LengthFilter(MAX_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                check(s.toString());
            }
        });
    }

    private void check(String number) {
        cardType = CardType.fromNumber(number);
        // The brand must be known before its length is read. A 15-digit number starting with 4
        // fails because VISA needs 16, even if its Luhn sum passes.
        valid = cardType != null && number.length() == cardType.getLength() && passesLuhn(number);
        if (valid) {
            PaymentHandler.setCardType(cardType);
            // At most 16 digits reach this parse, well inside the range of a long.
            PaymentHandler.setCardNumber(Long.parseLong(number));
        } else {
            PaymentHandler.setCardType(null);
            // Zero stands for no number in PaymentHandler, so any edit that breaks a complete
            // number clears what was stored.
            PaymentHandler.setCardNumber(0);
        }
    }

    /**
     * From the last digit leftwards, every second digit is doubled (minus 9 above 9); the sum
     * must be a multiple of 10. 4242424242424242 passes, 4242424242424241 does not.
     */
    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            // Subtracting '0' turns the character into its digit value, e.g. '7' becomes 7.
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * Null until the leading digits name an accepted brand.
     */
    public CardType getCardType() {
        return cardType;
    }

    public boolean isValid() {
        return valid;
    }
}
