// Stand-in for Google Sign-In's GoogleSignIn (a sign-in service): a client for the stand-in sign-in
// screen, and the account that screen answered with.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import standin.AccountScreen;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(AccountScreen.ID), data.getStringExtra(AccountScreen.TOKEN),
                data.getStringExtra(AccountScreen.LOGIN), data.getStringExtra(AccountScreen.FIRST_NAME), data.getStringExtra(AccountScreen.LAST_NAME)));
    }
}
