// Stand-in for the drone-client library's AttributeType, written from the app's calls.
package com.raltatix.services.android.lib.drone.attribute;

/** Keys for Drone.getAttribute. */
public class AttributeType {

    private static final String PREFIX = "com.raltatix.services.android.lib.attribute.";

    public static final String STATE = PREFIX + "STATE";
    public static final String GPS = PREFIX + "GPS";
    public static final String ALTITUDE = PREFIX + "ALTITUDE";
    public static final String ATTITUDE = PREFIX + "ATTITUDE";
    public static final String HOME = PREFIX + "HOME";
    public static final String PARAMETERS = PREFIX + "PARAMETERS";
    public static final String FOLLOW_STATE = PREFIX + "FOLLOW_STATE";
}
