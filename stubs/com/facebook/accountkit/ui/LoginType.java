// Stand-in for Facebook Account Kit LoginType (phone sign-in).
package com.facebook.accountkit.ui;

public enum LoginType {
    EMAIL,
    PHONE
}
