/* Stand-in for Google Maps' Marker: a marker kept on the GoogleMap stand-in, drawn nowhere. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMap;
    private final MarkerOptions mOptions;

    public Marker(List<Marker> map, MarkerOptions options) {
        mMap = map;
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mMap.remove(this);
    }
}
