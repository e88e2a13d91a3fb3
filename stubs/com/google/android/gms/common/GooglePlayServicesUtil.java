// Stand-in for Google Play services' GooglePlayServicesUtil, because the Play services client needs
// the Google Play services app at run time, which this host lacks.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

/**
 * The older static entry to the Play services checks; it answers as GoogleApiAvailability.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }
}
