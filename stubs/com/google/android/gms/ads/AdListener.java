// Stand-in for Google Mobile Ads' AdListener, because the ads library needs the Google Play services
// app at run time, which this host lacks. The stand-in loads no ad, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

/**
 * Receives the events of an ad.
 */
public abstract class AdListener {

    /** Called when an ad has been received. */
    public abstract void onAdLoaded();

    /** Called when the user closes a shown ad. */
    public abstract void onAdClosed();

    /** Called when no ad could be loaded; errorCode is one of AdRequest's ERROR_CODE values. */
    public abstract void onAdFailedToLoad(int errorCode);
}
