// Stand-in for Google Play services' GooglePlayServicesRepairableException, because the Play
// services client needs the Google Play services app at run time, which this host lacks.
package com.google.android.gms.common;

/**
 * Thrown when the Play services fail in a way the user can repair; the status code names the
 * failure for GooglePlayServicesUtil.getErrorDialog.
 */
public final class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
