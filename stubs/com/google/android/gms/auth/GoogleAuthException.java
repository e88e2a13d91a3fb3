// Stand-in for Google Play services' GoogleAuthException, because the Play services auth client
// needs the Google Play services app at run time, which this host lacks. The served
// GoogleAccountCredential catches it around GoogleAuthUtil's calls.
package com.google.android.gms.auth;

/**
 * Thrown when no token can be had for an account.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
