package com.raltatix.solo.android.util;

import android.content.Context;

import timber.log.Timber;

/**
 * Records the app's usage events under this installation's id. The app has no analytics service,
 * so the events go to the log.
 */
public class AppAnalytics {

    private final String userId;

    public AppAnalytics(Context context, String userId) {
        this.userId = userId;
    }

    public void track(String event, String value) {
        Timber.i("Analytics [%s] %s: %s", userId, event, value);
    }

    public void track(String event, String property, Object value) {
        Timber.i("Analytics [%s] %s: %s=%s", userId, event, property, value);
    }
}
