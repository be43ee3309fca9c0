/*
 * Lists the current user's active, non-cancelled reservations by date and opens the detail screen
 * for a tapped row. findReservations runs in onCreate and again on every onRestart, so coming back
 * from the detail screen reloads the list. It shows a progress dialog and queries Parse in the
 * background. In the callback it builds ItemTrips rows, hands the raw Parse objects to
 * PlacesHandler and the rows to ModelTrips, then installs an adapter. A row click stores its index
 * in PlacesHandler before starting ReservationDetailActivity, which reads the list and the index
 * back from there.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PlacesHandler;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.ItemAdapterTrips;
import com.gallevan.models.ItemTrips;
import com.gallevan.models.ModelTrips;
import com.gallevan.models.UserData;
import com.gallevan.utils.DateUtils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReservationsActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Row data for the latest query, replaced by a new list at the start of every findReservations
     * call.
     */
    public static ArrayList<ItemTrips> Items;
    LinearLayout backButton;
    ListView listview;
    ToastMessages message;
    ItemAdapterTrips adapter;
    Context context;
    Dialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reservations);

        message = new ToastMessages(this);
        context = this;

        // Progress dialog with the my_progress layout on a transparent window; touching outside
        // does not close it, and the query callback dismisses it on success, on an empty result
        // and on error.
        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);

        backButton = (LinearLayout) findViewById(R.id.imageViewAtras);
        backButton.setOnClickListener(this);
        listview = (ListView) findViewById(R.id.listaMisReservaciones);

        MapHandler.getInstance().setStatusMain(false);

        findReservations();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the user returns from another activity, so a reservation cancelled in the
        // detail screen drops out of the list.
        findReservations();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    public void findReservations() {
        Items = new ArrayList<ItemTrips>();
        pd.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Reservaciones");
        // Only this user's reservations that are active and not cancelled, earliest date first;
        // these are the two fields that cancelReservation in the detail screen changes.
        query.whereEqualTo("usuario", UserData.getInstance().getCurrentUser());
        query.whereEqualTo("cancelada", false);
        query.whereEqualTo("activa", true);
        query.orderByAscending("fecha");
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(final List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (!list.isEmpty()) {
                        // The row id x is the index into list, so list, Items and the adapter rows
                        // stay aligned by position.
                        for (int x = 0; x < list.size(); x++) {

                            Date fecha = new Date(list.get(x).getDate("fecha").getTime());
                            String date = DateUtils.getDate(fecha);

                            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                            final String hora = df.format(fecha);

                            int icono;
                            String tipoCoche = "";
                            // Vehicle type is matched by substring in this order, so a value
                            // containing both car and suv is labelled CITY; an unmatched type gets
                            // an empty label and the city icon.
                            if (list.get(x).getString("tipoCoche").contains("car")) {
                                tipoCoche = "CITY";
                                icono = R.drawable.city;
                            } else if (list.get(x).getString("tipoCoche").contains("suv")) {
                                tipoCoche = "SUV";
                                icono = R.drawable.suv;
                            } else if (list.get(x).getString("tipoCoche").contains("eco")) {
                                tipoCoche = "ECO";
                                icono = R.drawable.eco;
                            } else {
                                icono = R.drawable.city;
                            }

                            // paymentType is optional; when present its toString is shown,
                            // otherwise the text stays empty.
                            String payment = "";
                            if (list.get(x).has("paymentType")) {
                                payment = list.get(x).get("paymentType").toString();
                            }

                            Items.add(new ItemTrips(x, icono, R.drawable.flecha_tabla, date, hora, payment, tipoCoche));
                        }

                        pd.dismiss();
                        // The raw Parse list is kept in PlacesHandler so the detail screen can
                        // read the selected reservation by index.
                        PlacesHandler.getInstance(getApplicationContext()).setObjMisReservaciones(list);
                        ModelTrips.LoadModel(Items);

                        // The adapter is given one string per result, holding its index: for three
                        // results noItems is {"0","1","2"}. ModelTrips.LoadModel(Items) is called
                        // just before.
                        String[] noItems;
                        noItems = new String[list.size()];
                        for (int x = 0; x < noItems.length; x++) {
                            noItems[x] = Integer.toString(x);
                        }
                        adapter = new ItemAdapterTrips(context, R.layout.row_trips, noItems);
                        listview.setAdapter(adapter);
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View row,
                                                    final int position, long id) {
                                // The clicked position is stored first because
                                // ReservationDetailActivity reads it in its onCreate.
                                PlacesHandler.getInstance(getApplicationContext()).setPosicionLista(position);
                                openReservationDetails();
                            }
                        });
                    } else {
                        pd.dismiss();
                        String[] noItems;
                        // With no results an empty adapter replaces any earlier one, so rows from
                        // a previous load disappear before the message is shown.
                        noItems = new String[]{};
                        adapter = new ItemAdapterTrips(context, R.layout.row_trips, noItems);
                        listview.setAdapter(adapter);
                        adapter.clear();
                        message.showMessage(getString(R.string.noHayReservaciones));
                    }
                } else {
                    // On a query error the list keeps whatever adapter an earlier load installed.
                    e.printStackTrace();
                    pd.dismiss();
                    message.showMessage("No pudimos cargar tus reservaciones, intenta más tarde.");
                }
            }

        });
    }

    public void openReservationDetails() {
        Intent i = new Intent(this, ReservationDetailActivity.class);
        startActivity(i);
    }

}
