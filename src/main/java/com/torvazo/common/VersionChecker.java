package com.torvazo.common;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's server for the latest version through LicenseVerifier, which posts the key and
 * keeps the reply for its period, and tells the listener when that version is newer than the
 * installed one.
 * <p>
 * The reply, once passed through StorageUtils.decode, is one JSON object:
 * {"version-code": 12, "version-name": "1.2", "url": "...", "mandatory": false, "changes": "..."}.
 * "changes" may be absent; the listener then shows its own text.
 */
public class VersionChecker {

    private static final String TAG = VersionChecker.class.getName();

    private final Activity activity;
    private final String key;
    private final Listener listener;

    public interface Listener {
        void addUpdateEntry(String latestVersion, String url);

        void showUpdateDialog(String latestVersion, boolean mandatory, String url, String changes);
    }

    public VersionChecker(Activity activity, String key, Listener listener) {
        this.activity = activity;
        this.key = key;
        this.listener = listener;
    }

    /**
     * The reply, fresh or stored, reaches the listener on the main thread.
     */
    public void check() {
        new LicenseVerifier(activity, key, key, new LicenseVerifier.Validator() {
            @Override
            public boolean validate(String s) {
                boolean result = false;
                if (!StorageUtils.isNullOrEmpty(s)) {
                    try {
                        JSONObject reply = new JSONObject(StorageUtils.decode(s));
                        int latestCode = reply.getInt("version-code");
                        String latestVersion = reply.getString("version-name");
                        String url = reply.getString("url");

                        if (latestCode > StorageUtils.getVersionCode(activity)) {
                            listener.addUpdateEntry(latestVersion, url);
                            listener.showUpdateDialog(latestVersion, reply.getBoolean("mandatory"), url,
                                    reply.optString("changes", null));
                        }
                        result = true;
                    } catch (JSONException e) {
                        Logger.error(TAG, "malformed version response: " + s, e);
                    }
                }
                return result;
            }
        }).verify();
    }
}
