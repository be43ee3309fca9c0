/*
 * Holds one payment card's type, expiry month and year, number and security code, all set through
 * the constructor.
 */
package com.gallevan.models;

public class CardModel {

    private String cardType;
    private String month;
    /**
     * Stored as a long, so any leading zeros in the card number are not kept.
     */
    private long number;
    private String year;
    private String cvc;

    public CardModel(String cardType, String month, long number, String year, String cvc) {
        this.cardType = cardType;
        this.month = month;
        this.number = number;
        this.year = year;
        this.cvc = cvc;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMonth() {
        return month;
    }

    public long getNumber() {
        return number;
    }

    /**
     * The number is the only field with a setter; the others keep their constructed values.
     */
    public void setNumber(long number) {
        this.number = number;
    }

    public String getYear() {
        return year;
    }

    public String getCvc() {
        return cvc;
    }
}
