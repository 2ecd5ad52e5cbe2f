// Stand-in for Facebook Account Kit AccountKitError (phone sign-in): what went wrong.
package com.facebook.accountkit;

/**
 * Only INTERNAL_ERROR here; Account Kit has several more types.
 */
public final class AccountKitError {
    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }

    public enum Type {
        INTERNAL_ERROR("An internal error occurred");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
