// Stand-in for the drone-client library's AbstractCommandListener, written from the app's calls.
package com.raltatix.services.android.lib.model;

/** Result of a command sent to the vehicle. */
public abstract class AbstractCommandListener {

    public abstract void onSuccess();

    public abstract void onError(int executionError);

    public abstract void onTimeout();
}
