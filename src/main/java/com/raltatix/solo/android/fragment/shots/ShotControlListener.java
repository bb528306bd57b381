/*
 * Callbacks for a shot's start, end and finished setup, each given the shot type.
 */
package com.raltatix.solo.android.fragment.shots;

public interface ShotControlListener {

    void onShotStarted(int shotType);

    void onShotEnded(int shotType);

    void onShotSetupCompleted(int shotType);
}
