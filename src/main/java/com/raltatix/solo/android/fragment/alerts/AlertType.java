package com.raltatix.solo.android.fragment.alerts;

/**
 * Kind of alert shown over the flight screen. No alert kind is named by the app yet.
 */
public enum AlertType {
}
