// Stand-in for Google Mobile Ads' InterstitialAd, because the ads library needs the Google Play
// services app at run time, which this host lacks. It loads no ad: a load is in progress until the
// main thread reports ERROR_CODE_NO_FILL to the listener, and the ad is never loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad. The ad unit id must be set before loadAd.
 */
public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Requests an ad. No ad is served here, so the load ends on the main thread with no fill.
     */
    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        loading = true;
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** True while a load waits for its answer. */
    public boolean isLoading() {
        return loading;
    }

    /** Whether an ad is ready to show; no load succeeds here, so never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; as none ever loads here, it only logs, as the library does then. */
    public void show() {
        Log.w(TAG, "The interstitial has not loaded.");
    }
}
