/* Stand-in for Google Play services' GooglePlayServicesRepairableException, which can't be had here: a checked exception;
 * the stand-ins never throw it. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException() {
        super();
    }
}
