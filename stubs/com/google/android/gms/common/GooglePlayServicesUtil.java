/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base, not served
 * here), with the three calls the Tasks sync service makes. Sign-in is not rebuilt: the stand-ins
 * of com.google.android.gms.auth take their tokens from the platform AccountManager, so the
 * services count as there when an authenticator for Google accounts is installed.
 */
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_UPDATING = 18;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
            if (authenticator.type.equals("com.google")) {
                return SUCCESS;
            }
        }
        return SERVICE_MISSING;
    }

    /** Whether the user can fix the status himself (install, update or enable the services). */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED || errorCode == SERVICE_UPDATING;
    }

    /** A dialog telling the status; it starts nothing, so requestCode is not used. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: status " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
