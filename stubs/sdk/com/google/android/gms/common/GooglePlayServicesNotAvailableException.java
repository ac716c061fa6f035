/* Stand-in for Google Play services' GooglePlayServicesNotAvailableException, which can't be had here: a checked exception;
 * the stand-ins never throw it. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException() {
        super();
    }
}
