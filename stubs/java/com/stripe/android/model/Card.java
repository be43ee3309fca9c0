// Stand-in for the Stripe Card: card data and its checks (Luhn, expiry, CVC).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String name;
    private String addressLine1;
    private String addressZip;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public boolean validateNumber() {
        // Any 12 to 19 digits pass here, unlike Stripe, which wants the brand's own length, such
        // as 15 for American Express.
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
    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        int year = expYear < 100 ? expYear + 2000 : expYear;
        Calendar now = Calendar.getInstance();
        return year * 12 + expMonth >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        // Any 3 or 4 digits pass here, unlike Stripe, which wants 4 only for American Express and
        // 3 otherwise.
        return cvc != null && cvc.trim().matches("\\d{3,4}");
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }
}
