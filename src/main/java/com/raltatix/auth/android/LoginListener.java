/*
 * Contract a login host implements to receive results and report connectivity.
 */
package com.raltatix.auth.android;

public interface LoginListener <T> {
    void onSuccess(T t);
    void onError(String msg);
    boolean isNetworkConnected();
}
