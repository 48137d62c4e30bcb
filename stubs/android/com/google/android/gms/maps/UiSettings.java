/* Stand-in for Google Maps' UiSettings: the map stand-in draws no controls and takes no gestures. */
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
