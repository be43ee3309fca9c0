// Stand-in for the Maps CameraUpdate: gives the new camera of a map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}
