/*
 * Lets the drawer ask a settings fragment which shot type it shows.
 */
package com.raltatix.solo.android.fragment.shots.settings;

public interface ShotSettingsType {

    public int getShotSettingsType();
}
