// Stand-in for Google Mobile Ads' AdRequest, because the ads library needs the Google Play services
// app at run time, which this host lacks. A request carries nothing: the stand-in serves no ads.
package com.google.android.gms.ads;

/**
 * An ad request, built with {@link Builder}.
 */
public final class AdRequest {

    /** The error reported when the ad server had no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Builds ad requests.
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
