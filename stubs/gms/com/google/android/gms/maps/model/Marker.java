// Stand-in for Google Maps' Marker (see com.google.android.gms.maps.GoogleMap): keeps what it was
// made with and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
