// Stand-in for Google Play services' GooglePlayServicesNotAvailableException, because the Play
// services client needs the Google Play services app at run time, which this host lacks.
package com.google.android.gms.common;

/**
 * Thrown when a Play services feature can't be had on this device.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
