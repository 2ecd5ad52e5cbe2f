// Stand-in for Facebook Account Kit AccountKitLoginResult (phone sign-in): what the Account Kit screen
// returns under RESULT_KEY: the account (here: the phone number the user confirmed), or cancelled.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the token as its account id alone and the error as its type name, and rebuilds both on
 * read; Account Kit's AccessToken also carries the token string and application id, which have no
 * place here.
 */
public final class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccessToken accessToken;
    private final String authorizationCode;
    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(AccessToken accessToken, String authorizationCode, AccountKitError error, boolean cancelled) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.error = error;
        this.cancelled = cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken != null ? accessToken.getAccountId() : null);
        dest.writeString(authorizationCode);
        dest.writeString(error != null ? error.getErrorType().name() : null);
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            String code = in.readString();
            String errorType = in.readString();
            return new AccountKitLoginResult(accountId != null ? new AccessToken(accountId) : null, code,
                    errorType != null ? new AccountKitError(AccountKitError.Type.valueOf(errorType)) : null, in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
