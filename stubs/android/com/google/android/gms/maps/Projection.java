/* Stand-in for Google Maps' Projection: gives the visible region that GoogleMap works out. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion mRegion;

    Projection(VisibleRegion region) {
        mRegion = region;
    }

    public VisibleRegion getVisibleRegion() {
        return mRegion;
    }
}
