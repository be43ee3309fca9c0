/*
 * Feeds a list view one row per payment method, each a map that must hold a "brand" entry and may
 * hold "last4". getView picks an icon from the lower-cased brand and writes either a masked card
 * number or a label for cash and business entries.
 */
package com.gallevan.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallevan.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the payment list in which the user can change the payment mode.
 */

public class PaymentListAdapter extends BaseAdapter {

    //Attributes
    Context context;
    /**
     * The caller's list itself is held, so getCount and getView see its current contents.
     */
    ArrayList<HashMap<String, Object>> cards;

    //Constructor
    public PaymentListAdapter(Context context, ArrayList<HashMap<String, Object>> cards){
        this.context = context;
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =  inflater.inflate(R.layout.row_cards, null);
        }

        //Photo
        int image = R.drawable.tarjeta;
        // Lower-casing means "VISA" matches "visa" and gets the visa icon, while a brand such as
        // "discover" matches no case and keeps the default tarjeta drawable. A missing brand entry
        // fails here on toString.
        String brand = cards.get(position).get("brand").toString().toLowerCase();
        switch (brand){
            case "visa":
                image = R.drawable.visa;
                break;
            case "mastercard":
                image = R.drawable.mastercard;
                break;
            case "amex":
            case "american express":
            case "american_express":
                image = R.drawable.amex;
                break;
            case "cash":
                image = R.drawable.cash_icon;
                break;
            case "business":
                image = R.drawable.business_payment;
                break;
        }

        ImageView imageViewTarjeta = (ImageView)convertView.findViewById(R.id.imageViewTarjeta);
        imageViewTarjeta.setImageResource(image);

        //Number
        TextView textView = (TextView)convertView.findViewById(R.id.textViewInfoTarjeta);
        // A last4 value wins over any label. Otherwise the cash and business checks compare the
        // brand as stored, without lower-casing, so only exact "cash" or "business" gets text.
        if(cards.get(position).get("last4") != null) {
            textView.setText("****   " + cards.get(position).get("last4").toString());
        }else if("cash".equals(cards.get(position).get("brand"))){
            textView.setText("Efectivo");
        }else if("business".equals(cards.get(position).get("brand"))){
            textView.setText("Empresa");
        }else{
            textView.setText("");
        }

        return convertView;
    }
}
