/*
 * Stand-in for the Google Mobile Ads request, an ad service that no registry here serves.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
