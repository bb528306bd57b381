// Stand-in for the drone-client library's AttributeEventExtra, written from the app's calls.
package com.raltatix.services.android.lib.drone.attribute;

/** Extras of the attribute events. */
public class AttributeEventExtra {

    private static final String PREFIX = "com.raltatix.services.android.lib.attribute.event.extra.";

    public static final String PARAMETER_NAME = PREFIX + "PARAMETER_NAME";
    public static final String PARAMETER_VALUE = PREFIX + "PARAMETER_VALUE";
    public static final String AUTOPILOT_VERSION = PREFIX + "AUTOPILOT_VERSION";
    public static final String AUTOPILOT_SERIAL = PREFIX + "AUTOPILOT_SERIAL";
    public static final String GIMBAL_VERSION = PREFIX + "GIMBAL_VERSION";
    public static final String VEHICLE_VERSION = PREFIX + "VEHICLE_VERSION";
    public static final String VEHICLE_MAC_ADDRESS = PREFIX + "VEHICLE_MAC_ADDRESS";
    public static final String CONTROLLER_VERSION = PREFIX + "CONTROLLER_VERSION";
    public static final String CONTROLLER_MAC_ADDRESS = PREFIX + "CONTROLLER_MAC_ADDRESS";
}
