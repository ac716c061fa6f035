/* Stand-in for the Facebook SDK's LoginManager, which can't be had here: a login always succeeds. The registered callback's
 * onSuccess is posted to the main thread with a token kept for the life of the process ("fb-" + a random UUID) and
 * with exactly the permissions asked for. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static final String TOKEN = "fb-" + UUID.randomUUID().toString();

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        final LoginResult result = new LoginResult(new AccessToken(TOKEN),
                permissions == null ? new HashSet<String>() : new HashSet<>(permissions));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(result);
            }
        });
    }
}
