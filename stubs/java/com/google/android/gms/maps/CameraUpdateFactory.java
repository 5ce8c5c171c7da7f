// Stand-in for Google Maps' CameraUpdateFactory (see SupportMapFragment): a camera update is the
// position to centre on.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static LatLng newLatLng(LatLng latLng) {
        return latLng;
    }
}
