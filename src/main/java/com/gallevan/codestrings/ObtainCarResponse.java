/*
 * Fixed string codes for the outcomes of a car request, from searching for a driver and an active
 * trip to refusals such as duplicate requests, no cars, locked users, unknown cities or failed
 * pre-charges. They are kept as constants on an abstract class, so the class itself cannot be
 * instantiated directly.
 */
package com.gallevan.codestrings;

public abstract class ObtainCarResponse {
    public static final String LOOKING_FOR_DRIVER = "LOOKING_FOR_DRIVER";
    public static final String TRIP_ACTIVE = "TRIP_ACTIVE";
    public static final String TRIP_STATUS_CANCELED = "TRIP_STATUS_CANCELED";
    public static final String TRIP_ON_STACK = "TRIP_ON_STACK";
    public static final String SIFT_BAD_SCORE = "SIFT_BAD_SCORE";
    public static final String SIFT_FLAGGED_USER = "SIFT_FLAGGED_USER";
    public static final String DUPLICATED_CAR_REQUEST = "DUPLICATED_CAR_REQUEST";
    public static final String DUPLICATED_USER_REQUEST = "DUPLICATED_USER_REQUEST";
    public static final String NOT_AVAILABLE_CARS = "NOT_AVAILABLE_CARS";
    public static final String USER_WITHOUT_SESSION = "USER_WITHOUT_SESSION";
    public static final String ONLY_CASH_ACCEPTED = "ONLY_CASH_ACCEPTED";
    /**
     * The two pre-charge constants have an underscore after PRE in their names but not in their
     * values, so compare against the constant and not against a string built from its name.
     */
    public static final String PRE_CHARGE_TRIED_WITH_CONEKTA = "PRECHARGE_TRIED_WITH_CONEKTA";
    public static final String PRE_CHARGE_UNEXPECTED_FAIL = "PRECHARGE_UNEXPECTED_FAIL";
    public static final String CUSTOMER_CITY_NOT_RECOGNIZED = "CUSTOMER_CITY_NOT_RECOGNIZED";
    public static final String USER_LOCKED = "USER_LOCKED";
    public static final String CANNOT_GET_MAX_USER_DISTANCE = "CANNOT_GET_MAX_USER_DISTANCE";
    public static final String ALREADY_HAS_A_TRIP = "ALREADY_HAS_A_TRIP";
}
