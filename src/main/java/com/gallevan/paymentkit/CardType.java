/*
 * Lists the accepted card brands with the length of their number and of their security code, and
 * picks a brand from the leading digits of a card number. CardNumEditText uses the number length
 * to decide when a number is complete, and FieldHolder uses the code length.
 */
package com.gallevan.paymentkit;

/**
 * Card brands the card entry accepts. The constant name, lower-cased, is the brand the pending
 * balance flow sends; getName() is the brand sent by createCard.
 */
public enum CardType {
    VISA("Visa", 16, 3),
    MASTERCARD("MasterCard", 16, 3),
    AMERICAN_EXPRESS("American Express", 15, 4);

    private final String name;
    private final int length;
    private final int cvvLength;

    CardType(String name, int length, int cvvLength) {
        this.name = name;
        this.length = length;
        this.cvvLength = cvvLength;
    }

    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    public int getCvvLength() {
        return cvvLength;
    }

    /**
     * Brand by the leading digits: 4 Visa, 51-55 and 2221-2720 MasterCard, 34 and 37 American
     * Express. Returns null for any other prefix, or when too few digits are given to tell.
     */
    public static CardType fromNumber(String number) {
        // This test comes before the length check, so a lone "4" already gives VISA, while "5" or
        // an empty string returns null below.
        if (number.startsWith("4")) {
            return VISA;
        }
        if (number.length() < 2) {
            return null;
        }
        int two = Integer.parseInt(number.substring(0, 2));
        if (two == 34 || two == 37) {
            return AMERICAN_EXPRESS;
        }
        if (two >= 51 && two <= 55) {
            return MASTERCARD;
        }
        // Only the 2-series MasterCard range needs four digits. "2300" gives MASTERCARD, while
        // "23" alone falls through to null.
        if (number.length() >= 4) {
            int four = Integer.parseInt(number.substring(0, 4));
            if (four >= 2221 && four <= 2720) {
                return MASTERCARD;
            }
        }
        return null;
    }
}
