/*
 * Shows the charge still owed on a pending card transaction and the last four digits of the card
 * it was charged to. It also leads to PKPendingBalanceActivity to pay with another method.
 * onResume reads the transaction that PaymentHandler holds and fills the screen only when it is
 * present.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.helpers.CustomProgressDialog;
import com.parse.ParseObject;

import org.json.JSONException;

public class PendingBalanceActivity extends Activity implements View.OnClickListener {


    LinearLayout btnPayMethod;
    TextView textViewPendingBalance, textViewCardInfo;

    CustomProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.balance_pendiente);

        btnPayMethod = (LinearLayout) findViewById(R.id.btnPayMethod);
        btnPayMethod.setOnClickListener(this);
        textViewPendingBalance = (TextView) findViewById(R.id.textViewPendingBalance);
        textViewCardInfo = (TextView) findViewById(R.id.textViewCardInfo);

        pd = new CustomProgressDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The transaction comes from PaymentHandler's shared state, and with none present the
        // screen keeps its layout defaults.
        ParseObject parseObject = PaymentHandler.getInstance().getCardTransactions();

        if(parseObject!=null){
            getPendingBalance(parseObject);
        }


    }

    public void getPendingBalance(ParseObject transaction){

        pd.showDialog();
        // The charge is shown as a whole number after "$".
        textViewPendingBalance.setText("$"+transaction.getInt("charge"));
        getCard(transaction);

    }

    /**
     * Picks the card digits in order of preference. First come the last four characters of
     * "cardPaymentId". Next, the last four of paymentDet's paymentObject "default" entry. Last is
     * paymentDet's "fourDigitCard". Otherwise "XXXX" stays. For example, a card string "abcd1234"
     * yields "1234" and displays as "**** **** **** 1234".
     */
    public void getCard(ParseObject transaction){

        String last4 = "XXXX";
        if(transaction.has("cardPaymentId")){

            String card = transaction.getString("cardPaymentId");
            last4 = card.substring(card.length()-4,card.length());

        }else if(transaction.has("paymentDet")){

            ParseObject paymentDet = transaction.getParseObject("paymentDet");
            if(paymentDet.has("paymentObject") && paymentDet.getJSONObject("paymentObject").has("default")){
                try {

                    String card = paymentDet.getJSONObject("paymentObject").getString("default");
                    last4 = card.substring(card.length()-4,card.length());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(paymentDet.has("fourDigitCard")){
                last4 = paymentDet.getString("fourDigitCard");
            }

        }

        textViewCardInfo.setText("**** **** **** "+last4);
        // The progress dialog shown in getPendingBalance is hidden here once the card text is set.
        pd.hideDialog();

    }

    @Override
    public void onClick(View v) {

        if(btnPayMethod==v){

            // PaymentHandler is given this activity before the pending-balance payment screen
            // starts.
            PaymentHandler.getInstance().setBalancePendiente(this);
            startActivity(new Intent(this, PKPendingBalanceActivity.class));

        }

    }
}
