// Stand-in for the drone-client library's FollowState, written from the app's calls.
package com.raltatix.services.android.lib.gcs.follow;

/** State of the vehicle's follow-me: 3 means the user's GPS is inaccurate, 4 that it is good again. */
public class FollowState {

    private final int state;

    public FollowState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
