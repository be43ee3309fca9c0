/*
 * Lets the rider request an invoice for one trip from the trip list, using billing details kept as
 * a Parse object. onCreate reads the selected list position and the trip list from the
 * PlacesHandler singleton, then llenarPantalla fills the form from the user's saved
 * DatosFacturacion row and records whether one exists. Pressing the invoice button runs
 * getTripDetails, which fetches the trip through the userTripDetails cloud function and passes it
 * to enviarFactura. enviarFactura checks the form, refuses trips that already have a Factura,
 * saves the billing data and then calls generarFactura. Every outcome dismisses the shared
 * progress dialog and reports through a dialog built by prepareCustomDialog.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallevan.R;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PlacesHandler;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.UserData;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class BillDataActivity extends FragmentActivity implements View.OnClickListener{
	
	LinearLayout imageViewAtras;
	EditText editTextRazonSocial, editTextRFC, editTextColonia, editTextCalle, editTextInt, editTextExt, editTextMunicipio, editTextEstado, editTextCodigoPostal;
	Button btnFactura;
	ToastMessages mensaje;
	Dialog progressDialog;
	PlacesHandler placeHandler;
	
	/**
	 * Index into objMisViajes of the trip being invoiced; both are read once in onCreate from
	 * PlacesHandler.
	 */
	int posicionLista;
	/**
	 * Raw list whose elements are cast to HashMap<String, String> in getTripDetails, each expected
	 * to hold a "tripId" entry.
	 */
	ArrayList objMisViajes;
	CustomDialog customDialog;
	
	/**
	 * Set only in the llenarPantalla callback, so it is still null until the first query has
	 * answered; enviarFactura unboxes it to choose between updating objDatosFacturacion and
	 * creating a new row.
	 */
	Boolean tieneDatosFacturacion;
		
	/**
	 * The user's existing DatosFacturacion row, assigned only when llenarPantalla finds one and
	 * reused on submit so the same row is updated instead of duplicated.
	 */
	ParseObject objDatosFacturacion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bill_data);
		
		 progressDialog = new Dialog(BillDataActivity.this);
		 progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 progressDialog.setContentView(R.layout.my_progress);
		 progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 progressDialog.setCanceledOnTouchOutside(false);
		
		placeHandler = PlacesHandler.getInstance(BillDataActivity.this);
		imageViewAtras = (LinearLayout)findViewById(R.id.imageViewAtras);
		imageViewAtras.setOnClickListener(this);
		btnFactura = (Button)findViewById(R.id.btnFactura);
		btnFactura.setOnClickListener(this);
		editTextRazonSocial = (EditText)findViewById(R.id.editTextRazonSocial);
		editTextRFC = (EditText)findViewById(R.id.editTextRFC);
		editTextColonia = (EditText)findViewById(R.id.editTextColonia);
		editTextCalle = (EditText)findViewById(R.id.editTextCalle);
		editTextInt = (EditText)findViewById(R.id.editTextInt);
		editTextExt = (EditText)findViewById(R.id.editTextExt);
		editTextMunicipio = (EditText)findViewById(R.id.editTextMunicipio);
		editTextEstado = (EditText)findViewById(R.id.editTextEstado);
		editTextCodigoPostal = (EditText)findViewById(R.id.editTextCodigoPostal);
		
		mensaje = new ToastMessages(BillDataActivity.this);
		
		// Both values come from the same singleton built on the application context, so they
		// reflect the list screen's selection at the moment this activity is created.
		posicionLista = PlacesHandler.getInstance(BillDataActivity.this.getApplicationContext()).getPosicionLista();
		objMisViajes = PlacesHandler.getInstance(BillDataActivity.this.getApplicationContext()).getObjMisViajes();
		
		// Starts the asynchronous prefill; the progress dialog stays up until the query callback
		// dismisses it.
		llenarPantalla();
		MapHandler.getInstance().setStatusMain(false);
	}
	
	/**
	 * Shows the progress dialog and asks the userTripDetails cloud function for the full trip
	 * object; only a successful response with success true reaches enviarFactura, which then owns
	 * dismissing the dialog.
	 */
	public void getTripDetails() {
		progressDialog.show();
		try {
			// A missing tripId or a list element of another type throws here or on the next line
			// and ends in the catch below.
			HashMap<String, String> viajeSeleccionado = (HashMap<String, String>) objMisViajes.get(posicionLista);
			HashMap params = new HashMap<>();
			params.put("tripId", viajeSeleccionado.get("tripId").toString());
			ParseCloud.callFunctionInBackground("userTripDetails", params, new FunctionCallback<HashMap<String,Object>>() {
				@Override
				public void done(HashMap<String, Object> response, ParseException e) {
					if (e == null) {
						// Unboxing the "success" value; the response is expected to carry both
						// "success" and, when true, a ParseObject under "data".
						boolean success = (boolean) response.get("success");
						if (success) {
							ParseObject dataObject = ((ParseObject)response.get("data"));
							enviarFactura(dataObject);
						}else{
							progressDialog.dismiss();
						}
					}else{
						progressDialog.dismiss();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires every form field except the interior number; Int may be empty, all the others must
	 * be non-empty. For example a filled form with only editTextInt blank passes, while a blank
	 * Ext stops here with the camposVacios message.
	 */
	public void enviarFactura(final ParseObject viaje){
		if (editTextRazonSocial.getText().length() == 0 || editTextRFC.getText().length() == 0
				|| editTextColonia.getText().length() == 0 || editTextCalle.getText().length() == 0
				|| editTextExt.getText().length() == 0 || editTextMunicipio.getText().length() == 0
				|| editTextEstado.getText().length() == 0 || editTextCodigoPostal.getText().length() == 0 ) {
			
			progressDialog.dismiss();
			prepareCustomDialog(getString(R.string.camposVacios), null);
			customDialog.show();
			
		}else{
			
			// One Factura per trip: the lookup is by the trip's objectId, and any match means the
			// trip has already been invoiced.
			ParseQuery queryFactura = ParseQuery.getQuery("Factura");
			queryFactura.whereEqualTo("viajeID", viaje.getObjectId());
			queryFactura.getFirstInBackground(new GetCallback<ParseObject>() {
				
				@Override
				public void done(ParseObject viajeFacturado, ParseException te) {
					// getFirstInBackground yields a null object both when no row matches and when
					// the query fails, so either case proceeds to create the invoice.
					if (viajeFacturado == null) {
						
						if (tieneDatosFacturacion) {
							// Guardar Objeto de Datos de Facturacion
							objDatosFacturacion.put("calle", editTextCalle.getText().toString());
							objDatosFacturacion.put("colonia", editTextColonia.getText().toString());
							objDatosFacturacion.put("cp", editTextCodigoPostal.getText().toString());
							objDatosFacturacion.put("estado", editTextEstado.getText().toString());
							objDatosFacturacion.put("ext", editTextExt.getText().toString());
							objDatosFacturacion.put("int", editTextInt.getText().toString());
							objDatosFacturacion.put("municipio", editTextMunicipio.getText().toString());
							objDatosFacturacion.put("razonSocial", editTextRazonSocial.getText().toString());
							objDatosFacturacion.put("rfc", editTextRFC.getText().toString());
							objDatosFacturacion.put("user", UserData.getInstance().getCurrentUser());
							
							// Saved in the background. The invoice is requested only after the
							// billing data is stored; a ParseException skips the request.
							objDatosFacturacion.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException se) {
									try {
										// Rethrowing lets a failed save share the catch at the end
										// of this callback, which shows the error and skips the
										// invoice request.
										if (se != null) throw se;
								
										// Null tipoPago defaults to "tarjeta"; only the exact text
										// "efectivo" selects cash, so "Efectivo" or any other
										// value also becomes "tarjeta".
										String metodoPago = "";
										if (viaje.get("tipoPago") == null) {
											metodoPago = "tarjeta";
										}else {
											if (viaje.get("tipoPago").toString().contentEquals("efectivo")) {
												metodoPago = "efectivo";
											}else {
												metodoPago = "tarjeta";
											}
										}
								
										HashMap<String, Object> params = new HashMap<String, Object>();
										params.put("tipoPago", metodoPago);
										// The price is taken from PlacesHandler rather than from
										// the trip object returned by userTripDetails.
										params.put("precio", PlacesHandler.getInstance(BillDataActivity.this.getApplicationContext()).getPrecioFactura());
										params.put("rfc", editTextRFC.getText().toString());
										params.put("razonSocial", editTextRazonSocial.getText().toString());
										params.put("usuarioID", UserData.getInstance().getCurrentUser().getObjectId());
										params.put("calle", editTextCalle.getText().toString());
										params.put("noExterior", editTextExt.getText().toString());
										params.put("noInterior", editTextInt.getText().toString());
										params.put("colonia", editTextColonia.getText().toString());
										// localidad and municipio are both filled from the same
										// municipio field.
										params.put("localidad", editTextMunicipio.getText().toString());
										params.put("municipio", editTextMunicipio.getText().toString());
										params.put("estado", editTextEstado.getText().toString());
										params.put("cp", editTextCodigoPostal.getText().toString());
										params.put("viajeID", viaje.getObjectId());
										params.put("correo", UserData.getInstance().getCurrentUser().getEmail());
								
										ParseCloud.callFunctionInBackground("generarFactura", params, new FunctionCallback<HashMap<String, Object>>() {
									
											@Override
											public void done(HashMap<String, Object> response, ParseException e) {
												if (e == null) {
											
													try {
														boolean success = (boolean) response.get("success");
														if (success) {
															// On success the server's text lives at data.msg;
															// passing "caso" makes the dialog close this
															// activity when its button is pressed.
															String respuestaCaso = ((HashMap)response.get("data")).get("msg").toString();
															progressDialog.dismiss();
															prepareCustomDialog(respuestaCaso, "caso");
															customDialog.show();
														}else{

															String respuestaCaso = ((HashMap)response.get("error")).get("msg").toString();
															progressDialog.dismiss();
															// The empty string is still non-null, so in this
															// branch an error reply also closes the activity
															// once the dialog is acknowledged.
															prepareCustomDialog(respuestaCaso, "");
															customDialog.show();
														}
													} catch (Exception ex) {
														// If building or showing the dialog itself throws,
														// the inner catch retries with the second
														// exception's message and a null case, which keeps
														// the activity open.
														try {
															ex.printStackTrace();
															prepareCustomDialog(ex.getMessage(), "");
															customDialog.show();
															progressDialog.dismiss();
														} catch (Exception exc) {
															exc.printStackTrace();
															progressDialog.dismiss();
															prepareCustomDialog(exc.getMessage(), null);
															customDialog.show();
														}
													}
											
												}else {
													e.printStackTrace();
													progressDialog.dismiss();
													prepareCustomDialog(e.getMessage(), null);
													customDialog.show();
												}
										
											}
										});
								
									} catch (ParseException e) {
										mensaje.showMessage(e.getMessage());
										progressDialog.dismiss();
										e.printStackTrace();
									}
								}
							});
							
						}else{
							// Guardar Objeto de Datos de Facturacion
							ParseObject objFactura = new ParseObject("DatosFacturacion");
							objFactura.put("calle", editTextCalle.getText().toString());
							objFactura.put("colonia", editTextColonia.getText().toString());
							objFactura.put("cp", editTextCodigoPostal.getText().toString());
							objFactura.put("estado", editTextEstado.getText().toString());
							objFactura.put("ext", editTextExt.getText().toString());
							objFactura.put("int", editTextInt.getText().toString());
							objFactura.put("municipio", editTextMunicipio.getText().toString());
							objFactura.put("razonSocial", editTextRazonSocial.getText().toString());
							objFactura.put("rfc", editTextRFC.getText().toString());
							objFactura.put("user", UserData.getInstance().getCurrentUser());
							
							ParseACL acl = new ParseACL();
							acl.setReadAccess(UserData.getInstance().getCurrentUser().getObjectId(), true);
							acl.setWriteAccess(UserData.getInstance().getCurrentUser().getObjectId(), true);
							objFactura.setACL(acl);
							
							// Saved in the background; the invoice is requested only after it is stored.
							objFactura.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException se) {
									try {
										if (se != null) throw se;
								
										String metodoPago = "";
										if (viaje.get("tipoPago") == null) {
											metodoPago = "tarjeta";
										}else {
											if (viaje.get("tipoPago").toString().contentEquals("efectivo")) {
												metodoPago = "efectivo";
											}else {
												metodoPago = "tarjeta";
											}
										}
								
										HashMap<String, Object> params = new HashMap<String, Object>();
										params.put("tipoPago", metodoPago);
										params.put("precio", PlacesHandler.getInstance(BillDataActivity.this.getApplicationContext()).getPrecioFactura());
										params.put("rfc", editTextRFC.getText().toString());
										params.put("razonSocial", editTextRazonSocial.getText().toString());
										params.put("usuarioID", UserData.getInstance().getCurrentUser().getObjectId());
										params.put("calle", editTextCalle.getText().toString());
										params.put("noExterior", editTextExt.getText().toString());
										params.put("noInterior", editTextInt.getText().toString());
										params.put("colonia", editTextColonia.getText().toString());
										params.put("localidad", editTextMunicipio.getText().toString());
										params.put("municipio", editTextMunicipio.getText().toString());
										params.put("estado", editTextEstado.getText().toString());
										params.put("cp", editTextCodigoPostal.getText().toString());
										params.put("viajeID", viaje.getObjectId());
										params.put("correo", UserData.getInstance().getCurrentUser().getEmail());
								
										ParseCloud.callFunctionInBackground("generarFactura", params, new FunctionCallback<HashMap<String, Object>>() {
									
											@Override
											public void done(HashMap<String, Object> response, ParseException e) {
												if (e == null) {
											
													try {
														// Here both the success and error replies pass
														// "caso", so either one closes the activity after
														// the dialog.
														progressDialog.dismiss();
														boolean success = (boolean) response.get("success");
														if (success) {
															String respuestaCaso = ((HashMap)response.get("data")).get("msg").toString();
															progressDialog.dismiss();
															prepareCustomDialog(respuestaCaso, "caso");
															customDialog.show();
														}else{
															String respuestaCaso = ((HashMap)response.get("error")).get("msg").toString();
															progressDialog.dismiss();
															prepareCustomDialog(respuestaCaso, "caso");
															customDialog.show();
														}
													} catch (Exception ex) {
														try {
															progressDialog.dismiss();
															prepareCustomDialog(ex.getMessage(), null);
															customDialog.show();
															ex.printStackTrace();
														} catch (Exception exe) {
															progressDialog.dismiss();
															prepareCustomDialog(exe.getMessage(), null);
															customDialog.show();
														}
													}
											
												}else {
													progressDialog.dismiss();
													prepareCustomDialog(e.getMessage(), null);
													customDialog.show();
												}
										
											}
										});
								
									} catch (ParseException e) {
										progressDialog.dismiss();
										prepareCustomDialog(e.getMessage(), null);
										customDialog.show();
										e.printStackTrace();
									}
								}
							});
						}
						
					}else {
						// A Factura already exists for this trip, so nothing is saved or requested
						// and the activity stays open after the message.
						progressDialog.dismiss();
						prepareCustomDialog(getString(R.string.datosDeFacturacionYaSeSolicitoFactura), null);
						customDialog.show();
					}
				}
				
			});
		}
	}
	
	/**
	 * Loads the first DatosFacturacion row owned by the current user into the form and sets
	 * tieneDatosFacturacion; any null result, whether no match or a failed query, is treated as
	 * having no saved data.
	 */
	public void llenarPantalla()
	{
		progressDialog.show();
		
		ParseQuery queryFactura = ParseQuery.getQuery("DatosFacturacion");
		queryFactura.whereEqualTo("user", UserData.getInstance().getCurrentUser());
		queryFactura.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject datosEncontrados, ParseException e) {
				if (datosEncontrados == null) {
					tieneDatosFacturacion = false;
					
					progressDialog.dismiss();
					
				}else {
					objDatosFacturacion = datosEncontrados;
					
					tieneDatosFacturacion = true;
					
					// getString returns null for absent keys, and setText(null) leaves that field
					// empty.
					editTextCalle.setText(objDatosFacturacion.getString("calle"));
					editTextCodigoPostal.setText(objDatosFacturacion.getString("cp"));
					editTextColonia.setText(objDatosFacturacion.getString("colonia"));
					editTextEstado.setText(objDatosFacturacion.getString("estado"));
					editTextExt.setText(objDatosFacturacion.getString("ext"));
					editTextInt.setText(objDatosFacturacion.getString("int"));
					editTextMunicipio.setText(objDatosFacturacion.getString("municipio"));
					editTextRazonSocial.setText(objDatosFacturacion.getString("razonSocial"));
					editTextRFC.setText(objDatosFacturacion.getString("rfc"));
					
					progressDialog.dismiss();
				}
			}
			
		});
	}

	@Override
	public void onClick(View view) {
		
		// Two independent checks rather than else-if; a view can match at most one of them.
		if (view == imageViewAtras) {
			finish();
		}
		
		if (view == btnFactura) {
			getTripDetails();
			
		}
		
	}
	
	/**
	 * Builds a fresh one-button dialog each time and stores it in customDialog for the caller to
	 * show. Any non-null caso, including "", makes the OK button finish the activity after
	 * dismissing the dialog; null only dismisses it.
	 */
	private void prepareCustomDialog(String mensaje, final String caso){
		customDialog = new CustomDialog(this);
		customDialog.setMessageText(mensaje);
		customDialog.setDefaultTextContent();
		customDialog.createContent();
		customDialog.setNegativeButtonVisibility(View.GONE);
		customDialog.setPositiveButtonVisibility(View.VISIBLE);
		customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				customDialog.dismiss();
				if (caso != null) {
					BillDataActivity.this.finish();
				}
			}
		});
	}
	
	
	

}
