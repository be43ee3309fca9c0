/*
 * Puts the map view created by SupportMapFragment inside a MapWrapperLayout and returns the
 * wrapper as the fragment's view, while getView() still returns the inner map view. setGoogleMap
 * and setOnDragListener forward to the wrapper, so they work only after onCreateView has created
 * it.
 */
package com.gallevan.helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Wrapper around the default google map view
 */
public class CustomMapFragment extends SupportMapFragment {
    private View mOriginalView;

    private MapWrapperLayout mMapWrapperLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mOriginalView = super.onCreateView(inflater, container, savedInstanceState);

        mMapWrapperLayout = new MapWrapperLayout(getActivity());
        mMapWrapperLayout.addView(mOriginalView);
        return mMapWrapperLayout;
    }

    @Override
    public View getView() {
        return mOriginalView;
    }

    public void setGoogleMap(GoogleMap googleMap) {
        mMapWrapperLayout.init(googleMap);
    }

    public void setOnDragListener(MapWrapperLayout.OnDragListener onDragListener) {
        mMapWrapperLayout.setOnDragListener(onDragListener);
    }
}
