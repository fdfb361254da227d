// Stand-in for Google Maps' OnMapReadyCallback: the real map is drawn by the Google Play services
// app, which no host here has.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
