/*
 * Stand-in for Google Play services' UserRecoverableAuthException (play-services-auth-base, not
 * served here): a token request the user can settle by starting the carried Intent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The Intent that lets the user grant access; a copy, so callers may add extras. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
