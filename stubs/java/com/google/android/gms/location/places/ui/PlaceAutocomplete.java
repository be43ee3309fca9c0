// Stand-in for the Places PlaceAutocomplete: reads a place or an error from an activity result.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/** Result extras: place_name, place_latitude and place_longitude, or status (the error message). */
public class PlaceAutocomplete {
    public static final int RESULT_ERROR = 2;

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("place_name")) return null;
        return place(intent.getStringExtra("place_name"), new LatLng(
                intent.getDoubleExtra("place_latitude", 0), intent.getDoubleExtra("place_longitude", 0)));
    }

    public static Status getStatus(Context context, Intent intent) {
        return intent == null || !intent.hasExtra("status") ? null : new Status(intent.getStringExtra("status"));
    }

    static Place place(final String name, final LatLng latLng) {
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public CharSequence getName() {
                return name;
            }
        };
    }
}
