/*
 * Stand-in for the Crashlytics crash-reporting kit (not served), written from the app's calls:
 * the app only creates it and hands it to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
