/* Stand-in for the Facebook SDK's AccessToken, which can't be had here: holds the token string of a stand-in login. */
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
