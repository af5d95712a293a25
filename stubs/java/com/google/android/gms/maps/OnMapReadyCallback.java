// Stand-in for the Google Maps Android SDK (play-services-maps) for running under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
