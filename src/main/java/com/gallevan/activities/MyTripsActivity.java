/*
 * Shows the user's trip history, fetched from the Parse Cloud function "userTripList" when the
 * screen is created. Each returned map becomes an ItemTrips row with a weekday and month label, a
 * 24-hour time, a category label and icon, and the payment type. The rows go to ModelTrips, and
 * the raw result list goes to PlacesHandler. The list adapter receives only index strings; a tap
 * stores the row position in PlacesHandler before opening MyTripsDetailActivity. A progress dialog
 * covers the request and is dismissed on success, on an empty result and on a failed call.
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
import com.gallevan.fragments.CustomDialog;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.ItemAdapterTrips;
import com.gallevan.models.ItemTrips;
import com.gallevan.models.ModelTrips;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyTripsActivity extends FragmentActivity implements View.OnClickListener {

	LinearLayout imageViewAtras;
    ListView listview;
    Context context;
	ToastMessages mensaje;
	/**
	 * Static, so every instance shares it; it is rebuilt from each server response and handed to
	 * ModelTrips.
	 */
	public static ArrayList<ItemTrips> Items;
	/**
	 * Built by prepareCustomDialog, and only when the server returns no trips.
	 */
	CustomDialog customDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Removemos el actionbar predeterminado.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_my_trips);
	    mensaje = new ToastMessages(this);
	    context=this;
		MapHandler.getInstance().setStatusMain(false);
	    imageViewAtras=(LinearLayout)findViewById(R.id.imageViewAtras);
		imageViewAtras.setOnClickListener(this);
	    // Reset before the request, so rows from an earlier visit are not kept.
	    Items=new ArrayList<ItemTrips>();
	    try
	    {
			// Local progress dialog, captured by the callback below so each of its branches can
			// dismiss it.
			final Dialog  d=new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.my_progress);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d.setCanceledOnTouchOutside(false); 
			d.show();
			// Sends an empty parameter map. The callback runs after onCreate returns, so
			// exceptions thrown inside it are not caught by the surrounding catch.
			ParseCloud.callFunctionInBackground("userTripList", new HashMap(), new FunctionCallback<ArrayList>(){
	            @Override
	            public void done(ArrayList resultList, ParseException pe)
	            {
	                if (pe == null)
	                {
	                    if (resultList.size() > 0)
	                    {
	                    	 for (int i=0; i<resultList.size(); i++)
	        					{
	        					// Each element is read as a map holding "dateFormated" and
	        					// "category"; "paymentType" is optional.
	        					HashMap<String, Object> tripObject = (HashMap<String, Object>) resultList.get(i);
	        					String dateP=tripObject.get("dateFormated").toString();
	        					Date date = null;
	        					try {
	        						// The pattern expects year/month/day, then 24-hour time with
	        						// seconds.
	        						SimpleDateFormat fmt=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        						date = fmt.parse(dateP);						
	        						} catch (Exception e) {
	        										e.printStackTrace();
	        								}
	        					Date fecha=new Date(date.getTime());		        				
			        			// Weekday and month label from obtenerFecha; the time is formatted
			        			// separately below.
			        			String dia=obtenerFecha(fecha);
			        			// "HH" counts hours 0 to 23, so half past midnight shows as
			        			// "00:30".
			        			SimpleDateFormat formato = new SimpleDateFormat ("HH:mm");
			        			String hora = formato.format(fecha);		
	        					int image=R.drawable.historialviaje;
	        					int imageArrow=R.drawable.flecha_tabla;
	        					String categoria="";
	        					// Checked in the order car, suv, eco using contains, so a value
	        					// holding both "car" and "suv" becomes "COCHE". An unmatched
	        					// category leaves the label empty with the default icon. Example:
	        					// "suv" gives "SUV" with the SUV icon.
	        					if(tripObject.get("category").toString().contains("car"))
	        						{	
	        						categoria="COCHE";
	        						image=R.drawable.historialviaje;
	        						}
	        					else
	        						if(tripObject.get("category").toString().contains("suv"))
	        							{
	        							categoria="SUV";
	        							image=R.drawable.suv_blackbutton2x;
	        							}
	        					else if(tripObject.get("category").toString().contains("eco")){categoria="ECO";image=R.drawable.historialviaje;}
	        					String tipodePago="";
	        					// A missing payment type shows as an empty string.
	        					if(tripObject.containsKey("paymentType"))
	        						tipodePago=tripObject.get("paymentType").toString();
	        					
	        					// The loop index i becomes the item's id, matching its position in
	        					// Items and in resultList.
	        					ItemTrips Item =new ItemTrips(i,image, imageArrow,dia,hora,tipodePago,categoria);
	        					Items.add(Item);}
	        					d.dismiss();
	        					// The raw maps are kept in the PlacesHandler singleton in the same
	        					// order as Items.
	        					PlacesHandler.getInstance(getApplicationContext()).setObjMisViajes(resultList);
	        					ModelTrips.LoadModel(Items);
	        					listview = (ListView) findViewById(R.id.listaMisViajes);
	        					// One index string per trip, e.g. three trips give "0", "1", "2";
	        					// the adapter gets only these, so the row count matches the result
	        					// size.
	        					String[] cantidad = new String[resultList.size()];
	        					for(int i = 0; i < cantidad.length; i++){
	        						cantidad[i] = Integer.toString(i);
	        					}
	        					ItemAdapterTrips adapter = new ItemAdapterTrips(context, R.layout.row_trips,cantidad);
	        					listview.setAdapter(adapter);
	        					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        					@Override
	        					public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
	        						// The row position equals the index into Items and into the
	        						// stored result list.
	        						PlacesHandler.getInstance(getApplicationContext()).setPosicionLista(position);
	        						openTripDetail();}});
	        					
	                    }
	                    else
	                    {
	                    	d.dismiss();
	        				// No trips: show the one-button notice instead of a list.
	        				prepareCustomDialog();
	        				customDialog.show();
	                	
	                    }
	                }
	                else
	                {
	                	pe.printStackTrace();
	                	d.dismiss();
	                	mensaje.showMessage("No pudimos cargar tus viajes, intenta más tarde.");
	                }
	            }
			
	        });
	    }
		catch(Exception ex)
		{
			// Catches only failures raised while building the dialog or starting the call.
			mensaje.showMessage("Ha ocurrido un error: "+ ex.getMessage());
		}
	}
	
	
	
	
	public void openTripDetail()
	{
		Intent intent=new Intent(this,MyTripsDetailActivity.class);
		startActivity(intent);
	}
	 /**
	  * Builds a Spanish label "WEEKDAY, MONTH day" from java.util.Date's deprecated getters, which
	  * use the device's time zone. getDay counts from 0 for Sunday, and getDate gives the day of
	  * month without padding.
	  */
	 public String obtenerFecha(Date date) {
			String day = "";
			String month = "";
			switch (date.getDay()) {
			case 0:
				day = "DOMINGO";
				break;
			case 1:
				day = "LUNES";
				break;
			case 2:
				day = "MARTES";
				break;
			case 3:
				day = "MIERCOLES";
				break;
			case 4:
				day = "JUEVES";
				break;
			case 5:
				day = "VIERNES";
				break;
			case 6:
				day = "SABADO";
			}
			// getMonth counts from 0, so adding 1 maps January to case 1.
			switch (date.getMonth() + 1) {
			case 1:
				month = "ENERO";
				break;
			case 2:
				month = "FEBRERO";
				break;
			case 3:
				month = "MARZO";
				break;
			case 4:
				month = "ABRIL";
				break;
			case 5:
				month = "MAYO";
				break;
			case 6:
				month = "JUNIO";
				break;
			case 7:
				month = "JULIO";
				break;
			case 8:
				month = "AGOSTO";
				break;
			case 9:
				month = "SEPTIEMBRE";
				break;
			case 10:
				month = "OCTUBRE";
				break;
			case 11:
				month = "NOVIEMBRE";
				break;
			case 12:
				month = "DICIEMBRE";
				break;
			}
	        return day + ", "  + month +" "+ date.getDate();
	    }
	@Override
	public void onClick(View view) {
		if(view==imageViewAtras)
			finish();
		
	}
	
	/**
	 * Builds the no-trips dialog with only the positive button visible; that button closes it.
	 */
	private void prepareCustomDialog(){

		customDialog=new CustomDialog(this);
		customDialog.setTitleText(getString(R.string.delete_place_dialog_title));
		customDialog.setMessageText("No hay ningún viaje.");
		customDialog.setDefaultTextContent();
		customDialog.createContent();
		customDialog.setNegativeButtonVisibility(View.GONE);
		customDialog.setPositiveButtonVisibility(View.VISIBLE);
		customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
	}
}
