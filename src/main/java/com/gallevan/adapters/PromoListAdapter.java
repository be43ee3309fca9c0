/*
 * Shows a list of promotion strings as list rows. Each row is inflated from R.layout.row_promos
 * only when the list gives no recycled view; the string at that position is then written into its
 * promoName text view. Each item's id is simply its position.
 */
package com.gallevan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallevan.R;

import java.util.List;

public class PromoListAdapter extends BaseAdapter {
    private Context context;
    private List<String> promotions;

    public PromoListAdapter(Context context, List<String> promotions) {
        this.context = context;
        this.promotions = promotions;
    }

    @Override
    public int getCount(){
        return promotions.size();
    }

    @Override
    public Object getItem(int position){
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View rowView = convertView;

        // A recycled row keeps its inflated layout, and the text set below replaces whatever
        // promotion it showed before.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_promos, null);
        }

        String promotion = promotions.get(position);

        TextView  textView = (TextView) rowView.findViewById(R.id.promoName);

        textView.setText(promotion);

        return rowView;
    }
}
