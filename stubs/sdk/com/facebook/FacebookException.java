/* Stand-in for the Facebook SDK's FacebookException, which can't be had here: an unchecked exception, as in the SDK. */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
