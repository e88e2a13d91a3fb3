// Stand-in for sdk.SdkLoader, the entry point of a third-party SDK that is not known or served
// anywhere. The stand-in loads no SDK; it only records the start in the log.
package sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Starts the SDK for an app id.
 */
public final class SdkLoader {

    private static final String TAG = "SdkLoader";

    private SdkLoader() {
    }

    public static void start(Activity activity, String appId) {
        Log.i(TAG, "start for " + activity.getPackageName() + " with app id " + appId);
    }
}
