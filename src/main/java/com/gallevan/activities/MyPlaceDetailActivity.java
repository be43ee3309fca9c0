/*
 * Shows one saved place on a map with its name and address, and lets the user delete it. onCreate
 * asks for the map asynchronously and takes the place from PlacesHandler's list at its current
 * position. When the map is ready, onMapReady fills the text and places the marker. The cancel
 * button opens a confirmation dialog; its positive button deletes the place's row by id through
 * DatabaseHandler and closes the screen.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PlacesHandler;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.storedata.DatabaseHandler;
import com.gallevan.storedata.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MyPlaceDetailActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {

    LinearLayout imageViewAtras;
    LinearLayout linearCancelButton;
    TextView placeAddress;
    TextView placeDropOffAddress;
    LinearLayout placeDetailInfoPanel;
    Context context;
    private Place place;
    private CustomDialog customDialog;
    private DatabaseHandler databaseHandler;
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_place_detail);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.FragmentoMapa_Mapa)).getMapAsync(this);
        context = getApplicationContext();
        // DatabaseHandler gets the application context rather than the activity.
        databaseHandler = new DatabaseHandler(context);
        createProgressDialog();
        initViews();
        // Read here, not when the map is ready, so the delete button has the place at once.
        getPlace();
    }

    private void initViews() {
        placeAddress = (TextView) findViewById(R.id.placeAddress);
        imageViewAtras = (LinearLayout) findViewById(R.id.imageViewAtras);
        linearCancelButton = (LinearLayout) findViewById(R.id.cancelButton);
        placeDropOffAddress = (TextView) findViewById(R.id.placeDropOffAddress);
        placeDetailInfoPanel = (LinearLayout) findViewById(R.id.placeDetailInfoPanel);

        imageViewAtras.setOnClickListener(this);
        linearCancelButton.setOnClickListener(this);
    }

    private void createProgressDialog() {
        Dialog progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.my_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        if (v == imageViewAtras) {
            finish();
        }

        // The two checks are independent; each view triggers only its own action.
        if (v == linearCancelButton) {
            prepareCustomDialog();
            customDialog.show();
        }
    }

    private void getPlace() {
        PlacesHandler placesHandler = PlacesHandler.getInstance(this);
        // Reads the entry at PlacesHandler's current list position and casts it to Place. That
        // position must be set to a valid index before this screen opens.
        this.place = (Place) placesHandler.getObjMisLugares().get(placesHandler.getPosicionLista());
    }

    private void getPlaceContent() {
        placeAddress.setText(place.getNombre());
        placeAddress.setSelected(true);
        // An empty address leaves the drop-off text as the layout defines it. getDireccion must
        // not return null.
        if (!place.getDireccion().isEmpty()) {
            placeDropOffAddress.setText(place.getDireccion());
        }
    }

    /**
     * Uses googleMap, so it must run only after onMapReady has set it.
     */
    public void initMapView() {

        LatLng point = new LatLng(place.getLatitud(), place.getLongitud());
        googleMap.addMarker(new MarkerOptions().position(point).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_new_design)));
        ViewGroup.LayoutParams layoutParmasDetails = placeDetailInfoPanel.getLayoutParams();
        // The bottom padding keeps the marker above the info panel. For a panel height of 200 px
        // in its layout params, the bottom padding is 230 px.
        googleMap.setPadding(20, 0, 0, layoutParmasDetails.height + 30);
        // The camera first jumps to zoom 20 at the point, then animates out to zoom 15, which
        // shows as a zoom-out.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 20));

        CameraPosition cameraPosition = new CameraPosition.Builder().
                target(point).
                zoom(15).
                bearing(0).
                tilt(0).
                build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void prepareCustomDialog() {
        // A new dialog is built on each tap, with fresh listeners bound to the current place.
        customDialog = new CustomDialog(this);
        customDialog.setTitleText(getString(R.string.delete_place_dialog_title));
        customDialog.setMessageText(getString(R.string.delete_place_dialog_message));
        customDialog.setNegativeButtonText(getString(R.string.delete_place_dialog_negative_button_text));
        customDialog.setPositiveButtonText(getString(R.string.delete_place_dialog_positive_button_text));
        customDialog.createContent();
        customDialog.setNegativeButtonVisibility(View.VISIBLE);
        customDialog.setPositiveButtonVisibility(View.VISIBLE);


        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the database row is deleted. PlacesHandler's in-memory list is not changed
                // in this class.
                databaseHandler.deleteLugar(place.getId());
                customDialog.dismiss();
                finish();
            }
        });

        customDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // All gestures are turned off, then zoom and scroll are turned back on, so rotate and tilt
        // stay disabled.
        this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
        // Runs here, once the map is ready; place was already set by getPlace in onCreate.
        getPlaceContent();
        initMapView();
    }
}
