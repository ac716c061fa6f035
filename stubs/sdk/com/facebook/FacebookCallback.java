/* Stand-in for the Facebook SDK's FacebookCallback, which can't be had here: the callback interface of a Facebook login. */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
