// Stand-in for Facebook Login's LoginManager (a sign-in service): no Facebook session is ever opened
// here, so logging out has nothing to end.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
