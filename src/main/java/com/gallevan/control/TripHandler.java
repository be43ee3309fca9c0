/*
 * Runs a ride through a series of Parse Cloud Code calls: estimating the fare, requesting a car,
 * repricing after the destination changes, making reservations, polling trip status, closing out
 * the trip with a rating, sending a survey and cancelling. None of these methods returns its
 * outcome. Each one writes a status string into the shared Order, through setOrderStatus or
 * setNewLocationStatus, from its async callback. The single instance keeps state that later calls
 * read, so order matters: estimateFare stores the multiplier that obtainCar sends, the reservation
 * setters must run before createReservation, and setTrip must run before any call that reads the
 * trip.
 */
package com.gallevan.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.gallevan.datamanager.Messenger;
import com.gallevan.models.Order;
import com.gallevan.models.Trip;
import com.gallevan.utils.Constants;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TripHandler {

    /**
     * Lazily created single instance that getInstance returns, so every screen shares the same
     * fare, trip and error state.
     */
    private static TripHandler control;
    /**
     * Rating and comment are sent by liberarViajeDesdeNube; they keep their defaults of 0 and ""
     * unless the setters run first.
     */
    private int ratingNumber = 0;
    private String reason = "";
    private String comment = "";
    private String fare = "";
    private String errorMessage = "";
    private boolean errorFlag = false;
    /**
     * Raw pieces of the reservation time, turned into a Date by reservationDate. The month is
     * passed straight to the Date constructor, so it is zero-based: 0 means January.
     */
    private int reservationYear,
            reservationMonth,
            reservationDay,
            reservationHourOfDay,
            reservationMinute;
    //LISTENERS
    private PropertyChangeListener listener;
    /**
     * Replaced with a new Messenger on each cancelTrip call.
     */
    Messenger messenger;
    private Trip trip;
    /**
     * Holds the Order that Order.getInstance() returned at construction; all status updates in
     * this class go to it.
     */
    private Order order;
    private Date actualDate;
    private Date reservationDate;
    /**
     * Set from the calculateFare_v2 result, or to 1.0 when that call fails, and sent to obtainCar
     * as dynamicFareMultiplier.
     */
    private double dynamicFareMultiplier;
    /**
     * Sent to obtainCar as skipMaxDistanceFilter.
     */
    public boolean outsideMaxUserDistance;
    /**
     * Must be set before estimateFare, which sends it as carId.
     */
    public String nearestCarId;
    /**
     * Human-readable form of the reservation time, rebuilt on each reservationDate call.
     */
    private String stringDate;
    /**
     * obtainCar compares ParseException codes against this to tell an expired session apart from
     * other failures.
     */
    private static int INVALID_SESSION_TOKEN_CODE = ParseException.INVALID_SESSION_TOKEN;
    private HashMap<String,Object> cardData;
    /**
     * Identifies the queued trip that cancelTrip sends when the map step is "trip_on_stack".
     */
    private String tripOnStackId;

    public Order getOrder() {
        return order;
    }

    public static TripHandler getInstance() {
        if (control == null) {
            control = new TripHandler();
        }
        return control;
    }

    /**
     * Private so that instances can only come from getInstance.
     */
    private TripHandler() {
        order = Order.getInstance();
    }

    public void setPropertyChangeListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    public double getDynamicFareMultiplier() {
        return dynamicFareMultiplier;
    }

    private void setDynamicFareMultiplier(double dynamicFareMultiplier) {
        this.dynamicFareMultiplier = dynamicFareMultiplier;
    }

    public String getTripOnStackId() {
        return tripOnStackId;
    }

    public void setTripOnStackId(String tripOnStackId) {
        this.tripOnStackId = tripOnStackId;
    }

    /**
     * Stores the multiplier first and only then sets the "calculate" status, so anything reacting
     * to that status reads the new multiplier.
     */
    private void setMultiplierAndCalculateFareStatus(double dynamicFareMultiplier){
        setDynamicFareMultiplier(dynamicFareMultiplier);
        getOrder().setNewLocationStatus("calculate");

    }

    public void setOutsideMaxUserDistance(boolean outsideMaxUserDistance)
    {
        this.outsideMaxUserDistance = outsideMaxUserDistance;
    }

    public void setNearestCarId(String nearestCarId) {
        this.nearestCarId = nearestCarId;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    /**
     * Sends the new destination from MapHandler and the current trip's id to tripPriceReset. It
     * reports "priceReset" when the reply's success is true, and "priceReset-error" for a false
     * reply, a ParseException, or any exception thrown while building the input (for example, no
     * trip set yet).
     */
    public void tripPriceReset() {
        MapHandler map = MapHandler.getInstance();
        try {
            final HashMap<String, Object> dropOffLocation = new HashMap<>();
            dropOffLocation.put("latitude", map.getDestinationLocation().getLatitude());
            dropOffLocation.put("longitude", map.getDestinationLocation().getLongitude());


            HashMap<String, Object> input = new HashMap<>();
            input.put("newLocation", dropOffLocation);
            input.put("tripId", getTrip().getTrip().getObjectId());
            input.put("dropoffAddress", map.getDestinationAddress());

            ParseCloud.callFunctionInBackground("tripPriceReset" , input, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> response, ParseException e) {
                    if (e==null)
                    {
                        if ((Boolean) response.get("success"))
                        {
                            getOrder().setNewLocationStatus("priceReset");
                        }
                        else
                        {
                            getOrder().setNewLocationStatus("priceReset-error");
                        }
                    }
                    else
                    {
                        e.printStackTrace();
                        getOrder().setNewLocationStatus("priceReset-error");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            getOrder().setNewLocationStatus("priceReset-error");
        }
    }

    /**
     * Sends the pickup and destination coordinates, the car category and nearestCarId to
     * calculateFare_v2. Every path ends by setting the "calculate" status. A successful reply also
     * updates the fare; any failure keeps the previous fare and resets the multiplier to 1.0.
     */
    public void estimateFare() {

        MapHandler map = MapHandler.getInstance();

        final HashMap<String, Object> startLocation = new HashMap<>();
        startLocation.put("lat", map.getPickupLocation().getLatitude());
        startLocation.put("lon", map.getPickupLocation().getLongitude());

        final HashMap<String, Object> endLocation = new HashMap<>();
        endLocation.put("lat", map.getDestinationLocation().getLatitude());
        endLocation.put("lon", map.getDestinationLocation().getLongitude());

        HashMap<String, Object> estimateFareData = new HashMap<>();
        estimateFareData.put("startLocation", startLocation);
        estimateFareData.put("endLocation", endLocation);
        estimateFareData.put("carType", map.getCarCategory());
        estimateFareData.put("carId", nearestCarId);

        ParseCloud.callFunctionInBackground("calculateFare_v2", estimateFareData, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {
                if (e==null)
                {
                    if ((Boolean) response.get("success"))
                    {
                        // The reply nests its results under "data". For example, a
                        // dynamicFareRatio of "1.5" is parsed to 1.5 and later sent by obtainCar.
                        HashMap<String, Object> data = (HashMap<String, Object>) response.get("data");
                        setFare(data.get("estimatedFare").toString());
                        setMultiplierAndCalculateFareStatus(Double.valueOf(data.get("dynamicFareRatio").toString()));

                    }
                    else
                    {
                        setMultiplierAndCalculateFareStatus(1.0d);
                    }
                }
                else
                {
                    setMultiplierAndCalculateFareStatus(1.0d);
                }
            }
        });
    }

    /**
     * Builds the car request from the Order and the payment handlers, then calls obtainCar. Any
     * exception while building the parameters sets the status to "error" and returns without
     * calling the cloud function.
     */
    public void obtainCar(Boolean isSuperDispatcher) {
        final HashMap<String, Object> params = new HashMap<>();
        PaymentHandler payHand = PaymentHandler.getInstance();
        try {

            final HashMap<String, Object> customerLoc = new HashMap<>();
            customerLoc.put("lat", getOrder().getLocPickUp().latitude);
            customerLoc.put("lon", getOrder().getLocPickUp().longitude);

            // For payment methods other than "tarjeta", both paymentDetailsId and cardId are still
            // sent, as empty strings.
            final HashMap<String, Object> payMethodObj = new HashMap<>();

            payMethodObj.put("method", getOrder().getPaymentMethod());

            String paymentDetailsId = "";
            String cardId = "";

            if (getOrder().getPaymentMethod().contentEquals("tarjeta")) {
                paymentDetailsId = PaymentHandler.getPaymentDetails().getObjectId();

                // Uses the stored card id when there is one. Otherwise it builds one from the
                // handler's payment method and the last four digits; for example, a method of "X"
                // with digits "1234" gives "X-1234".
                cardId = PaymentHandler.getPaymentData().getCardId() != null ?
                        PaymentHandler.getPaymentData().getCardId() :
                        payHand.getPaymentMethod() + "-" + PaymentHandler.getPaymentData().getLastFourDigit();
            }

            payMethodObj.put("paymentDetailsId", paymentDetailsId);
            payMethodObj.put("cardId", cardId);


            params.put("customerLocation", customerLoc);
            params.put("userId", getOrder().getUserId());
            params.put("category", getOrder().getCategory());
            params.put("paymentMethod", payMethodObj);
            params.put("noteToDriver", getOrder().getNoteToDriver());
            params.put("platform", "android");
            params.put("pickupAddress", getOrder().getPickupAddress());
            params.put("superDispatcher", isSuperDispatcher);
            params.put("skipMaxDistanceFilter", outsideMaxUserDistance);
            params.put("dynamicFareMultiplier", getDynamicFareMultiplier());
            params.put("version", Constants.BACKEND_CURRENT_USED_VERSION);




            // The drop-off address and location are only included when the map has a drop-off
            // flagged; otherwise the request carries the pickup alone.
            if (MapHandler.getInstance().isFlagDropOff()) {
                final HashMap<String, Object> dropOffLoc = new HashMap<>();
                dropOffLoc.put("lat", getOrder().getLocDestination().latitude);
                dropOffLoc.put("lon", getOrder().getLocDestination().longitude);
                params.put("dropoffAddress", getOrder().getDestinationAddress());
                params.put("dropOffLocation", dropOffLoc);
            }

        } catch (Exception e) {
            e.printStackTrace();
            getOrder().setOrderStatus("error");
            return;
        }

        ParseCloud.callFunctionInBackground("obtainCar", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {

                try
                {
                    if (e==null)
                    {
                        // On success, the optional codeString picks the status. LOOKING_FOR_DRIVER
                        // and a reply with no codeString both become "LOOKING_FOR_DRIVER", with
                        // the message stored. TRIP_ACTIVE and TRIP_ON_STACK both map to
                        // "ALREADY_HAS_A_TRIP". Any other codeString leaves the order status as it
                        // was.
                        if ((Boolean) response.get("success"))
                        {
                            HashMap<String,Object> result = (HashMap<String, Object>) response.get("data");
                            String message = result.get("message").toString();

                            if (result.containsKey("codeString"))
                            {
                                String status = result.get("codeString").toString();
                                if (status.contentEquals("LOOKING_FOR_DRIVER"))
                                {
                                    getOrder().setOrderStatus("LOOKING_FOR_DRIVER");
                                    Order.getInstance().setLookingForDriverMessage(message);
                                }
                                else if (status.contentEquals("TRIP_ACTIVE") ||
                                         status.contentEquals("TRIP_ON_STACK"))
                                {
                                    getOrder().setOrderStatus("ALREADY_HAS_A_TRIP");
                                }
                            }
                            else
                            {
                                Order.getInstance().setLookingForDriverMessage(message);
                                getOrder().setOrderStatus("LOOKING_FOR_DRIVER");
                            }
                        }
                        else
                        {
                            //The response is an error payload from the cloud,
                            //not a java exception.
                            HashMap<String,Object> result = (HashMap<String, Object>) response.get("error");
                            // The error message is kept both here, for getErrorMessage, and on the
                            // Order. When there is a codeString, the server's code itself becomes
                            // the order status.
                            setErrorFlag(true);
                            setErrorMessage(result.get("message").toString());
                            Order.getInstance().setObtainCarErrorMessage(result.get("message").toString());

                            if (result.containsKey("codeString"))
                            {
                                Order.getInstance().setObtainCarErrorMessage(result.get("message").toString());
                                getOrder().setOrderStatus(result.get("codeString").toString());
                            }
                            else
                            {
                                getOrder().setOrderStatus("error");
                            }
                        }

                    }
                    else
                    {
                        // The status is set to "error" before the message is chosen. An expired
                        // session gets a fixed message; other failures have their message text
                        // parsed as JSON by getErrorMessageJson.
                        e.printStackTrace();
                        setErrorFlag(true);
                        getOrder().setOrderStatus("error");

                        //If e is not null it is an Java exception or parse exception
                        if (isInvalidSessionCode(e.getCode()))
                        {
                            //In case there is an invalid session
                            setErrorMessage("invalid sesi\u00f3n");
                        }
                        else
                        {
                            //In case it is a response exception
                            setErrorMessage(getErrorMessageJson(e.getMessage()));
                            getOrder().setOrderStatus("error");
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Catches anything the branches above throw, such as a reply missing
                    // "success", "data" or "message", and reports it as a generic "error". The
                    // ParseException message is only available when there was one.
                    ex.printStackTrace();
                    setErrorFlag(true);
                    if(e!=null)
                    {
                        setErrorMessage(e.getMessage());
                    }
                    getOrder().setOrderStatus("error");
                    ex.printStackTrace();
                }
            }
        });
    }

    private Boolean isInvalidSessionCode(int errorCode) {
        return errorCode == INVALID_SESSION_TOKEN_CODE;
    }

    /**
     * Shows the driver's photo in the ImageView. When the trip's driver has a "foto" file, it
     * downloads the bytes and decodes them into a Bitmap. Otherwise, only while the map step is
     * "trip_on_stack", it loads the car's driverPhoto URL with Picasso. Failures are printed and
     * leave the view unchanged.
     */
    public void getDriverImage(final ImageView imageView) {
        try {
            if ( trip != null &&
                    trip.getTrip() != null &&
                    trip.getTrip().getParseObject("driver") != null &&
                    trip.getTrip().getParseObject("driver").getParseFile("foto") != null) {

                trip.getTrip().getParseObject("driver").getParseFile("foto").getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        // Bytes can be null when the download fails, and then nothing is drawn.
                        if (bytes != null) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                imageView.setImageBitmap(bitmap);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
            else if(MapHandler.getInstance().getStep().contentEquals("trip_on_stack"))
            {
                String image = trip.getCar().get("driverPhoto").toString();
                Picasso.with(imageView.getContext()).load(image).into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current trip through liberarViaje, sending the stored rating and comment with
     * fixed zero discount and balance and no promotion. It requires setTrip to have been called,
     * because the trip id is read before any error handling.
     */
    public void liberarViajeDesdeNube() {
        HashMap<String, Object> dataTrip = new HashMap<>();
        dataTrip.put("viajeID", trip.getTrip().getObjectId());
        dataTrip.put("descuento", 0);
        dataTrip.put("rating", getRatingNumber());
        dataTrip.put("comentario", getComment());
        dataTrip.put("promocion", "ninguna");
        dataTrip.put("balance", 0);

        ParseCloud.callFunctionInBackground("liberarViaje", dataTrip, new FunctionCallback< ArrayList>() {
            @Override
            public void done(ArrayList response, ParseException e) {
                // Runs before any status is set, so the listener given to
                // setPropertyChangeListener is registered on the Order when the final status
                // arrives.
                TripHandler.getInstance().getOrder().resetListener();
                TripHandler.getInstance().getOrder().addChangeListener(listener);
                if (e == null) {
                    try {
                        // The server replies with a list whose first element is the outcome.
                        // Anything other than "exito", a failed call or an unreadable reply is
                        // reported as "trip-error".
                        String message = response.get(0).toString();
                        if (message.contentEquals("exito")) {
                            order.setOrderStatus("Terminado");
                        } else {
                            order.setOrderStatus("trip-error");
                        }
                    } catch (Exception ex) {
                         ex.printStackTrace();
                         order.setOrderStatus("trip-error");
                    }
                } else {
                     e.printStackTrace();
                     order.setOrderStatus("trip-error");
                }
            }
        });
    }

    /**
     * Sends the stored reason as a "rating" category survey for the current trip. Nothing is done
     * with the reply or any error; the call's outcome is not reported.
     */
    public void setTripSurvey() {
        HashMap<String, Object> params = new HashMap<>();

        params.put("tripId", trip.getTrip().getObjectId());

        HashMap<String, Object> data = new HashMap<>();
        data.put("category", "rating");
        data.put("reason", getReason());
        params.put("data", data);

        ParseCloud.callFunctionInBackground("setTripSurvey", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {

            }
        });
    }

    /**
     * Requests a scheduled ride for the time built from the reservation setters, sending the
     * pickup, destination, phone (the user's username), category and driver note. The outcome
     * shows up only as "ok-reservation" or "error-reservation" on the Order.
     */
    public void createReservation() {
        try {
            PaymentHandler payHand = PaymentHandler.getInstance();
            ParseUser user = ParseUser.getCurrentUser();

            final HashMap<String, Object> pickupLocation = new HashMap<>();
            pickupLocation.put("lat", getOrder().getLocPickUp().latitude);
            pickupLocation.put("lon", getOrder().getLocPickUp().longitude);

            final HashMap<String, Object> dropOffLoc = new HashMap<>();
            dropOffLoc.put("lat", getOrder().getLocDestination().latitude);
            dropOffLoc.put("lon", getOrder().getLocDestination().longitude);

            HashMap<String, Object> params = new HashMap<>();
            params.put("platform", "android");
            params.put("pickupAddress", getOrder().getPickupAddress());
            // reservationDate() also rebuilds stringDate as a side effect, so the stored text
            // always matches the time that was sent.
            params.put("date", reservationDate());
            params.put("pickupLocation", pickupLocation);
            params.put("dropOffLocation", dropOffLoc);
            // Throws when there is no logged-in user; the outer catch turns that into
            // "error-reservation".
            params.put("phone", user.getString("username"));
            params.put("category", getOrder().getCategory());
            params.put("comment", getOrder().getNoteToDriver());

            //PAYMENT DATA TO SEND ON RESERVATION
            final HashMap<String, Object> payMethodObj = new HashMap<>();
            payMethodObj.put("method", getOrder().getPaymentMethod());

            // Unlike obtainCar, the card fields are left out entirely rather than sent empty when
            // the method is not "tarjeta".
            if (getOrder().getPaymentMethod().contentEquals("tarjeta")) {
                String paymentDetailsId = PaymentHandler.getPaymentDetails().getObjectId();

                String cardId = PaymentHandler.getPaymentData().getCardId() != null ?
                        PaymentHandler.getPaymentData().getCardId() :
                        payHand.getPaymentMethod() + "-" + PaymentHandler.getPaymentData().getLastFourDigit();

                payMethodObj.put("paymentDetailsId", paymentDetailsId);
                payMethodObj.put("cardId", cardId);
            }

            params.put("payMethodObj", payMethodObj);
            try {
                ParseCloud.callFunctionInBackground("createReservation", params, new FunctionCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject response, ParseException e) {
                        if (e == null) {
                            getOrder().setOrderStatus("ok-reservation");
                        } else {
                             e.printStackTrace();
                            getOrder().setOrderStatus("error-reservation");
                        }
                    }
                });
            } catch (Exception e) {
                getOrder().setOrderStatus("error-reservation");
            }
        } catch (Exception e) {
            getOrder().setOrderStatus("error-reservation");
        }
    }

    /**
     * Fetches only the tripStatus column of the current trip's "Viajes" row. It copies the value
     * into the local trip object and sets it as the order status unchanged. A failed query, a
     * missing trip or a parsing exception all become "trip-error".
     */
    public void getTripStatus() {
        try {
            ParseQuery query = ParseQuery.getQuery("Viajes");
            query.selectKeys(Arrays.asList("tripStatus"));
            query.getInBackground(getTrip().getTrip().getObjectId(), new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        try {
                            String status = object.getString("tripStatus");
                            getTrip().getTrip().put("tripStatus", status);
                            order.setOrderStatus(status);
                        } catch (Exception ex) {
                            order.setOrderStatus("trip-error");
                        }
                    } else {
                        order.setOrderStatus("trip-error");
                    }
                }
            });
        } catch (Exception e) {
            order.setOrderStatus("trip-error");
        }
    }

    /**
     * Builds the reservation Date with the deprecated Date constructor, which takes year minus
     * 1900 and a zero-based month. The seconds are copied from the current clock. It then formats
     * stringDate and returns the Date.
     */
    public Date reservationDate() {
        int year = getReservationYear() - 1900;
        String months = "";
        String hours = "";
        String minutes = "";
        String dayPeriod = "";

        setActualDate(new Date());

        // actualDate is now plus one hour, but only its seconds field is read below, and that
        // field is not changed by the hour shift.
        getActualDate().setHours(getActualDate().getHours() + 1);

        setReservationDate(new Date(year, reservationMonth, reservationDay, reservationHourOfDay, reservationMinute));
        getReservationDate().setSeconds(getActualDate().getSeconds());


        // getMonth() is zero-based, hence the +1. For example, reservationMonth 2 is the third
        // month, "MARZO".
        switch (getReservationDate().getMonth()+1) {
            case 1:
                months = "ENERO";
                break;
            case 2:
                months = "FEBRERO";
                break;
            case 3:
                months = "MARZO";
                break;
            case 4:
                months = "ABRIL";
                break;
            case 5:
                months = "MAYO";
                break;
            case 6:
                months = "JUNIO";
                break;
            case 7:
                months = "JULIO";
                break;
            case 8:
                months = "AGOSTO";
                break;
            case 9:
                months = "SEPTIEMBRE";
                break;
            case 10:
                months = "OCTUBRE";
                break;
            case 11:
                months = "NOVIEMBRE";
                break;
            case 12:
                months = "DICIEMBRE";
                break;
        }


        // Pads single digits to two characters; for example, minute 5 becomes "05" and minute 42
        // stays "42".
        if (getReservationDate().getMinutes() < 10) {
            switch (getReservationDate().getMinutes()) {
                case 0:
                    minutes = "00";
                    break;
                case 1:
                    minutes = "01";
                    break;
                case 2:
                    minutes = "02";
                    break;
                case 3:
                    minutes = "03";
                    break;
                case 4:
                    minutes = "04";
                    break;
                case 5:
                    minutes = "05";
                    break;
                case 6:
                    minutes = "06";
                    break;
                case 7:
                    minutes = "07";
                    break;
                case 8:
                    minutes = "08";
                    break;
                case 9:
                    minutes = "09";
                    break;
            }
        } else {
            minutes = "" + getReservationDate().getMinutes();
        }

        // Hours are padded the same way and stay in 24-hour form; for example, hour 9 gives "09"
        // and hour 14 gives "14".
        if (getReservationDate().getHours() < 10) {
            switch (getReservationDate().getHours()) {
                case 0:
                    hours = "00";
                    break;
                case 1:
                    hours = "01";
                    break;
                case 2:
                    hours = "02";
                    break;
                case 3:
                    hours = "03";
                    break;
                case 4:
                    hours = "04";
                    break;
                case 5:
                    hours = "05";
                    break;
                case 6:
                    hours = "06";
                    break;
                case 7:
                    hours = "07";
                    break;
                case 8:
                    hours = "08";
                    break;
                case 9:
                    hours = "09";
                    break;
            }
        } else {
            hours = "" + getReservationDate().getHours();
        }

        // The AM/PM suffix depends only on the hour: below 12 is AM. For example, hour 9 and
        // minute 5 end the text with "09:05AM".
        if (getReservationDate().getHours() < 12) {
            dayPeriod = "AM";
        } else {
            dayPeriod = "PM";
        }

        stringDate = getReservationDate().getDate() + " DE " + months + " DE " + getReservationYear() + " " + hours + ":" + minutes + "" + dayPeriod;

        return getReservationDate();
    }

    public int getRatingNumber() {
        return ratingNumber;
    }

    public void setRatingNumber(int ratingNumber) {
        this.ratingNumber = ratingNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    /**
     * Pulls the "error" value, or failing that the "failure" value, out of a JSON error string.
     * For example, {"error":"x"} gives "x". A string with neither key, or one that is not JSON,
     * gives "".
     */
    public String getErrorMessageJson (String jsonError)
    {
        String errorMessage = "";
        try {
            JSONObject jsonMain = new JSONObject(jsonError);
            if (jsonMain.has("error")) {
                errorMessage = jsonMain.get("error").toString();
            } else if (jsonMain.has("failure")) {
                errorMessage = jsonMain.get("failure").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorMessage;
    }

    public HashMap<String, Object> getCardData() {
        return cardData;
    }

    public void setCardData(HashMap<String, Object> cardData) {
        this.cardData = cardData;
    }

    public void setReservationHourOfDay(int reservationHourOfDay) {
        this.reservationHourOfDay = reservationHourOfDay;
    }

    public void setReservationMinute(int reservationMinute) {
        this.reservationMinute = reservationMinute;
    }

    public void setReservationMonth(int reservationMonth) {
        this.reservationMonth = reservationMonth;
    }

    public void setReservationDay(int reservationDay) {
        this.reservationDay = reservationDay;
    }

    public int getReservationYear() {
        return reservationYear;
    }

    public void setReservationYear(int reservationYear) {
        this.reservationYear = reservationYear;
    }

    public Date getReservationDate() {
        return reservationDate;
    }

    public void setReservationDate(Date reservationDate) {
        this.reservationDate = reservationDate;
    }

    public Date getActualDate() {
        return actualDate;
    }

    public void setActualDate(Date actualDate) {
        this.actualDate = actualDate;
    }

    /**
     * Calls tripUserReject and reports the outcome on the Order. The cloud function runs on a new
     * thread and the callbacks run on the Android main thread. Any reply that arrives counts as
     * "TRIP_CANCELED_BY_USER", whatever it contains; only an error gives
     * "TRIP_CANCELED_BY_USER_FAILED".
     */
    public void cancelTrip() {

        HashMap<String, Object> parameters = new HashMap<>();

        // The queued trip's id is only sent in the "trip_on_stack" step; in any other step the
        // function is called with no parameters.
        if (MapHandler.getInstance().getStep().contentEquals("trip_on_stack"))
        {
            parameters.put("id", getInstance().getTripOnStackId());
        }


        messenger = new Messenger();

        messenger.callFunction("tripUserReject", parameters)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<HashMap<String, Object>>() {
                    @Override
                    public void call(HashMap<String, Object> response) {
                        getOrder().setOrderStatus("TRIP_CANCELED_BY_USER");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        getOrder().setOrderStatus("TRIP_CANCELED_BY_USER_FAILED");
                    }
                });
    }
}
