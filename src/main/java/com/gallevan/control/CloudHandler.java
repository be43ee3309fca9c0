/*
 * Runs the app's startup and account calls against Parse cloud functions. Each outcome is reported
 * as a status string on shared singletons rather than returned. At launch, checkSessionToken
 * either keeps the cached session, swaps it through an HTTP token lookup, or logs out, and every
 * branch ends in checkAppVersion. userStatus then asks the cloud for the user's state and fills
 * the trip, map or payment handlers to match. Login, registration image upload and password reset
 * work the same way, writing their result to the credential or user-data singletons. The static
 * methods read the static fields that initCloudHandler fills, so it must run before them.
 */
package com.gallevan.control;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallevan.models.Trip;
import com.gallevan.models.UserCredential;
import com.gallevan.models.UserData;
import com.gallevan.models.UserStatus;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CloudHandler {
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static CloudHandler control;
    /**
     * Singletons that receive the outcome strings; they are assigned by initCloudHandler, which
     * the constructor also calls.
     */
    private static UserStatus userStatus;
    private static UserCredential userCredential;
    private static UserData userData;

    /**
     * The Parse user last read by checkSessionToken or userStatus; every call overwrites it.
     */
    private static ParseUser currentUser;
	
	private String countryCode = "+52";	// Código de país
	/**
	 * Starts false and changes only through setFormatPhoneHelper.
	 */
	private boolean formatPhoneHelper = false;

	private CloudHandler() {
		initCloudHandler();
	}

	/**
	 * Static, so the singleton references can be filled without creating an instance;
	 * userStatus(), userStatusCloud() and checkAppVersion all write to these fields.
	 */
	public static void initCloudHandler() {
        userStatus = UserStatus.getInstance();
        userCredential = UserCredential.getInstance();
        userData = UserData.getInstance();

	}

	/**
	 * The first call builds the instance, which runs initCloudHandler through the constructor.
	 */
	public static CloudHandler getInstance() {
		if(control == null){
			control = new CloudHandler();
		}
		return control;
	}

	/**
	 * Validates the cached session before the version check. Example: a token beginning with "r:"
	 * goes straight to checkAppVersion; any other token is sent to the session service, and its
	 * plain-text reply becomes the new session token.
	 */
	public static void checkSessionToken(final Application app) {

        final Context context = app.getApplicationContext();

        if(ParseUser.getCurrentUser() != null){
            currentUser = ParseUser.getCurrentUser();

            String sessionToken = currentUser.getSessionToken();

            // Only the first two characters are checked; a token that passes is kept as it is,
            // with no server call.
            if(sessionToken.charAt(0)=='r' && sessionToken.charAt(1)==':'){

                // Sin problema con el Session Token
                checkAppVersion(app);
            }else{

                // Hay que verificar con el servidor
                RequestQueue queue = Volley.newRequestQueue(context);
                // The old token is appended to the request path, so it travels in the URL of a GET
                // and not in a body.
                String url = "https://session-service.example/giveMeMySession/"+sessionToken;

                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {

                                    // Logging out first lets become replace the cached user with
                                    // the owner of the returned token; if become fails, the user
                                    // stays logged out and the version check still runs.
                                    ParseUser.logOut();
                                    // Concatenating with an empty string turns a null reply into
                                    // the text "null" rather than passing null.
                                    ParseUser.become(""+response);
                                    checkAppVersion(app);

                                } catch (ParseException e) {

                                    e.printStackTrace();

                                    ParseUser.logOut();
                                    checkAppVersion(app);

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network or HTTP failure is handled like a rejected token: the session
                        // is dropped and startup goes on to the version check.
                        error.printStackTrace();

                        ParseUser.logOut();
                        checkAppVersion(app);

                    }
                });
                // Add the request to the RequestQueue.
                stringRequest.setTag("tokenRequest");
                // Volley runs the request asynchronously, so checkSessionToken returns before the
                // session is settled and the version check starts only from the listeners.
                queue.add(stringRequest);
            }
        } else {
            // With no cached user there is nothing to validate, so only the version check runs.
            checkAppVersion(app);
        }
	}
	
	/**
	 * Without a logged-in user, the status becomes "no-session" at once. Otherwise the user is
	 * refreshed in the background and the cloud status call starts without waiting for that
	 * refresh.
	 */
	public static void userStatus() {
        currentUser = ParseUser.getCurrentUser();

        if(currentUser != null) {
            currentUser.fetchInBackground();
            userStatusCloud();
        }else{
            userStatus.setStatus("no-session");
        }
    }

	/**
	 * Asks the getUserStatus cloud function for the user's state. The objects that state needs are
	 * loaded into the trip, map or payment handlers before the status is published, so code that
	 * reacts to the status finds them already in place.
	 */
	public static void userStatusCloud() {

        // Crash reports are tagged with the current user before the call starts.
        setUserInfoCrashlytics(ParseUser.getCurrentUser());

        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceType", "android");

        try {
            ParseCloud.callFunctionInBackground("getUserStatus", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> response, ParseException e) {
                    if (e == null) {

                        // "viaje" rebuilds the active trip with car, driver and category;
                        // "calificar" rebuilds it for rating and adds card data for card payments;
                        // "pago" stores card transactions; "trip_on_stack" builds the trip from
                        // plain maps. Any other status is only published below.
                        switch (response.get("status").toString()){
                            case "viaje":

                                // A fresh Trip replaces any earlier one before its trip, car and
                                // driver objects are set.
                                TripHandler.getInstance().setTrip(new Trip());

                                TripHandler.getInstance().getTrip().setTrip((ParseObject)response.get("trip"));
                                TripHandler.getInstance().getTrip().setCar((ParseObject) response.get("car"));
                                TripHandler.getInstance().getTrip().setDriver((ParseObject)response.get("driver"));

                                // The map's car category is taken from the restored trip's
                                // category.
                                MapHandler.getInstance().setCarCategory(TripHandler.getInstance().getTrip().getCategory());

                                // In this case the drop-off flag can only be turned on; nothing
                                // here turns it off.
                                if(TripHandler.getInstance().getTrip().getTrip().has("dropoffAddress")){
                                    MapHandler.getInstance().setFlagDropOff(true);
                                }

                                break;
                            case "calificar":
                                TripHandler.getInstance().setTrip(new Trip());

                                TripHandler.getInstance().getTrip().setTrip((ParseObject)response.get("trip"));
                                TripHandler.getInstance().getTrip().setCar((ParseObject)response.get("car"));
                                TripHandler.getInstance().getTrip().setDriver((ParseObject)response.get("driver"));

                                // Card data is stored only when the payment type is "tarjeta";
                                // with any other type, the handler keeps whatever card data it
                                // already had.
                                if(TripHandler.getInstance().getTrip().getTrip().getString("tipoPago").contentEquals("tarjeta")) {

                                    TripHandler.getInstance().setCardData((HashMap<String, Object>) response.get("cardData"));

                                }

                                break;
                            case "pago":

                                PaymentHandler.getInstance().setCardTransactions((ParseObject)response.get("CardTransactions"));

                                break;
                            case "trip_on_stack": {

                                setTripOnStack(response);

                                break;
                            }
                        }

                        // The status is published last, after the handlers have been filled.
                        userStatus.setStatus(response.get("status").toString());
                    } else {
                        e.printStackTrace();
                        // A cloud error gives "error-parse", while an exception thrown when
                        // starting the call gives "error-catch", so the two failure paths can be
                        // told apart.
                        userStatus.setStatus("error-parse");
                    }
                }
            });
        }catch (Exception e) {
            userStatus.setStatus("error-catch");
            e.printStackTrace();
        }
	}

    public static void setUserInfoCrashlytics(ParseUser user){
        Crashlytics.setUserIdentifier(user.getObjectId());
        Crashlytics.setUserEmail(user.getEmail());
        Crashlytics.setUserName(user.getUsername());
    }

	/**
	 * Reports the cloud's verdict on this app version through userStatus.setAppVersion. If the
	 * package info cannot be read, "error version id" is set first and an empty version is still
	 * sent, so a later cloud reply replaces that error string.
	 */
	private static void checkAppVersion(Application application) {

        PackageInfo pInfo = null;
        try {
            pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            userStatus.setAppVersion("error version id");
        }
        // Stays empty when the package info or its version name is missing.
        String version = "";

        if(pInfo!=null) {
            if (pInfo.versionName != null)
                version = pInfo.versionName;
        }

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("deviceType", "android");
            params.put("appVersion", version);

            ParseCloud.callFunctionInBackground("getAppVersion", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> response, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        userStatus.setAppVersion("error parse");
                    } else {
                        // The reply's "status" is stored as text; a cloud error stores "error
                        // parse" instead.
                        userStatus.setAppVersion(response.get("status").toString());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            userStatus.setAppVersion("error catch");
        }

    }

    /**
     * Builds a stacked trip from plain maps in the response. "actualTrip" and "tripOnStack" feed
     * the trip object, while "car", "driver" and the stacked trip's category feed the car object.
     * A new Trip must be set first, because both helpers write into TripHandler's current trip.
     */
    private static void setTripOnStack(HashMap<String, Object> map){

        TripHandler.getInstance().setTrip(new Trip());

        createAndSetTripParseObject((HashMap<String, Object>)map.get("actualTrip"), (HashMap<String, Object>)map.get("tripOnStack"));
        createAndSetCarParseObject((HashMap<String, Object>)map.get("car"), (HashMap<String, Object>)map.get("driver"),
                ((HashMap<String, Object>)map.get("tripOnStack")).get("category").toString());

    }

    /**
     * Creates an unsaved Viaje object from two maps. Addresses, category and start point come from
     * tripOnStack; the drop-off location and object id come from actualTrip; tripOnStack's own id
     * is kept separately on TripHandler.
     */
    private static void createAndSetTripParseObject(HashMap<String, Object> actualTrip, HashMap<String, Object> tripOnStack){

        ParseObject tripOnStackParseObject = new ParseObject("Viaje");

        // A missing or null address is replaced with "Sin dirección" and logged as a custom
        // Answers event, so the trip always has address text.
        if(tripOnStack.containsKey("dropoffAddress") && tripOnStack.get("dropoffAddress") != null)
            tripOnStackParseObject.put("dropoffAddress", tripOnStack.get("dropoffAddress"));
        else {
            tripOnStackParseObject.put("dropoffAddress", "Sin dirección");

            Answers.getInstance().logCustom(new CustomEvent("Viajes Encadenados")
                    .putCustomAttribute("error", "dropoffAddress NULL"));
        }

        if(tripOnStack.containsKey("category"))
            tripOnStackParseObject.put("tipo", tripOnStack.get("category"));

        if(tripOnStack.containsKey("pickupAddress") && tripOnStack.get("pickupAddress") != null)
            tripOnStackParseObject.put("pickupAddress", tripOnStack.get("pickupAddress"));
        else {
            tripOnStackParseObject.put("pickupAddress", "Sin dirección");

            Answers.getInstance().logCustom(new CustomEvent("Viajes Encadenados")
                    .putCustomAttribute("error", "pickupAddress NULL"));
        }

        // The map's "lat" and "lon" become the start point; for example, lat 10.5 and lon -20.25
        // give ParseGeoPoint(10.5, -20.25).
        if(tripOnStack.containsKey("customerLocation")) {
            HashMap<String, Double> customerLocation = (HashMap<String, Double>) tripOnStack.get("customerLocation");
            tripOnStackParseObject.put("startLocation", new ParseGeoPoint(customerLocation.get("lat"), customerLocation.get("lon")));
        }

        // When actualTrip has no drop-off location, the map's drop-off flag is cleared.
        if(actualTrip.containsKey("dropOffLocation")) {
            tripOnStackParseObject.put("dropOffLocation", actualTrip.get("dropOffLocation"));
        }else{
            MapHandler.getInstance().setFlagDropOff(false);
        }

        // The local object carries actualTrip's id, not the id of the stacked trip.
        if(actualTrip.containsKey("id"))
            tripOnStackParseObject.setObjectId(actualTrip.get("id").toString());

        if(tripOnStack.containsKey("id"))
            TripHandler.getInstance().setTripOnStackId(tripOnStack.get("id").toString());

        TripHandler.getInstance().getTrip().setTrip(tripOnStackParseObject);
    }

    /**
     * Builds an unsaved car object for the stacked trip, choosing the Parse class by category:
     * "eco" gives EcoCars and any other value gives Taxi. Each field is copied only when its key
     * exists, except chofer, which falls back to an empty string.
     */
    private static void createAndSetCarParseObject(HashMap<String, Object> car, HashMap<String, Object> driver, String category){

        String carCategory = (category.contentEquals("eco")) ? "EcoCars" : "Taxi" ;

        ParseObject tripOnStackCar = new ParseObject(carCategory);

        if(car.containsKey("location"))
            tripOnStackCar.put("location", car.get("location"));

        if(driver.containsKey("phoneNumber"))
            tripOnStackCar.put("telefono", driver.get("phoneNumber"));

        if(car.containsKey("plates"))
            tripOnStackCar.put("placas", car.get("plates"));

        // carMake joins brand, model and color with single spaces; for example, brand A, model B
        // and color red give "A B red". It is set only when all three keys exist.
        if(car.containsKey("brand") && car.containsKey("model") && car.containsKey("color"))
            tripOnStackCar.put("carMake", car.get("brand") +" "+ car.get("model") +" "+ car.get("color"));

        if(driver.containsKey("name"))
            tripOnStackCar.put("chofer", driver.get("name"));
        else
            tripOnStackCar.put("chofer", "");

        if(driver.containsKey("photo"))
            tripOnStackCar.put("driverPhoto", driver.get("photo"));

        if(car.containsKey("course"))
            tripOnStackCar.put("course", car.get("course"));

        TripHandler.getInstance().getTrip().setCar(tripOnStackCar);

    }
	
	/**
	 * Logs in through the userLogIn cloud function with the stored email and password, takes over
	 * the returned session token and then runs the user status check. The result goes to
	 * setLogStatus: "login" on success, "logout-incorrect" when success is false, "logout-parse"
	 * when reading the reply fails, and "logout" when the call cannot start.
	 */
	public void login() {
		try {
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("mail", userCredential.getEmail());
			parameters.put("password", userCredential.getPassword());

			ParseCloud.callFunctionInBackground("userLogIn", parameters,
					new FunctionCallback<HashMap<String, Object>>() {
                        @Override
                        public void done(HashMap<String, Object> response, ParseException e) {

                            // The callback does not check e; any exception here, including one
                            // caused by a missing or malformed reply, ends as "logout-parse".
                            boolean isSuccess = false;
                            try {
                                isSuccess = (boolean) response.get("success");

                                if (isSuccess) {

                                    String sessionToken = (String) ((HashMap<String, Object>) response.get("data")).get("sessionToken");
                                    // Switches the current Parse user to the owner of the token
                                    // before that user's id is copied into userData.
                                    ParseUser.become(sessionToken);

                                    ParseUser user = ParseUser.getCurrentUser();

                                    userData.setCurrentUser(user);
                                    userData.setUserID(user.getObjectId());

                                    userCredential.setLogStatus("login");
                                    setUserInfoCrashlytics(user);

                                    // CheckUserStatus
                                    userStatus();
                                } else {
                                    // Error al iniciar sesion
                                    userCredential.setLogStatus("logout-incorrect");
                                }
                            } catch (Exception e1) {
                                userCredential.setLogStatus("logout-parse");
                            }
                        }
                    });
		} catch (Exception e) {
			e.printStackTrace();
			userCredential.setLogStatus("logout");
		}
	}

	/**
	 * Stores the user in userData, uploads the user's image as a PNG UserPhoto when one is set,
	 * and then requests the unique code in both cases. The upload runs in the background and is
	 * not awaited, so the code request can start before the photo is saved.
	 */
	public void checkImage(final ParseUser user, final ParseObject ownerCloudCode) {

		userData.setCurrentUser(user);
		userData.setUserID(user.getObjectId());

		if(userData.isHasImage()){

			ParseObject imageObject = new ParseObject("UserPhoto");
			imageObject.put("user", user);

			Bitmap bitmapImage = ((BitmapDrawable) userData.getImageUser().getDrawable()).getBitmap();
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 does not change the bytes produced.
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, blob);
			byte[] bitmapData = blob.toByteArray();

			imageObject.put("imageFile", new ParseFile("Image.png",bitmapData));
			imageObject.saveInBackground();

			createUniqueCode(ownerCloudCode);

		} else {
			// No hay imagen qué subir; crear nuevo código

			createUniqueCode(ownerCloudCode);
		}
	}

	/**
	 * Asks crearCodigoUnico for a code tied to the owner's object id and the user's promotion
	 * code. The register status becomes "register" on success, or "error" on a cloud error or when
	 * the call cannot start.
	 */
	private void createUniqueCode(ParseObject ownerInCloudCode) {
		try {
			// params
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("userDetailsId", ownerInCloudCode.getObjectId());
			params.put("invitationCode", userData.getPromotionCode());
			params.put("successDataResponse", true);

			ParseCloud.callFunctionInBackground("crearCodigoUnico", params, new FunctionCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList data, ParseException e) {
                            if (e == null) {
                                try {
                                    userData.setRegisterStatus("register");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    userData.setRegisterStatus("error");
                                }
                            } else {
                                e.printStackTrace();
                                userData.setRegisterStatus("error");
                            }
                        }
                    });
		} catch (Exception e) {
			e.printStackTrace();
			userData.setRegisterStatus("error");
		}
	}

	/**
	 * Requests a password-reset email and reports through setLogPassword: "exito" on success,
	 * "userNotFound" when the error text mentions no user found, "error forget 1" for other cloud
	 * errors, and "error forget 2" when the call cannot start.
	 */
	public void restorePassword(String forgetEmail) {
		try {
			ParseUser.requestPasswordResetInBackground(forgetEmail, new RequestPasswordResetCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        userCredential.setLogPassword("exito");
                    } else {
                        e.printStackTrace();

                        // Avisar al usuario que no existe el email si fue el caso
                        if (e.toString().toLowerCase().contains("No user found".toLowerCase())) {
                            userCredential.setLogPassword("userNotFound");
                        } else {
                            userCredential.setLogPassword("error forget 1");
                        }
                    }
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
			userCredential.setLogPassword("error forget 2");
		}
	}

	public String getCountryCode() {
        return countryCode;
    }

    public boolean getFormatPhoneHelper() {
        return formatPhoneHelper;
    }

    public void setFormatPhoneHelper(boolean flag) {
        formatPhoneHelper = flag;
    }
}
