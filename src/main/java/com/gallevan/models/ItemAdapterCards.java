/*
 * List adapter that draws one card row per id string. Each string is parsed to an int and looked
 * up in the static CardsModel registry. The matching entry's two icons and its name fill the row's
 * views.
 */
package com.gallevan.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallevan.R;

public class ItemAdapterCards extends ArrayAdapter<String> {
    private final Context context;
    private final String[] Ids;
    private final int rowResource;

    public ItemAdapterCards(Context context,int resourceId , String[] Ids) {
        super(context, resourceId, Ids);
        this.context = context;
        this.Ids = Ids;
        this.rowResource = resourceId;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a fresh row from rowResource; convertView is not reused.
        View rowView = inflater.inflate(rowResource, parent, false);

        try {
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewTarjeta);
            TextView textView = (TextView) rowView.findViewById(R.id.textViewInfoTarjeta);
            ImageView imageDefault = (ImageView) rowView.findViewById(R.id.imageViewPalomita);

            // Ids must hold numeric strings; a non-numeric one throws NumberFormatException, which
            // the catch below handles, and the row is returned unfilled.
            int opcionSeleccionada = Integer.parseInt(Ids[position]);

            // With no match, the inflated row keeps whatever its layout defines.
            if(CardsModel.GetbyId(opcionSeleccionada) != null){
                int imagen =    CardsModel.GetbyId(opcionSeleccionada).IconFile1;
                int imagen2 =   CardsModel.GetbyId(opcionSeleccionada).IconFile2;

                imageView.setImageResource(imagen);
                // IconFile1 fills imageViewTarjeta and IconFile2 fills imageViewPalomita.
                imageDefault.setImageResource(imagen2);
                textView.setText(CardsModel.GetbyId(opcionSeleccionada).Name);

            }


        } catch (Exception ex){
            // Any failure, such as a missing view id or a registry whose Items were never loaded,
            // is only printed, and the row is still returned.
            ex.printStackTrace();
        }

        return rowView;
    }
}
