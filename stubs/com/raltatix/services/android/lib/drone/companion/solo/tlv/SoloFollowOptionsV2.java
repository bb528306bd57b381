// Stand-in for the drone-client library's SoloFollowOptionsV2, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Options of the follow shot: cruise speed, look-at, and the follow preference. */
public class SoloFollowOptionsV2 extends SoloShotOptions {

    /** How the vehicle follows the user; 0 orbits around the user. */
    public @interface FollowPreference {
    }

    private final boolean lookAt;
    @FollowPreference
    private final int followPreference;

    public SoloFollowOptionsV2(float cruiseSpeed, boolean lookAt, @FollowPreference int followPreference) {
        super(cruiseSpeed);
        this.lookAt = lookAt;
        this.followPreference = followPreference;
    }

    public boolean isLookAt() {
        return lookAt;
    }

    @FollowPreference
    public int getFollowPreference() {
        return followPreference;
    }
}
