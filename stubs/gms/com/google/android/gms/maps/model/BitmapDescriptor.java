// Stand-in for Google Maps' BitmapDescriptor (see com.google.android.gms.maps.GoogleMap): the
// hue of a default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
