// Stand-in for the Maps SupportMapFragment: a support Fragment whose view is a plain View; getMapAsync hands on the GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        map.setView(view);
        ready = true;
        for (OnMapReadyCallback callback : waiting) deliver(callback);
        waiting.clear();
        return view;
    }

    /**
     * Accepts any thread, unlike the Maps SDK, which requires the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) deliver(callback);
        else waiting.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
