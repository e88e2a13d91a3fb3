// Stand-in for Google Play services' AccountPicker, because the Play services client needs the
// Google Play services app at run time, which this host lacks. The served GoogleAccountCredential
// calls newChooseAccountIntent; the stand-in hands back the platform's own account chooser
// (AccountManager.newChooseAccountIntent), which lists the device's accounts and returns the chosen
// one in the result's AccountManager.KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE extras.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds the intent of the account chooser.
 */
public final class AccountPicker {

    private AccountPicker() {
    }

    @SuppressWarnings("deprecation")
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
                addAccountOptions);
    }
}
