package de.miralor.gamr.utils.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;

/**
 * The device's Google accounts and the one the user chose. The choice is the Google account name
 * of the AndroidUser, which the next backend task stores.
 */
public class AccountUtils {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private AccountUtils() {
    }

    public static Account[] getGoogleAccounts(Context c) {
        return AccountManager.get(c).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    }

    public static boolean hasGoogleAccount(Context c) {
        return getGoogleAccounts(c).length > 0;
    }

    public static boolean hasChosenGoogleAccount(Context c) {
        return getChosenGoogleAccount(c) != null;
    }

    /**
     * The chosen account while it is still on the device, else null.
     */
    public static Account getChosenGoogleAccount(Context c) {
        String name = AndroidBackend.getInstance(c).getAndroidUser().getGoogleAccountName();
        for (Account account : getGoogleAccounts(c)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public static void chooseGoogleAccount(Context c, Account account) {
        AndroidUser user = AndroidBackend.getInstance(c).getAndroidUser();
        user.setGoogleAccountName(account.name);
        user.setSqlUpdateNeeded(true);
    }

    /**
     * Takes the account from the result of the picker that getAccountPicker starts.
     */
    public static void chooseGoogleAccount(Context c, Intent pickerResult) {
        chooseGoogleAccount(c, new Account(pickerResult.getStringExtra(AccountManager.KEY_ACCOUNT_NAME),
                pickerResult.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)));
    }

    public static Intent getAccountPicker(String description) {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GOOGLE_ACCOUNT_TYPE},
                false, description, null, null, null);
    }
}
