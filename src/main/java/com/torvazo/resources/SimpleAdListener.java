package com.torvazo.resources;

import com.google.android.gms.ads.AdListener;

/**
 * An AdListener whose events do nothing, so a user overrides only the ones it handles.
 */
public class SimpleAdListener extends AdListener {

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }
}
