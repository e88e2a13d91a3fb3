// Stand-in for Google Play services' UserRecoverableAuthException, because the Play services auth
// client needs the Google Play services app at run time, which this host lacks. The served
// GoogleAccountCredential wraps it in UserRecoverableAuthIOException and calls getIntent.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Thrown when the user must act (e.g. consent to the scope) before a token is handed out; the
 * intent starts that step.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
