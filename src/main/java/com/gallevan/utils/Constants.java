/*
 * Gathers the shared string keys, states and numeric codes the app compares against, all as static
 * final fields with no behaviour. Code on both sides of a comparison must use the same constant,
 * because matching is by string or int value.
 */
package com.gallevan.utils;

/**
 * Clase utilizada para almacenar todas las variables final del sistema.
 *
 */
public class Constants {

    /**
     * These name the steps of the trip and place flows. STEP_TRIP_ON_STACK holds the same text as
     * USER_STATUS_TRIP_ON_STACK, so a comparison by value cannot tell the two apart.
     */
    public static final String STEP_OBTAIN_CAR_FRAGMENT = "stepsObtainCarFragment";
    public static final String STEP_PICKUP_LOCATION = "setPickUpLocationFragment";
    public static final String STEP_DROPOFF_LOCATION = "stepDropOffLocationFragment";
    public static final String STEP_DROPOFF_LOCATION_GOOGLE = "dropOffLocationFragment-google";
    public static final String STEP_TRIP_ON_STACK = "trip_on_stack";
    public static final String STEP_TRIP_ON_ROUTE = "OnRoute";
    public static final String STEP_TRIP_ON_BOARD = "OnBoard";
    public static final String STEP_TRIP_RATE_DRIVER = "Calificar";
    public static final String STEP_TRIP_RATE_DRIVER_COMMENT = "Calificar-comment";
    public static final String STEP_SET_SELECTED_PLACE = "setSelectedPlace";
    public static final String STEP_ADDING_PLACE_NAME = "stepAddingPlaceName";
    public static final String STEP_ADDING_PLACE_LOCATION = "stepAddingPlaceLocation";
    public static final String STEP_ONTRIP_HELPER_ADDRESS = "onTrip-helperAddress";
    public static final String STEP_ONTRIP_HELPER_ADDRESS_GOOGLE = "onTrip-helperAddress-google";
    public static final String STEP_PAYMENT_HELPER = "paymentHelper";
    public static final String STEP_PAYMENT_HELPER_ADD_CARD = "paymentHelper-addCard";
    public static final String STEP_PROMO_HELPER = "promoHelper";
    public static final String STEP_ADDRESS_HELPER = "addressHelper";
    public static final String STEP_SEARCH_PICKUP_ACTIVITY = "SearchPickUpActivity";
    public static final String STEP_TRIP_CANCELED_BY_USER = "TRIP_CANCELED_BY_USER"; //When the user cancel the trip
    public static final String STEP_TRIP_CANCELED_BY_USER_FAILED = "TRIP_CANCELED_BY_USER_FAILED"; //User try to cancel the trip, but its on route
    public static final String STEP_TRIP_WAITING_FOR_RATE_DRIVER = "STEP_TRIP_WAITING_FOR_RATE_DRIVER";

    /**
     * These message values are upper case. PUBNUB_TRIP_ON_STACK is "TRIP_ON_STACK", which differs
     * in case from the lower-case step value, so a case-sensitive comparison treats them as
     * different.
     */
    public static final String PUBNUB_TRIP_ACCEPTED = "TRIP_ACCEPTED";
    public static final String PUBNUB_LOOKING_FOR_DRIVER = "LOOKING_FOR_DRIVER";
    public static final String PUBNUB_TRIP_CANCELED_BY_DRIVER = "TRIP_CANCELED_BY_DRIVER";
    public static final String PUBNUB_OUT_OF_SERVICE_AREA = "OUT_OF_SERVICE_AREA";
    public static final String PUBNUB_NOT_AVAILABLE_CARS = "NOT_AVAILABLE_CARS";
    public static final String PUBNUB_FAILURE = "FAILURE";
    public static final String PUBNUB_TRIP_ON_STACK = "TRIP_ON_STACK";

    /**
     * Alert message values. The two PUBNUB_ entries carry a value without that prefix.
     */
    public static final String PANIC_CALLOUT_SEND_CONFIRM = "PANIC_CALLOUT_SEND_CONFIRM";
    public static final String PANIC_CALLOUT_ALERT_RECEIVED = "PANIC_CALLOUT_ALERT_RECEIVED";
    public static final String PUBNUB_PANIC_ALERT_ON_PROCESS = "PANIC_ALERT_ON_PROCESS";
    public static final String PUBNUB_PANIC_FINISHED = "PANIC_ALERT_FINISHED";


    /**
     * Each state's value repeats its own field name, so values stay unique within the group.
     */
    public static final String PANIC_BUTTON_STATE_DEFAULT = "PANIC_BUTTON_STATE_DEFAULT";
    public static final String PANIC_BUTTON_STATE_HOLDING = "PANIC_BUTTON_STATE_HOLDING";
    public static final String PANIC_BUTTON_STATE_CONFIRMED = "PANIC_BUTTON_STATE_CONFIRMED";
    public static final String PANIC_BUTTON_STATE_WAITING = "PANIC_BUTTON_STATE_WAITING";
    public static final String PANIC_BUTTON_STATE_HELP_FINISHED = "PANIC_BUTTON_STATE_HELP_FINISHED";

    public static final String MY_PLACES_ACTIVITY = "MyPlacesActivity";
    public static final String MAIN_ACTIVITY_NAME = "MainActivity";
    /**
     * The request codes 326, 544, 208 and 1 are all distinct, which lets a result handler tell
     * apart which flow it came from.
     */
    public static final int SEARCH_ADDRESS_REQUEST_CODE = 326; //Constant used for set the request code
    public static final int LEAVE_COMMENT_REQUEST_CODE = 544; //Constant used to help in onActivityResult when user leave comment on rate driver step
    public static final int SHARE_TRIP_CODE = 208; //Constant for detect when app come from share trip option
    public static final int NOTIFICATION_TRIP_FLOW = 1; //Constant for detect when app come from notification selection

    public static final String SHARE_TRIP_ACTIVE_STATE = "SHARE_TRIP_ACTIVE_STATE";
    public static final String SHARE_TRIP_INACTIVE_STATE = "SHARE_TRIP_INACTIVE_STATE";

    /**
     * Kept as a plain string, so any check against it is an exact text match.
     */
    public static final String BACKEND_CURRENT_USED_VERSION = "2.0.0"; //Backend version constant


    public static final String PROVIDER_FACEBOOK_LOGIN = "facebook";
    public static final String PROVIDER_ACCOUNT_KIT = "accountKit";

    //Google maps constants
    public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    /**
     * These keys are built by adding a suffix to PACKAGE_NAME. For example, RECEIVER is
     * PACKAGE_NAME followed by ".RECEIVER", so changing the prefix changes all three keys.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    /**
     * Result codes for address lookups: 0 means success and 1 means failure.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    //Constant for login process
    public static final String USER_STATUS_LOGGED_OUT = "no-session";
    /**
     * These values are mostly lower-case Spanish words. The logged-out value "no-session" is the
     * only one containing a hyphen.
     */
    public static final String USER_STATUS_LIBRE = "libre";
    //Incumplimiento de pago.
    public static final String USER_STATUS_PENDING_BALANCE = "pago";
    //En calificacion de viaje. (Cuando finaliza un viaje)
    public static final String USER_STATUS_RATE_TRIP = "calificar";
    //Cuando está en stack
    public static final String USER_STATUS_TRIP_ON_STACK = "trip_on_stack";
    //Cuando está en ruta
    public static final String USER_STATUS_ON_ROUTE = "viaje";

    //Godview categories
    public static final String CITY_CATEGORY = "car";
    /**
     * Short category tags. The postfixes below are meant to be appended to one of these.
     */
    public static final String MARKETING_CATEGORY = "mkt";
    public static final String ECO_CATEGORY = "eco";

    //Available car category
    public static final String GODVIEW_CATEGORY_EXPLORED_POSTFIX = "Explored";
    /**
     * For example, appending this to CITY_CATEGORY gives "carETA".
     */
    public static final String GODVIEW_CATEGORY_ETA_POSTFIX = "ETA";


    //Promo code messages
    public static final String PROMO_CODE_SUCCESS = "exito";
    /**
     * PROMO_CODE_INVALID contains a space, so it must be matched as the full text "no existe".
     */
    public static final String PROMO_CODE_EXPIRED = "expirado";
    public static final String PROMO_CODE_INVALID = "no existe";
    public static final String PROMO_CODE_USED = "usado";

}
