// Stand-in for the Facebook SDK's login screen (a sign-in service): the shared stand-in account form;
// any login that isn't blank is taken.
package com.facebook;

import standin.AccountScreen;

public class FacebookActivity extends AccountScreen {
    @Override
    protected String service() {
        return "facebook";
    }

    @Override
    protected boolean accepts(String login) {
        return !login.isEmpty();
    }
}
