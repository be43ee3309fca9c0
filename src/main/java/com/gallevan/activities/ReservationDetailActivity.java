/*
 * Shows one reservation picked from the list that ReservationsActivity stores in PlacesHandler,
 * and lets the user cancel it. onCreate wires the views, reads the shared list and the selected
 * index, then asks the map fragment for its map asynchronously. Only when onMapReady arrives does
 * setReservationInfo fill the date, time and address and drop a scaled marker, because it needs
 * mMap. Cancelling uses two dialogs: prepareCustomDialog with a title asks for confirmation and
 * calls cancelReservation, which flags the Parse object and saves it in the background; on success
 * a title-less dialog confirms and its button closes the activity.
 */
package com.gallevan.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PlacesHandler;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.utils.DateUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class ReservationDetailActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Objetos de la interfaz
     */
    LinearLayout backButton;
    TextView hourTextView, dateTextView, addressTextView;
    Button cancelReservationButton;
    ToastMessages message;
    CustomDialog customDialog;
    GoogleMap mMap;
    private Context context;
    /**
     * The user's reservations as loaded by ReservationsActivity; position is the row the user
     * tapped there and is used as an index into this list.
     */
    private List<ParseObject> reservationList;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reservation_detail);

        context = this;

        backButton = (LinearLayout) findViewById(R.id.imageViewAtras);
        backButton.setOnClickListener(this);
        dateTextView = (TextView) findViewById(R.id.textViewFecha);
        hourTextView = (TextView) findViewById(R.id.textViewHora);
        addressTextView = (TextView) findViewById(R.id.textViewDireccion);
        cancelReservationButton = (Button) findViewById(R.id.btnCancelarReservacion);
        cancelReservationButton.setOnClickListener(this);
        message = new ToastMessages(this);

        // Obtenemos el mapa y lo registramos para el callback
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.FragmentoMapa_Mapa);
        // The map arrives later through onMapReady, and setReservationInfo is only called from
        // there, so mMap is set before any marker is added.
        mapFragment.getMapAsync(this);

        // Both values are set by ReservationsActivity, the list in its query callback and the
        // index in its row click, before this screen is started.
        reservationList = PlacesHandler.getInstance(getApplicationContext()).getObjMisReservaciones();
        position = PlacesHandler.getInstance(getApplicationContext()).getPosicionLista();
    }


    public void setReservationInfo() {
        // Rebuilds the Parse date from its epoch milliseconds so DateUtils and the time formatter
        // below read the same instant.
        Date fecha = new Date(reservationList.get(position).getDate("fecha").getTime());

        String date = DateUtils.getDate(fecha);
        dateTextView.setText(date);

        // "HH" is hour-of-day 0-23, so a reservation at 00:30 shows as "00:30".
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String hora = df.format(fecha);
        hourTextView.setText(hora);

        addressTextView.setText(reservationList.get(position).getString("direccion"));

        // The stored geopoint is read twice, once for latitude and once for longitude.
        LatLng destinationLatLng = new LatLng(reservationList.get(position).getParseGeoPoint("localizacion").getLatitude(), reservationList.get(position).getParseGeoPoint("localizacion").getLongitude());
        //primero obtener el density Pixel de la pantalla.
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts the 22 by 54 dp icon size to pixels, rounded to nearest: at density 2.0 this is
        // (int)44.5 = 44 by (int)108.5 = 108 px.
        int dpWidthInPx = (int) (22 * scale + 0.5f);
        int dpHeightInPx = (int) (54 * scale + 0.5f);

        mMap.addMarker(new MarkerOptions()
                .position(destinationLatLng)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("blue_marker_principal", dpWidthInPx, dpHeightInPx, context))));
        // Centers on the reservation at zoom level 15 with no animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destinationLatLng, 15));
    }

    @Override
    public void onClick(View v) {
        // Cancel only opens the confirmation dialog; nothing changes until its positive button is
        // pressed.
        if (v == backButton) {
            finish();
        } else if (v == cancelReservationButton) {
            prepareCustomDialog("Cancelar Reservaci\u00f3n", getString(R.string.cancelarReservacionPregunta), "Si, estoy seguro");
            customDialog.show();
        }
    }

    public void cancelReservation() {
        // Sets both flags locally before saving; ReservationsActivity queries for activa true and
        // cancelada false, so once saved this reservation no longer appears there.
        reservationList.get(position).put("activa", false);
        reservationList.get(position).put("cancelada", true);
        // The save runs in the background; done is called later, and either the success dialog or
        // an error toast is shown from there.
        reservationList.get(position).saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    prepareCustomDialog(null, getString(R.string.reservacionCancelada), getString(R.string.aceptar));
                    customDialog.show();
                } else {
                    e.printStackTrace();
                    message.showMessage("Error: " + e.getMessage());
                }
            }

        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Turns every gesture off, then turns zoom and scroll back on, so the other gestures stay
        // disabled.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setScrollGesturesEnabled(true);

        setReservationInfo();
    }

    /**
     * Builds a new dialog on each call. A null title gives the post-cancel notice: default title
     * text, no negative button, and a positive button that closes the activity. A non-null title
     * gives the confirmation: close button shown, and the positive button cancels the reservation.
     */
    private void prepareCustomDialog(final String title, String message, String okButtonText) {
        customDialog = new CustomDialog(this);

        if (title != null) customDialog.setTitleText(title);
        else customDialog.setDefaultTextContent();

        customDialog.setMessageText(message);
        customDialog.setPositiveButtonText(okButtonText);
        customDialog.setNegativeButtonText(getString(R.string.close_dialog));

        customDialog.createContent();

        // Visibility and listeners are applied after createContent, which runs once all texts are
        // set.
        if (title == null) customDialog.setNegativeButtonVisibility(View.GONE);
        else customDialog.setNegativeButtonVisibility(View.VISIBLE);

        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (title == null) {
                    customDialog.dismiss();
                    closeActivity();
                } else {
                    // The confirmation is dismissed right after the save starts, not after it
                    // ends; the success dialog appears later from the save callback.
                    cancelReservation();
                    customDialog.dismiss();
                }
            }
        });
        customDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Finds a drawable by its resource name at runtime and scales it to exactly the given pixel
     * size without filtering, whatever the source aspect ratio.
     */
    public Bitmap resizeMapIcons(String iconName, int widthInPixels, int heightInPixels, Context context) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, widthInPixels, heightInPixels, false);
    }
}
