// Stand-in for Facebook Login's LoginManager (a sign-in service): logging in opens the stand-in login
// screen (FacebookActivity) for a result; its answer reaches the registered callback through the
// CallbackManager, and sets the current Profile. Logging out forgets that profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

import standin.AccountScreen;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
                return;
            }
            String userId = data.getStringExtra(AccountScreen.ID);
            Profile.setCurrentProfile(new Profile(userId, data.getStringExtra(AccountScreen.FIRST_NAME), data.getStringExtra(AccountScreen.LAST_NAME)));
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(AccountScreen.TOKEN), userId)));
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
