/*
 * Stand-in for Fabric (not served), written from the app's calls: Fabric.with(Context, kit)
 * at the app's start. It starts no service.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
