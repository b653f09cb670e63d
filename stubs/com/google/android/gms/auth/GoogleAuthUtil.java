/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base, not served here),
 * with the two calls google-api-client-android's GoogleAccountCredential makes. Sign-in is not
 * rebuilt: tokens come from the platform AccountManager for the Google account, which asks the
 * account's authenticator; where that needs the user's consent, its Intent is handed on as a
 * UserRecoverableAuthException, as the real class does.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /** A token for scope (such as "oauth2:https://...") on the named Google account. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        Bundle result;
        try {
            result = AccountManager.get(context).getAuthToken(
                    new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, null, false, null, null)
                    .getResult();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GoogleAuthException(String.valueOf(e.getMessage()));
        }
        Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
        if (consent != null) {
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token == null) {
            throw new GoogleAuthException("ServiceUnavailable");
        }
        return token;
    }

    /** Drops a token the server refused, so that the next getToken asks for a new one. */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
