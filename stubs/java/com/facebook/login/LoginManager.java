// Stand-in for the Facebook SDK's LoginManager; the sign-in screen is not rebuilt. A login starts the
// Facebook screen for a result, and the CallbackManager hands that result to the login callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // Unlike the real manager, which sets the current access token on success, this only
        // builds the result from the returned extras.
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new LoginResult(
                new AccessToken(data.getStringExtra("access_token")), data.getStringArrayListExtra("permissions")));
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.unregisterCallback(REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, "read", permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, "publish", permissions);
    }

    private void logIn(Activity activity, String type, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra("type", type)
                .putStringArrayListExtra("permissions", permissions == null ? null : new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
