/*
 * Lists the current user's saved payment cards from the Parse "PaymentDetails" class and lets the
 * user pick one. onCreate registers with the PaymentHandler singleton, builds a progress dialog
 * and calls llenarPantalla. Its background query fills the static Items with one display entry per
 * card and entryRows with the matching Parse row. Tapping an entry marks in PaymentHandler that
 * the card changed, passes it that row as PaymentDetails and closes the screen. The add-card
 * button opens PKPendingBalanceActivity.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.gallevan.R;
import com.gallevan.control.PaymentHandler;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.CardsModel;
import com.gallevan.models.ItemAdapterCards;
import com.gallevan.models.ItemCards;
import com.gallevan.models.PaymentDetails;
import com.gallevan.models.UserData;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MisTarjetas extends Activity implements View.OnClickListener {
    ListView listview;
    Dialog pd;
    /**
     * Static and public, so all instances share it. onCreate resets it and llenarPantalla only
     * appends, so calling llenarPantalla again without a reset would add each card twice.
     */
    public static ArrayList<ItemCards> Items;
    ToastMessages mensaje;
    Button btnAgregarTarjeta;
    PaymentHandler paymentHandler;
    Context context;
    /**
     * Parallel to Items: the row at index n is the Parse object behind list position n.
     */
    List<ParseObject> entryRows;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.elegir_tarjeta);
        btnAgregarTarjeta = (Button) findViewById(R.id.btnAgregarTarjeta);
        btnAgregarTarjeta.setOnClickListener(this);
        mensaje = new ToastMessages(this);
        context = this;
        // Starts the shared list empty before llenarPantalla fills it.
        Items = new ArrayList<ItemCards>();
        paymentHandler = PaymentHandler.getInstance();
        paymentHandler.setMisTarjetas(this);

        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);
        llenarPantalla();
    }

    public void llenarPantalla(){
        // This try covers only starting the query. The callback runs later, so exceptions thrown
        // inside it are not caught here.
        try {

        pd.show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PaymentDetails");
        query.whereEqualTo("user", UserData.getInstance().getCurrentUser());
        // Only these keys are fetched; other fields of the rows are not loaded by this query.
        query.selectKeys(Arrays.asList("fourDigitCard", "name", "lastName", "type", "stripeCustomer", "stripeCustomerObject", "newToken"));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> cardList, ParseException e) {
                if (e == null) {
                    if (!cardList.isEmpty()) {
                        entryRows = new ArrayList<ParseObject>();

                        // Counts the rows actually added. A row with a Stripe customer adds one
                        // entry per card in sources.data, so 2 stored cards give 2 entries;
                        // entryRows gets the row of each entry, so a position finds its row.
                        int arrayLenght=0;
                        for (int i=0;i<cardList.size();i++) {
                            try {
                            // A row with a Stripe customer takes its cards from the stored
                            // customer JSON at sources.data. A row without one shows its single
                            // fourDigitCard.
                            if (cardList.get(i).fetchIfNeeded().getString("stripeCustomer") != null) {
                                String customer = cardList.get(i).getJSONObject("stripeCustomerObject").toString();
                                String cardsData = new JSONObject(customer).getJSONObject("sources").getJSONArray("data").toString();
                                JSONArray temArrayCards = new JSONArray(cardsData);
                                // Called once per Stripe row, so with several such rows the
                                // payment data keeps only the last row's card array.
                                PaymentHandler.getPaymentData().setArrayCards(temArrayCards);
                                for (int j=0;j<temArrayCards.length();j++) {
                                    // The label is a masked number ending in the card's last4, for
                                    // example "****  ****  **** 4242".
                                    Items.add(new ItemCards(arrayLenght, R.drawable.tarjeta, 0, "      ****  ****  **** " + temArrayCards.getJSONObject(j).getString("last4")));
                                    entryRows.add(cardList.get(i));
                                    arrayLenght++;
                                }
                            } else {
                                Items.add(new ItemCards(arrayLenght, R.drawable.tarjeta, 0, "      ****  ****  **** " + cardList.get(i).getString("fourDigitCard")));
                                entryRows.add(cardList.get(i));
                                arrayLenght++;
                            }
                            }catch(Exception et){
                                et.printStackTrace();
                            }
                        }


                        CardsModel.LoadModel(Items);

                        listview = (ListView) findViewById(R.id.listaMisTarjetas);
                        // One name per entry, holding its index: 3 entries give {"0", "1", "2"}.
                        String[] itemname = new String[arrayLenght];
                        for (int i = 0; i < itemname.length; i++) {
                            itemname[i] = Integer.toString(i);
                        }
                        ItemAdapterCards adapter = new ItemAdapterCards(context, R.layout.row_cards, itemname);
                        listview.setAdapter(adapter);

                        // The progress dialog is dismissed on the non-empty, empty and error
                        // paths.
                        pd.dismiss();

                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v,
                                                    int position, long id) {
                                paymentHandler.setCambioTarjeta(true);
                                // The position indexes entryRows, so the tapped entry's own row is
                                // used. The cast needs that row to be a PaymentDetails instance.
                                PaymentHandler.setPaymentDetails((PaymentDetails) entryRows.get(position));
                                finish();
                            }
                        });
                    } else
                        pd.dismiss();
                } else {
                    // something went wrong
                    e.printStackTrace();
                    pd.dismiss();
                    // Shows the Parse error text to the user after the stack trace is logged.
                    mensaje.showMessage("Error: " + e.getMessage());
                }

            }
        });

        }catch(Exception ex){ex.printStackTrace();}
    }


    @Override
    public void onClick(View v) {
        // Compares by reference, since only this button has this listener.
        if (btnAgregarTarjeta == v) {
            startActivity(new Intent(this, PKPendingBalanceActivity.class));
        }
    }
}
