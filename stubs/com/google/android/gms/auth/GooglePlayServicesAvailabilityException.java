// Stand-in for Google Play services' GooglePlayServicesAvailabilityException, because the Play
// services auth client needs the Google Play services app at run time, which this host lacks. The
// served GoogleAccountCredential catches it and calls getConnectionStatusCode; as the stand-in
// reports the services available, GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Thrown when the Play services are missing or outdated while a token is asked for.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
