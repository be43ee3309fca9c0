/*
 * Shows the details of one past trip: driver name and photo, date and time, fare, vehicle class,
 * and a map with the trip's start and end points. onCreate builds the progress dialog and binds
 * the views. It then asks for the map asynchronously and reads the selected index and the trip
 * list from PlacesHandler before calling llenarPantalla. llenarPantalla sends the trip id to the
 * "userTripDetails" cloud function. Its callback fills the text views, starts a separate
 * driver-photo lookup, draws the two markers on the map that onMapReady stored, and hides the
 * dialog. The fare it computes into total is what the invoice button later hands to
 * BillDataActivity.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.PlacesHandler;
import com.gallevan.helpers.ToastMessages;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyTripsDetailActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {

    LinearLayout imageViewAtras;
    TextView textViewNombreChofer,textViewFechaViaje,textViewTotal,
            textViewTipoCoche;
    RoundedImageView imageViewChofer;
    /**
     * posicionLista indexes into objMisViajes, and both come from PlacesHandler in onCreate. total
     * starts at 0 and is only set inside the cloud callback, so a press on the invoice button
     * before the trip data arrives finds 0.
     */
    int posicionLista,total;
    /**
     * Each element is read as a HashMap that carries a "tripId" entry.
     */
    ArrayList objMisViajes;
    ToastMessages mensaje;
    GoogleMap googleMap;
    LinearLayout invoiceButton;

    private Dialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_trips_detail_activity);


        pd = new Dialog(this);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.my_progress);
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pd.setCanceledOnTouchOutside(false);


        textViewNombreChofer = (TextView)findViewById(R.id.textViewNombreChofer);
        textViewFechaViaje =   (TextView)findViewById(R.id.textViewFechaViaje);
        textViewTotal = (TextView)findViewById(R.id.textViewTotal);
        textViewTipoCoche = (TextView)findViewById(R.id.textViewTipoCoche);

        imageViewChofer = (RoundedImageView)findViewById(R.id.driverPhoto);
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.FragmentoMapa_Mapa);
        // onMapReady runs later and stores the map in googleMap, which llenarPantalla's callback
        // uses to add markers.
        mapFragment.getMapAsync(this);

        imageViewAtras = (LinearLayout)findViewById(R.id.imageViewAtras);
        imageViewAtras.setOnClickListener(this);

        invoiceButton = (LinearLayout)findViewById(R.id.invoiceButton);
        invoiceButton.setOnClickListener(this);

        mensaje = new ToastMessages(this);

        //trae los datos que se pasaron para poder llenar la pantalla
        posicionLista = PlacesHandler.getInstance(getApplicationContext()).getPosicionLista();
        objMisViajes = PlacesHandler.getInstance(getApplicationContext()).getObjMisViajes();


        llenarPantalla();
        // The cloud call in llenarPantalla runs in the background, so the dialog shown here stays
        // up until its callback calls hidePD.
        showPD();



    }




    @Override
    public void onClick(View v) {

        if(v == imageViewAtras){
            finish();
        }else if(v == invoiceButton){
            // Only a positive fare opens billing; zero, including the still-unloaded value, shows
            // the price message instead.
            if(total>0){

                //envia el total y regresa para seleccionar los demas datos
                PlacesHandler.getInstance(getApplicationContext()).setPrecioFactura(total);
                startActivity(new Intent(this, BillDataActivity.class));
            }else {
                //si no esta el precio se muestra mendaje
                mensaje.showMessage(getString(R.string.precioDelViaje));
            }

        }

    }

    //llena la pantalla para saber los datos del viaje seleccionado
    public void llenarPantalla(){

        try{
            //incicia el objeto segun el viaje que se haya seleccionado
            HashMap<String, Object> myTrip= (HashMap<String, Object>)objMisViajes.get(posicionLista);


            HashMap<String, Object> map = new HashMap<String, Object>();
            // The cloud function needs only the trip id, taken as a string from the selected list
            // entry.
            map.put("tripId", myTrip.get("tripId").toString());


            ParseCloud.callFunctionInBackground("userTripDetails", map, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> resultado, com.parse.ParseException e) {

                    if (e == null) {
                        // The "success" flag is unboxed directly, so the response must always
                        // carry it as a boolean.
                        boolean status = (boolean)resultado.get("success");


                        if(status) {
                            final ParseObject object = (ParseObject)resultado.get("data");
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Choferes");
                            // The driver is matched by name: the trip's "chofer" string against
                            // the "Nombre" column, keeping the first match.
                            query.whereEqualTo("Nombre",object.getString("chofer"));
                            query.getFirstInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, com.parse.ParseException e) {
                                    if(parseObject!= null){
                                        try{
                                            if(parseObject.getParseFile("foto")!= null) {
                                                // The photo bytes download in the background and are
                                                // decoded into the round image view only when bytes
                                                // arrive; on a failed decode the default image
                                                // stays.
                                                parseObject.getParseFile("foto").getDataInBackground(new GetDataCallback() {
                                                    @Override
                                                    public void done(byte[] bytes, com.parse.ParseException e) {

                                                        if(bytes != null){
                                                            try{
                                                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                                                imageViewChofer.setImageBitmap(bmp);
                                                            }catch (Exception e1){
                                                                e1.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }catch (Exception e1){
                                            e1.printStackTrace();
                                        }

                                    }else{
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // These fields are filled right away and do not wait for the driver
                            // lookup started above.
                            textViewNombreChofer.setText(object.getString("chofer"));
                            Date date = new Date(object.getDate("startTime").getTime());
                            String day = obtenerFecha(date);
                            // "HH" is hour-of-day 0-23, so a trip starting just after midnight
                            // shows as 00:05.
                            String hour = new SimpleDateFormat("HH:mm").format(date);
                            textViewFechaViaje.setText(day+"   "+hour);
                            // The displayed fare is the price minus the applied credit plus the
                            // temporary promo amount; for example, precio 120, creditoRestado 20
                            // and descuentoPromoTemporal 10 give 110.
                            total = object.getInt("precio")- object.getInt("creditoRestado")+object.getInt("descuentoPromoTemporal");
                            textViewTotal.setText("$"+total);

                            // Tests run in order, so a type containing both "eco" and "car" shows
                            // Eco, and anything matching neither shows Suv.
                            if(object.getString("tipo").contains("eco")){
                                textViewTipoCoche.setText("Eco");
                            }else if(object.getString("tipo").contains("car")){
                                textViewTipoCoche.setText("City");
                            }else{
                                textViewTipoCoche.setText("Suv");
                            }


                            Context context = getApplicationContext();
                            float deviceDensity = context.getResources().getDisplayMetrics().density;
                            // Converts the marker size from dp to pixels, and the +0.5f rounds to
                            // the nearest pixel. At density 2.0 the width is 22*2+0.5 = 44.5,
                            // which becomes 44, and the height 54*2+0.5 = 108.5 becomes 108.
                            int width = (int) (22 * deviceDensity + 0.5f); //obtenemos el tamaño en dp necesario
                            int height = (int) (54 * deviceDensity + 0.5f); //obtenemos el tamaño en dp necesario

                            try{
                                // The end point comes as a map holding "latitude" and "longitude"
                                // doubles, while the start point is a ParseGeoPoint, so the two
                                // are read differently.
                                HashMap<String, Object> endMap= (HashMap<String, Object>)object.get("endLocationObj");
                                LatLng startPlace = new LatLng(object.getParseGeoPoint("startLocation").getLatitude(),
                                        object.getParseGeoPoint("startLocation").getLongitude());
                                LatLng endPlace = new LatLng((double)endMap.get("latitude"),(double)endMap.get("longitude"));

                                Marker markerStart= googleMap.addMarker(new MarkerOptions()
                                                .position(startPlace)
                                                .draggable(false)
                                                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("blue_marker_principal",width, height,context)))
                                );
                                Marker markerEnd= googleMap.addMarker(new MarkerOptions()
                                                .position(endPlace)
                                                .draggable(false)
                                                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("red_marker_principal",width, height,context)))
                                );

                                // The bounds span exactly the two marker positions, so the camera
                                // fits both trip ends.
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(markerStart.getPosition()); //Taking Point A (First LatLng)
                                builder.include(markerEnd.getPosition()); //Taking Point B (Second LatLng)
                                LatLngBounds bounds = builder.build();
                                LinearLayout panelInfoViaje = (LinearLayout) findViewById(R.id.tripFragmentHolder);
                                // Padding is set before the camera move so the fitted bounds avoid
                                // the action bar area at the top and the trip info panel at the
                                // bottom.
                                setMapPadding(googleMap, context,panelInfoViaje);
                                // The 50 px passed here adds to the map padding set just above.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                            }catch (Exception e1){
                                e1.printStackTrace();
                            }


                        }
                        // The dialog is dismissed whether the cloud function reported success or
                        // not.
                        hidePD();


                    } else {
                        e.printStackTrace();
                        hidePD();
                    }
                }
            });


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Pads the map on four sides. Left and right are each 30 dp rounded to pixels. Top is the
     * theme's action bar height plus 50 px. Bottom is the info panel's current height plus 20 px.
     */
    public void setMapPadding(GoogleMap mMap, Context context, LinearLayout panelInfoViaje) {
        // Reads the theme's actionBarSize attribute, and getDimension falls back to 0 when the
        // theme does not define it.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        float actionBarHeight = styledAttributes.getDimension(0, 0);
        float density = context.getResources().getDisplayMetrics().density;
        int left = (int) ((density * 30) + 0.5f);
        int top = (int) actionBarHeight + 50;
        int right = (int) ((density * 30) + 0.5f);
        int bottom = panelInfoViaje.getHeight() + 20;

        mMap.setPadding(left, top, right, bottom);
    }

    //obtiene el diad e la semana y el mes
    public String obtenerFecha(Date date){
        String dia="";
        String mes="";


        // Date.getDay counts from 0 for Sunday, so 0 maps to DOMINGO and 6 to SABADO.
        switch (date.getDay()){
            case 0:dia="DOMINGO";break;
            case 1: dia="LUNES";break;
            case 2:dia="MARTES";break;
            case 3:dia="MIERCOLES";break;
            case 4: dia="JUEVES";break;
            case 5:dia="VIERNES";break;
            case 6: dia="SABADO";break;
        }
        // Date.getMonth is zero-based, so the +1 makes January case 1 (ENERO).
        switch (date.getMonth()+1){
            case 1: mes="ENERO";break;
            case 2:mes="FEBRERO";break;
            case 3:mes="MARZO";break;
            case 4: mes="ABRIL";break;
            case 5:mes="MAYO";break;
            case 6: mes="JUNIO";break;
            case 7:mes="JULIO";break;
            case 8: mes="AGOSTO";break;
            case 9:mes="SEPTIEMBRE";break;
            case 10:mes="OCTUBRE";break;
            case 11: mes="NOVIEMBRE";break;
            case 12: mes="DICIEMBRE";break;
        }
        return dia+", "+mes+" "+ date.getDate();
    }

    public void showPD() {
        pd.show();
    }

    public void hidePD() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Finds the drawable by its resource name in the app package, then scales it to the given
     * pixel size without filtering.
     */
    public Bitmap resizeMapIcons(String iconName, int width, int height, Context context) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        // Turns every gesture off, then turns zoom and scroll back on, so tilt and rotation stay
        // disabled.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

    }
}
