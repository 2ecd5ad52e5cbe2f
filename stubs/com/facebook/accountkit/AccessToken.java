// Stand-in for Facebook Account Kit AccessToken (phone sign-in): names the signed-in account.
package com.facebook.accountkit;

public final class AccessToken {
    private final String accountId;

    public AccessToken(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
