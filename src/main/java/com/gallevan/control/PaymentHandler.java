/*
 * Loads the current Parse user's payment state: stored cards, one selected card, the balance and
 * the last payment method. Each loader starts a background Parse query or cloud function and
 * returns at once. Results are written later into the static fields or marked with an "ok" or
 * "error" status on PaymentData or PaymentDetails, and callers read them through the getters. Card
 * lookups by id take the id from getPaymentData().getDeleteCardId(), so that id must be set first.
 * getInstance() must run once before any static getter is used, because only the constructor
 * creates PaymentData.
 */
package com.gallevan.control;

import com.gallevan.activities.MisTarjetas;
import com.gallevan.activities.PKActivity;
import com.gallevan.activities.PKPendingBalanceActivity;
import com.gallevan.activities.PendingBalanceActivity;
import com.gallevan.models.CardModel;
import com.gallevan.models.PaymentData;
import com.gallevan.models.PaymentDetails;
import com.gallevan.paymentkit.CardType;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the rider's payment state. Most fields are static, so every caller shares one copy whether
 * it goes through getInstance() or the static accessors. The Parse lookups below run in the
 * background and report back by writing into these fields; a failed card lookup is told to the
 * listener directly, since no card may have been loaded yet.
 */
public class PaymentHandler {

    private static PaymentHandler control = null;
    private boolean cambioTarjeta = false;
    private boolean viajePagadoTicketViejo = false;

    private static PKActivity pkActivity;
    private static long cardNumber;
    private static CardType cardType;

    private static CardModel objCard;
    private static PaymentData paymentData;
    private static PaymentDetails paymentDetails;
    private ParseObject cardTransactions;

    /**
     * Whole-number balance from the UserDetails row. It is 0 before loading, and also when no row
     * or no "balance" field is found.
     */
    private static int balance;

    private MisTarjetas misTarjetas;
    private PKPendingBalanceActivity pKActivityBalancePendiente;
    private PendingBalanceActivity balancePendiente;

    /**
     * Holds "efectivo" for cash. After lastPaymentMethodFunction finds a card, it holds that
     * card's "type" value instead of a fixed card label.
     */
    private String paymentMethod = "efectivo";
    /**
     * The chosen card's "default_source". It stays at, or goes back to, "" when no card is loaded
     * or reading the card fails.
     */
    private String defaultSource = "";


    /**
     * Receives the results of the card lookups. It is called without a null check, so set it with
     * setPropertyChangeListener before getPaymentDetailsCard() or setSelectedCard() runs.
     */
    private PropertyChangeListener listener;


    private PaymentHandler() {

        // The only place PaymentData is created, so static callers of getPaymentData() depend on
        // this constructor having run.
        setPaymentData(new PaymentData());

    }



    public static PaymentHandler getInstance() {

        if ( control == null ){
            control = new PaymentHandler();
        }
        return control;

    }

    /**
     * Loads every PaymentDetails row of the current user, newest created first, into PaymentData's
     * card list. The list arrives in the callback, not on return.
     */
    public void getCards() {

        try {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("PaymentDetails");
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.orderByDescending("createdAt");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> paymentDetailsList, ParseException e) {

                    if (e == null) {

                        getPaymentData().setCardList(paymentDetailsList);
                        getPaymentData().setPaymentStatus("ok");

                    } else {

                        e.printStackTrace();
                        getPaymentData().setPaymentStatus("error");

                    }
                }
            });

        } catch (Exception e) {

            // Reached only if building or starting the query throws. Errors reported by the server
            // arrive through the callback instead.
            getPaymentData().setPaymentStatus("error");

        }

    }

    /**
     * Fetches the one PaymentDetails whose id is getDeleteCardId() and makes it the current
     * paymentDetails. It also copies that card's four digits into PaymentData.
     */
    public void getPaymentDetailsCard() {

        try {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("PaymentDetails");
            // Only these fields are fetched, so other fields of the returned object are not filled
            // in by this query.
            query.selectKeys(Arrays.asList( "fourDigitCard", "name", "lastName", "type", "stripeCustomer", "stripeCustomerObject", "newToken"));
            query.getInBackground(getPaymentData().getDeleteCardId(), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject cardObj, ParseException e) {

                    if (e == null) {

                        paymentDetails = (PaymentDetails) cardObj;
                        // The listener is attached before the status is set, so it is already in
                        // place when setPaymentStatus("ok") runs.
                        paymentDetails.addChangeListener(listener);
                        paymentData.setLastFourDigit(paymentDetails.get("fourDigitCard").toString());
                        paymentDetails.setPaymentStatus("ok");

                    } else {

                        // The event's source is this handler, not a PaymentDetails. Its old value
                        // is null and its new value is "error".
                        listener.propertyChange(new PropertyChangeEvent(PaymentHandler.this, PaymentDetails.PAYMENTDETAILS, null, "error"));

                    }

                }
            });

        } catch (Exception e) {

            listener.propertyChange(new PropertyChangeEvent(PaymentHandler.this, PaymentDetails.PAYMENTDETAILS, null, "error"));

        }

    }

    /**
     * Does the same lookup by getDeleteCardId() as getPaymentDetailsCard(), but fetches every
     * field and leaves PaymentData's last four digits unchanged.
     */
    public void setSelectedCard() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("PaymentDetails");
        query.getInBackground(getPaymentData().getDeleteCardId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject cardObj, ParseException e) {

                if (e == null) {

                    paymentDetails = (PaymentDetails) cardObj;
                    paymentDetails.addChangeListener(listener);
                    paymentDetails.setPaymentStatus("ok");

                } else {

                    listener.propertyChange(new PropertyChangeEvent(PaymentHandler.this, PaymentDetails.PAYMENTDETAILS, null, "error"));

                }

            }
        });


    }

    public void getBalanceFunction() {

        ParseQuery<ParseObject> queryBalance = ParseQuery.getQuery("UserDetails");
        queryBalance.whereEqualTo("user", ParseUser.getCurrentUser());
        // Only the first matching row is taken. If a user has several UserDetails rows, the others
        // are ignored.
        queryBalance.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject userBalance, ParseException e) {

                // The exception is not checked, so a failed query, a missing row and a row without
                // "balance" all set the balance to 0. For example, a user with no UserDetails row
                // reads 0.
                if ( userBalance != null && userBalance.has("balance") ) {

                    // setBalance is static, so calling it through getInstance() writes the same
                    // shared field that any static caller reads.
                    PaymentHandler.getInstance().setBalance(userBalance.getInt("balance"));

                } else {

                    PaymentHandler.getInstance().setBalance(0);

                }

            }
        });

    }


    /**
     * Restores the payment method from the user's LastPayMethod row. A stored card sets the method
     * to that card's type and fills in defaultSource and the last four digits; otherwise the
     * method falls back to "efectivo".
     */
    public void lastPaymentMethodFunction() {

        try {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("LastPayMethod");
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            // Fetches the linked PaymentDetails together with the row, so its fields can be read
            // below without another query.
            query.include("paymentDetails");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> lastPaymentMethodList, ParseException e) {

                    if (e == null) {

                        if ( !lastPaymentMethodList.isEmpty() ) {

                            // Only the first returned row is used, and the query sets no order.
                            // paymentDetails is replaced here before the method is checked, so it
                            // changes even when the method is cash.
                            paymentDetails = (PaymentDetails) lastPaymentMethodList.get(0).getParseObject("paymentDetails");
                            String method = lastPaymentMethodList.get(0).getString("method");

                            // A method other than "tarjeta" or "efectivo" leaves paymentMethod as
                            // it was.
                            if ( method.contentEquals("tarjeta") ) {

                                try {

                                    defaultSource = paymentDetails.getString("default_source");
                                    String type = paymentDetails.getString("type");
                                    setPaymentDetails(paymentDetails);
                                    getPaymentData().setLastFourDigit(paymentDetails.getString("fourDigitCard"));
                                    // The value stored is the card's "type" string, not the word
                                    // "tarjeta".
                                    setPaymentMethod(type);

                                } catch (Exception e1) {

                                    // Any exception while reading the card, such as getString on a
                                    // missing linked PaymentDetails, falls back to cash with no
                                    // default source.
                                    defaultSource = "";
                                    setPaymentMethod("efectivo");

                                }

                            } else if (method.contentEquals("efectivo")) {

                                setPaymentMethod("efectivo");

                            }

                        } else {

                            // No LastPayMethod row for the user means cash.
                            setPaymentMethod("efectivo");

                        }

                    } else {

                        // A query error is only logged. paymentMethod and defaultSource keep their
                        // earlier values.
                        e.printStackTrace();

                    }

                }
            });

        } catch (Exception e) {

            defaultSource = "";
            setPaymentMethod("efectivo");
        }

    }

    /**
     * Calls the "getCards" cloud function with no parameters and stores the "cards" list from its
     * response in PaymentData.
     */
    public void getUserCards() {

        HashMap<String, Object> params = new HashMap<String, Object>();

        ParseCloud.callFunctionInBackground("getCards", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException parseException) {

                if ( parseException == null) {

                    // The response must carry a Boolean "success". Only true stores the "cards"
                    // list and sets the status to "ok"; false sets "error".
                    if ( (Boolean) response.get("success") ) {

                        ArrayList data = (ArrayList) response.get("cards");
                        getPaymentData().setUserCards(data);
                        getPaymentData().setPaymentStatus("ok");

                    } else {

                        getPaymentData().setPaymentStatus("error");

                    }

                } else {

                    parseException.printStackTrace();
                    getPaymentData().setPaymentStatus("error");

                }

            }

        });

    }

    public static CardType getCardType() {
        return cardType;
    }

    public static void setCardType(CardType cardType) {
        PaymentHandler.cardType = cardType;
    }

    public static long getCardNumber() {
        return cardNumber;
    }

    public static void setCardNumber(long cardNumber) {
        PaymentHandler.cardNumber = cardNumber;
    }

    public static CardModel getObjCard() {
        return objCard;
    }

    public static void setObjCard(CardModel objCard) {
        PaymentHandler.objCard = objCard;
    }

    public static PKActivity getPkActivity() {
        return pkActivity;
    }

    public static void setPkActivity(PKActivity pkActivity) {
        PaymentHandler.pkActivity = pkActivity;
    }

    public static int getBalance() {
        return balance;
    }

    public static void setBalance(int balance) {
        PaymentHandler.balance = balance;
    }

    public void setCambioTarjeta(boolean cambioTarjeta) {
        this.cambioTarjeta = cambioTarjeta;
    }

    public void setViajePagadoTicketViejo(boolean viajePagadoTicketViejo) {
        this.viajePagadoTicketViejo = viajePagadoTicketViejo;
    }

    public void setPropertyChangeListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    public static PaymentData getPaymentData() {
        return paymentData;
    }

    public static void setPaymentData(PaymentData paymentData) {
        PaymentHandler.paymentData = paymentData;
    }

    public static PaymentDetails getPaymentDetails() {
        return paymentDetails;
    }

    public static void setPaymentDetails(PaymentDetails paymentDetails) {
        PaymentHandler.paymentDetails = paymentDetails;
    }

    public ParseObject getCardTransactions() {
        return cardTransactions;
    }

    public void setCardTransactions(ParseObject cardTransactions) {
        this.cardTransactions = cardTransactions;
    }

    public PendingBalanceActivity getBalancePendiente() {
        return balancePendiente;
    }

    public void setBalancePendiente(PendingBalanceActivity balancePendiente) {
        this.balancePendiente = balancePendiente;
    }

    public PKPendingBalanceActivity getpKActivityBalancePendiente() {
        return pKActivityBalancePendiente;
    }

    public void setpKActivityBalancePendiente(PKPendingBalanceActivity pKActivityBalancePendiente) {
        this.pKActivityBalancePendiente = pKActivityBalancePendiente;
    }

    public MisTarjetas getMisTarjetas() {
        return misTarjetas;
    }

    public void setMisTarjetas(MisTarjetas misTarjetas) {
        this.misTarjetas = misTarjetas;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setDefaultSource(String defaultSource) {
        this.defaultSource = defaultSource;
    }

}
