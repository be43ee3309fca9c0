/*
 * Wires the three card fields found in its layout into one entry form. A valid number moves focus
 * to the expiry. The expiry watcher rewrites input as MM/YY and moves focus on to the code field.
 * isFieldsValid combines all three checks. onFinishInflate must run before any other method, since
 * the field references are null until then.
 */
package com.gallevan.paymentkit.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.gallevan.R;

import java.util.Calendar;

/**
 * Contiene los campos de la tarjeta declarados dentro de él en el layout: número
 * (credit_card_no), vencimiento "MM/AA" (credit_card_expiration) y código de seguridad
 * (credit_card_cvv). Pasa el foco al siguiente campo cuando uno se completa.
 */
public class FieldHolder extends RelativeLayout {

    private CardNumEditText cardNumEditText;
    private EditText expirationEditText;
    private EditText cvvEditText;
    /**
     * Set while the expiry watcher rewrites its own text, so the nested afterTextChanged that
     * replace() triggers returns at once instead of formatting again.
     */
    private boolean formatting;

    public FieldHolder(Context context) {
        super(context);
    }

    public FieldHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cardNumEditText = (CardNumEditText) findViewById(R.id.credit_card_no);
        expirationEditText = (EditText) findViewById(R.id.credit_card_expiration);
        cvvEditText = (EditText) findViewById(R.id.credit_card_cvv);

        // The date input type lets the "/" below through; the number type would filter it out.
        expirationEditText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        // Five characters hold exactly "MM/YY".
        expirationEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        cvvEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Four digits fit the longest code, American Express; the brand check in isFieldsValid
        // decides whether three or four is right.
        cvvEditText.setFilters(new InputFilter[]{DigitsKeyListener.getInstance(), new InputFilter.LengthFilter(4)});

        // Runs after CardNumEditText's own watcher, so isValid() already reflects this change.
        cardNumEditText.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (cardNumEditText.isValid()) {
                    expirationEditText.requestFocus();
                }
            }
        });
        expirationEditText.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                // Keeps up to four digits and writes them as "MM/YY": "0827" becomes "08/27".
                String digits = s.toString().replaceAll("\\D", "");
                if (digits.length() > 4) digits = digits.substring(0, 4);
                // Two digits or fewer stay without a slash, so deleting back past the slash leaves
                // plain digits: "08/" is rewritten as "08".
                String text = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
                if (!text.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), text);
                    formatting = false;
                }
                // Focus moves on every change that leaves four digits, including edits to a date
                // that was already complete.
                if (digits.length() == 4) {
                    cvvEditText.requestFocus();
                }
            }
        });

        // InterceptEditText fields take focus only through a click listener.
        OnClickListener focusOnClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is taken first, so the keyboard request below targets the view that now
                // has it.
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        expirationEditText.setOnClickListener(focusOnClick);
        cvvEditText.setOnClickListener(focusOnClick);
    }

    /**
     * True when the number is complete and passes the Luhn check, the expiry is a real month not
     * yet past, and the security code has the length of the card's brand (4 for American
     * Express, 3 for the rest).
     */
    public boolean isFieldsValid() {
        // getCardType() is reached only when isValid() is true, and validity requires a known
        // brand, so it is never null here.
        return cardNumEditText.isValid()
                && isExpirationValid()
                && cvvEditText.length() == cardNumEditText.getCardType().getCvvLength();
    }

    /**
     * A card stays valid through the last day of its expiry month.
     */
    private boolean isExpirationValid() {
        String text = expirationEditText.getText().toString();
        // Anything other than a full "MM/YY" fails. Since the watcher keeps only digits and a
        // slash, both parses below then see two digits each.
        if (text.length() != 5) return false;
        int month = Integer.parseInt(text.substring(0, 2));
        int year = 2000 + Integer.parseInt(text.substring(3));
        Calendar now = Calendar.getInstance();
        // Both sides count months since year zero, and Calendar.MONTH is zero-based, hence the +
        // 1. The current month compares equal and passes; the month before it is one less and
        // fails.
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && year * 12 + month >= thisMonth;
    }

    public EditText getExpirationEditText() {
        return expirationEditText;
    }

    public EditText getCVVEditText() {
        return cvvEditText;
    }

    /**
     * Empty before and on handlers, so the two watchers above only override afterTextChanged.
     */
    private abstract static class SimpleWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
