/*
 * Loads the user's trips from a cloud function and shows them in a list; tapping one returns its
 * object id to the caller. getTrips runs from onCreate, shows the progress dialog and hides it in
 * the callback before any branch. toTripObjects turns the raw list of maps into ParseObjects, and
 * the trips field holds the same list the adapter shows and the click listener indexes, so a list
 * position maps directly to a trip.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallevan.R;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.SupportTripListAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick the trip a support report is about. The trips come from the "userTripList"
 * cloud function, as in MyTripsActivity. Result: RESULT_OK with the trip's id in "tripId", or
 * RESULT_CANCELED when the user goes back.
 */
public class SupportTripList extends FragmentActivity implements View.OnClickListener {

    LinearLayout imageViewAtras;
    ListView listview;
    ToastMessages mensaje;
    CustomProgressDialog customProgressDialog;
    List<ParseObject> trips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_trips);
        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        listview = (ListView) findViewById(R.id.listaMisViajes);
        imageViewAtras.setOnClickListener(this);
        mensaje = new ToastMessages(this);
        customProgressDialog = new CustomProgressDialog(this);
        getTrips();
    }

    private void getTrips() {
        customProgressDialog.showDialog();
        // Parse delivers done on the main thread, which the dialog, toast and list calls rely on.
        ParseCloud.callFunctionInBackground("userTripList", new HashMap<String, Object>(), new FunctionCallback<ArrayList>() {
            @Override
            public void done(ArrayList resultList, ParseException e) {
                customProgressDialog.hideDialog();
                if (e != null) {
                    e.printStackTrace();
                    // After an error the list gets no adapter, so the user can only go back.
                    mensaje.showMessage("Ha ocurrido un error: " + e.getMessage());
                    return;
                }
                trips = toTripObjects(resultList);
                // An empty list, including one where toTripObjects dropped every entry, shows a
                // message and sets no adapter.
                if (trips.isEmpty()) {
                    mensaje.showMessage("No tienes viajes registrados.");
                    return;
                }
                listview.setAdapter(new SupportTripListAdapter(SupportTripList.this, trips));
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        // position indexes trips directly because the adapter was built from this
                        // same list.
                        intent.putExtra("tripId", trips.get(position).getObjectId());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Each map of the list becomes a trip object with its id and the two fields the adapter reads:
     * "startTime" from "dateFormated" ("yyyy/MM/dd HH:mm:ss") and "tipoPago" from "paymentType".
     * Entries without an id or a readable date are left out.
     */
    private List<ParseObject> toTripObjects(ArrayList resultList) {
        List<ParseObject> tripObjects = new ArrayList<>();
        // The pattern must match dateFormated exactly; any other layout throws ParseException and
        // that entry is skipped.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (Object item : resultList) {
            // Each entry must be a map with String keys; any other type throws ClassCastException
            // here.
            HashMap<String, Object> tripObject = (HashMap<String, Object>) item;
            if (tripObject.get("tripId") == null || tripObject.get("dateFormated") == null) continue;
            Date startTime;
            try {
                startTime = fmt.parse(tripObject.get("dateFormated").toString());
            } catch (java.text.ParseException ex) {
                ex.printStackTrace();
                continue;
            }
            // createWithoutData builds a local "Viajes" object with this id without fetching it,
            // so only the two fields put below are set.
            ParseObject trip = ParseObject.createWithoutData("Viajes", tripObject.get("tripId").toString());
            trip.put("startTime", startTime);
            // A missing paymentType key becomes an empty string.
            trip.put("tipoPago", tripObject.containsKey("paymentType") ? tripObject.get("paymentType").toString() : "");
            tripObjects.add(trip);
        }
        return tripObjects;
    }

    @Override
    public void onClick(View v) {
        if (v == imageViewAtras) {
            // Finishing without setResult leaves the result as RESULT_CANCELED.
            finish();
        }
    }
}
