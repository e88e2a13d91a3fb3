// Stand-in for Google Play services' GoogleAuthUtil, because the Play services auth client needs
// the Google Play services app at run time, which this host lacks. The served
// GoogleAccountCredential calls getToken and clearToken; the stand-in gets the tokens from the
// device's AccountManager, from the authenticator of the "com.google" account type.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Hands out OAuth2 tokens for the device's Google accounts.
 */
public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * Returns a token for scope on the account named accountName. It blocks, so it must not run on
     * the main thread. When the authenticator first needs the user (e.g. to consent), its intent
     * comes back in a UserRecoverableAuthException; other failures throw GoogleAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account account = new Account(accountName, ACCOUNT_TYPE);
        Bundle result;
        try {
            result = AccountManager.get(context).getAuthToken(account, scope, null, false, null, null).getResult();
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Token request cancelled: " + e.getMessage());
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException("Authenticator failed: " + e.getMessage());
        }
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token == null) {
            throw new GoogleAuthException("No token for " + accountName);
        }
        return token;
    }

    /** Drops token from the cache, so the next getToken asks the authenticator again. */
    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
