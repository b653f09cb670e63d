/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException
 * (play-services-auth-base, not served here): a token request that failed because Play services
 * are missing or out of date, with the status code of GooglePlayServicesUtil.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
