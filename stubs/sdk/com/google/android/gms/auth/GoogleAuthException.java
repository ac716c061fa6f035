/* Stand-in for Google Play services' GoogleAuthException, which can't be had here: a checked exception, not an IOException. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException() {
        super();
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
