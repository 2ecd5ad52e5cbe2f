// Stand-in for the Facebook SDK's FacebookCallback (a sign-in service): told how a login ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();
}
