/*
 * Lists Parse trip objects. Each row shows the trip's start time as a weekday-and-date line and as
 * a 12-hour clock line, plus a cash or card icon and a label chosen from its "tipoPago" field.
 * Rows from trip_list_item_design are reused when one is passed in and inflated otherwise.
 */
package com.gallevan.models;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallevan.R;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

public class SupportTripListAdapter extends BaseAdapter {

    //Attributes
    Context context;
    List<ParseObject> tripList;

    //Constructor
    public SupportTripListAdapter(Context context, List<ParseObject> tripList){
        this.context = context;
        this.tripList = tripList;
    }

    @Override
    public int getCount() {
        return tripList.size();
    }

    @Override
    public Object getItem(int position) {
        return tripList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =  inflater.inflate(R.layout.trip_list_item_design, null);
        }

        ImageView paymenTypeIcon = (ImageView)convertView.findViewById(R.id.ivPaymentType);

        TextView typeTW = (TextView)convertView.findViewById(R.id.tvPaymentTypeW);

        TextView dateTW = (TextView)convertView.findViewById(R.id.tvTripDate);
        TextView timeTW = (TextView)convertView.findViewById(R.id.tvTripTime);

        ParseObject trip = tripList.get(position);

        String dateS, timeS, type;

        Date startTime = trip.getDate("startTime");
        // Each trip needs a non-null tipoPago, because the equals call below is made on it.
        type = trip.getString("tipoPago");

        dateS = DateFormat.format("EEEE, MMMM d", startTime).toString();
        // "hh:mm a" gives a zero-padded 12-hour time with a marker, so 14:05 shows as 02:05 PM.
        timeS = DateFormat.format("hh:mm a", startTime).toString();

        dateTW.setText(dateS);
        timeTW.setText(timeS);

        // Only the exact lower-case value "efectivo" counts as cash. Any other value, including
        // "Efectivo", gets the card icon and "TARJETA".
        if(type.equals("efectivo")){
            paymenTypeIcon.setImageResource(R.drawable.ic_local_atm_black_48dp);
            typeTW.setText("EFECTIVO");
        }else{
            paymenTypeIcon.setImageResource(R.drawable.ic_credit_card_black_48dp);
            typeTW.setText("TARJETA");
        }

        return convertView;
    }


}
