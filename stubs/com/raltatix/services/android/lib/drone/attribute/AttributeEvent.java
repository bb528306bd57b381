// Stand-in for the drone-client library's AttributeEvent, written from the app's calls.
package com.raltatix.services.android.lib.drone.attribute;

/** Broadcast actions the vehicle sends when an attribute changes. */
public class AttributeEvent {

    private static final String PREFIX = "com.raltatix.services.android.lib.attribute.event.";

    public static final String STATE_CONNECTED = PREFIX + "STATE_CONNECTED";
    public static final String STATE_DISCONNECTED = PREFIX + "STATE_DISCONNECTED";
    public static final String STATE_ARMING = PREFIX + "STATE_ARMING";
    public static final String HEARTBEAT_FIRST = PREFIX + "HEARTBEAT_FIRST";
    public static final String HEARTBEAT_RESTORED = PREFIX + "HEARTBEAT_RESTORED";
    public static final String HEARTBEAT_TIMEOUT = PREFIX + "HEARTBEAT_TIMEOUT";
    public static final String GPS_POSITION = PREFIX + "GPS_POSITION";
    public static final String ALTITUDE_UPDATED = PREFIX + "ALTITUDE_UPDATED";
    public static final String ATTITUDE_UPDATED = PREFIX + "ATTITUDE_UPDATED";
    public static final String HOME_UPDATED = PREFIX + "HOME_UPDATED";
    public static final String PARAMETERS_RECEIVED = PREFIX + "PARAMETERS_RECEIVED";
    public static final String FOLLOW_START = PREFIX + "FOLLOW_START";
    public static final String FOLLOW_STOP = PREFIX + "FOLLOW_STOP";
    public static final String FOLLOW_UPDATE = PREFIX + "FOLLOW_UPDATE";
    /** The versions, serial and MAC addresses of the vehicle and its controller (AttributeEventExtra). */
    public static final String VERSIONS_UPDATED = PREFIX + "VERSIONS_UPDATED";
}
