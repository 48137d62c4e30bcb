/* Stand-in for AdMob's AdRequest and its Builder: a request that no ad service answers. */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
