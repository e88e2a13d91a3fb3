// Stand-in for Google Play services' ConnectionResult, because the Play services client needs the
// Google Play services app at run time, which this host lacks.
package com.google.android.gms.common;

/**
 * Status codes of a Play services check.
 */
public final class ConnectionResult {

    /** The services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
