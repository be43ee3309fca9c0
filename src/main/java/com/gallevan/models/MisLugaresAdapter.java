/*
 * Adapter that lists saved places from a List<Place>, showing each name with a home, work or
 * generic icon chosen by the place's type. A row is inflated from row_places only when the list
 * offers no convertView to reuse. Each call sets the name and icon again.
 */
package com.gallevan.models;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.storedata.Place;

import java.util.List;

public class MisLugaresAdapter extends BaseAdapter {


    private List<Place> lugares;
    private LayoutInflater inflater;


    /**
     * Keeps a reference to the caller's list rather than a copy, so getCount and getItem read its
     * current contents.
     */
    public MisLugaresAdapter(Activity context,int resourceId , List<Place> lugares) {


        this.lugares = lugares;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public int getCount() {
        return this.lugares.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public Place getItem(int position) {
        return this.lugares.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift when places are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if (convertView == null) {
            // Inflated with a null parent, so layout parameters on the XML root are not applied.
            convertView = this.inflater.inflate(R.layout.row_places, null);
        }

        // Bind on every call so recycled rows show the place at this position
        TextView titulo = (TextView)(convertView.findViewById(R.id.myPlaceName));
        ImageView imagenLugar = (ImageView) convertView.findViewById(R.id.myPlaceType);
        titulo.setText(lugares.get(position).getNombre());

        Place p = lugares.get(position);
        titulo.setText(p.getNombre());

        // The type check is exact and case sensitive: Hogar gets the home icon, Trabajo the work
        // icon, and anything else the generic lugar icon. A null type throws NullPointerException.
        if (p.getTipo().equals("Hogar")) {

            imagenLugar.setImageResource(R.drawable.home);

        }else if (p.getTipo().equals("Trabajo")) {

            imagenLugar.setImageResource(R.drawable.work);
        } else {
            imagenLugar.setImageResource(R.drawable.lugar);
        }

        return convertView;
    }
}
