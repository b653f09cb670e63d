/*
 * Stand-in for Google Play services' GoogleAuthException (play-services-auth-base, not served
 * here): the failure of a token request, as google-api-client-android's GoogleAccountCredential
 * and GoogleAuthIOException expect it.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
