// Stand-in for Google Mobile Ads' AdListener, because the ads library needs the Google Play services
// app at run time, which this host lacks. The stand-in loads no ad, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

/**
 * Receives the events of an ad. The methods do nothing unless overridden.
 */
public abstract class AdListener {

    /** Called when an ad has been received. */
    public void onAdLoaded() {
    }

    /** Called when the user closes a shown ad. */
    public void onAdClosed() {
    }

    /** Called when no ad could be loaded; errorCode is one of AdRequest's ERROR_CODE values. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
