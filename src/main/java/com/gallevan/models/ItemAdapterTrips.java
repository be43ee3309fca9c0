/*
 * List adapter that draws one trip-history row per id string. Each string is parsed to an int and
 * looked up in the static ModelTrips registry. The matching ItemTrips supplies the date, time, car
 * type, a payment-method icon and a second icon. If ModelTrips.LoadModel has not run, the lookup
 * throws, the catch below handles it, and rows stay empty.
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

public class ItemAdapterTrips extends ArrayAdapter<String> {
    private final Context context;
    private final String[] Ids;
    private final int rowResource;

    public ItemAdapterTrips(Context context,int resourceId , String[] Ids) {
        super(context, resourceId, Ids);
        this.context = context;
        this.Ids = Ids;
        this.rowResource = resourceId;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(rowResource, parent, false);

        try {
            ImageView paymentMethod = (ImageView) rowView.findViewById(R.id.paymentMethodImage);
            TextView texFecha = (TextView) rowView.findViewById(R.id.textViewFecha);
            TextView textHora = (TextView) rowView.findViewById(R.id.textViewHora);
            TextView textViewTipoCoche = (TextView) rowView.findViewById(R.id.textViewTipoCoche);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView2);

            // A non-numeric id string throws here, and the catch still returns the inflated but
            // empty row.
            int opcionSeleccionada = Integer.parseInt(Ids[position]);

            if(ModelTrips.GetbyId(opcionSeleccionada) != null){

                // Only IconFile2 is shown; this row does not read the trip's IconFile1.
                int imagen =    ModelTrips.GetbyId(opcionSeleccionada).IconFile2;
                texFecha.setText(ModelTrips.GetbyId(opcionSeleccionada).Fecha);
                textHora.setText(ModelTrips.GetbyId(opcionSeleccionada).Hora);
                // The exact value COCHE is shown as "city"; any other car type, including a
                // lower-case "coche", is displayed as stored.
                if(ModelTrips.GetbyId(opcionSeleccionada).TipoCoche.contentEquals("COCHE")){
                    textViewTipoCoche.setText("city");
                } else {
                    textViewTipoCoche.setText(ModelTrips.GetbyId(opcionSeleccionada).TipoCoche);
                }

                int paymentMethodDrawable;
                String paymentMethodString = ModelTrips.GetbyId(opcionSeleccionada).paymentMethod;
                // Switching on a null string throws NullPointerException. The catch then returns a
                // row with date, time and car type set but no icons.
                switch (paymentMethodString){
                    case "efectivo":
                        paymentMethodDrawable = R.drawable.cash_payment_icon;
                        break;
                    case "tarjeta":
                        paymentMethodDrawable = R.drawable.card_payment_icon;
                        break;
                    case "empresa":
                        paymentMethodDrawable = R.drawable.bis_payment_icon;
                        break;
                    // Any other method name, including an empty string, falls back to the
                    // historialviaje drawable.
                    default:
                        paymentMethodDrawable = R.drawable.historialviaje;

                }
                paymentMethod.setImageResource(paymentMethodDrawable);
                imageView.setImageResource(imagen);
            }


        } catch (Exception ex){
            // Errors are printed, and the partly filled row is still returned.
            ex.printStackTrace();
        }

        return rowView;
    }
}
