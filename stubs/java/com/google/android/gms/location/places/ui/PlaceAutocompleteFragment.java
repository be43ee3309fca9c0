// Stand-in for the Places PlaceAutocompleteFragment: the typed text is searched with android.location.Geocoder and the first address found (inside the bias bounds if one is) is the selected place.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    private EditText input;
    private LatLngBounds boundsBias;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        ImageButton button = new ImageButton(context);
        // The id is looked up by name in the app's own resources and is 0 if the app defines none,
        // unlike Places, which ships it in its library.
        button.setId(context.getResources().getIdentifier("place_autocomplete_search_button", "id", context.getPackageName()));
        button.setImageResource(android.R.drawable.ic_menu_search);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input = new EditText(context);
        input.setId(context.getResources().getIdentifier("place_autocomplete_search_input", "id", context.getPackageName()));
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(button);
        layout.addView(input);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        return layout;
    }

    public void setBoundsBias(LatLngBounds bounds) {
        boundsBias = bounds;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search() {
        String text = input.getText().toString().trim();
        if (listener == null || text.isEmpty()) return;
        Geocoder geocoder = new Geocoder(getActivity());
        if (Build.VERSION.SDK_INT >= 33) {
            final Handler main = new Handler(Looper.getMainLooper());
            geocoder.getFromLocationName(text, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> found) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            select(found);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new Status(message));
                        }
                    });
                }
            });
        } else {
            // Below API 33 the lookup runs synchronously on the calling thread, unlike Places,
            // which fetches predictions asynchronously.
            try {
                select(geocoder.getFromLocationName(text, 5));
            } catch (IOException e) {
                listener.onError(new Status(e.getMessage()));
            }
        }
    }

    private void select(List<Address> found) {
        if (found == null || found.isEmpty()) {
            listener.onError(new Status("ZERO_RESULTS"));
            return;
        }
        Address address = found.get(0);
        for (Address candidate : found) {
            if (boundsBias != null && candidate.getLatitude() >= boundsBias.southwest.latitude
                    && candidate.getLatitude() <= boundsBias.northeast.latitude
                    && candidate.getLongitude() >= boundsBias.southwest.longitude
                    && candidate.getLongitude() <= boundsBias.northeast.longitude) {
                address = candidate;
                break;
            }
        }
        String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : input.getText().toString().trim();
        input.setText(name);
        listener.onPlaceSelected(PlaceAutocomplete.place(name, new LatLng(address.getLatitude(), address.getLongitude())));
    }
}
