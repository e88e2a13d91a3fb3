/*
 * Fetches a response for a key from a remote endpoint and keeps the stored copy only while the
 * supplied Validator accepts it. verify() asks ApiClient whether the stored entry is stale for the
 * set attempts and delay. If it is, verify() posts the key, package name and language and stores
 * the answer; if it is not, verify() only rechecks the saved answer. clearStored deletes the saved
 * entry when it fails validation, and it runs on request failure, on a rejected response and on
 * the not-stale path.
 */
package com.torvazo.common;

import android.content.ContextWrapper;

import com.torvazo.common.beans.RequestBuilder;
import com.torvazo.common.beans.RequestKey;
import com.torvazo.common.beans.RequestParam;
import com.torvazo.common.task.BodyType;

public class LicenseVerifier {
    private static final String TAG = LicenseVerifier.class.getName();
    private final ApiClient client;
    private final ContextWrapper context;
    private final Validator validator;
    private int attempts = 1;
    private int delay = 1;
    private final RequestKey licenseFile;
    private final String key;

    public LicenseVerifier(ContextWrapper c, String key, String name, Validator validator) {
        this.context = c;
        this.key = key;
        this.validator = validator;
        client = new ApiClient(c);
        licenseFile = new RequestKey(name);
    }

    public LicenseVerifier setAttempts(int attempts) {
        this.attempts = attempts;
        return this;
    }

    public ApiClient getChecker() {
        return client;
    }

    public void verify() {
        // Staleness depends on attempts (default 1, changeable by setAttempts) and on delay, which
        // stays 1.
        if (client.isStale(licenseFile, attempts, delay)) {
            RequestBuilder req = RequestBuilder.create(StorageUtils.getApiUrl(), BodyType.ENCODED)
                    .addParam(new RequestParam("key", key))
                    .addParam(new RequestParam("pkg", context.getPackageName()))
                    .addParam(new RequestParam("lang", StorageUtils.getLanguage(context.getResources(), "en")))
                    .addToken();

            client.requestAndStore(req, licenseFile, new ApiClient.ResponseCallback() {
                @Override
                public void onRemoved() {

                }

                @Override
                public void onFailure() {
                    clearStored();
                }

                @Override
                public boolean acceptsResponse(String response) {
                    // Returning false rejects the new response; before that, any saved copy that
                    // also fails validation is dropped.
                    if (validate(response)) {
                        return true;
                    } else {
                        clearStored();
                        return false;
                    }
                }
            });
        } else {
            clearStored();
        }
    }

    private void clearStored() {
        // Clears only an invalid saved response, so a valid earlier answer survives a failed
        // request.
        if (!validate(client.getSavedResponse(licenseFile))) {
            client.clearSaved(licenseFile);
        }
    }

    private boolean validate(String key) {
        return validator.validate(key);
    }

    public interface Validator {
        boolean validate(String key);
    }
}
