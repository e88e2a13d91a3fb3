// Stand-in for Google Mobile Ads' AdSize, because the ads library needs the Google Play services
// app at run time, which this host lacks.
package com.google.android.gms.ads;

/**
 * The size of a banner.
 */
public final class AdSize {

    /** A banner as wide as the screen, with a height chosen from the screen height. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
