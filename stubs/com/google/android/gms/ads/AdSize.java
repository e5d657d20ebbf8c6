/*
 * Stand-in for the Google Mobile Ads banner size, an ad service that no registry here serves.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
