// Stand-in for the Conekta Card: the card data to tokenize.
package io.conekta.conektasdk;

public class Card {
    final String name;
    final String number;
    final String cvc;
    final String expMonth;
    final String expYear;

    public Card(String name, String number, String cvc, String expMonth, String expYear) {
        this.name = name;
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.cvc = cvc;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }
}
