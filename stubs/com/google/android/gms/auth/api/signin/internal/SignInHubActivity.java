// Stand-in for Google Sign-In's sign-in screen (a sign-in service): the shared stand-in account form;
// the login must be an e-mail.
package com.google.android.gms.auth.api.signin.internal;

import standin.AccountScreen;

public class SignInHubActivity extends AccountScreen {
    @Override
    protected String service() {
        return "google";
    }

    @Override
    protected boolean accepts(String login) {
        return login.contains("@");
    }
}
