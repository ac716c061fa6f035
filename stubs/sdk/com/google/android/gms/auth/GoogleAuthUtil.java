/* Stand-in for Google Play services' GoogleAuthUtil, which can't be had here: the token of an account is "google-" + its name;
 * clearing a token does nothing. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException,
            UserRecoverableAuthException, GoogleAuthException {
        return "google-" + account.name;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
