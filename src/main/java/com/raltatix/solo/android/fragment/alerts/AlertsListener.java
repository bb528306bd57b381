package com.raltatix.solo.android.fragment.alerts;

/**
 * Told when an alert is shown over, or taken off, the flight screen.
 */
public interface AlertsListener {

    void onAlertShown(AlertType type);

    void onAlertHidden(AlertType type);
}
