// Stand-in for Google Play services' ProviderInstaller, because the Play services client needs the
// Google Play services app at run time, which this host lacks. No newer security provider exists
// here, so the platform's own provider is the one in use.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Makes sure a security provider for TLS is installed.
 */
public final class ProviderInstaller {

    private ProviderInstaller() {
    }

    /**
     * Confirms that the platform's provider offers TLS; when it doesn't, no provider can be
     * installed and GooglePlayServicesNotAvailableException is thrown.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        try {
            SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            throw new GooglePlayServicesNotAvailableException("No TLS provider: " + e.getMessage());
        }
    }
}
