// Stand-in for the drone-client library's AttributeEventExtra, written from the app's calls.
package com.raltatix.services.android.lib.drone.attribute;

/** Extras of the attribute events. */
public class AttributeEventExtra {

    private static final String PREFIX = "com.raltatix.services.android.lib.attribute.event.extra.";

    public static final String PARAMETER_NAME = PREFIX + "PARAMETER_NAME";
    public static final String PARAMETER_VALUE = PREFIX + "PARAMETER_VALUE";
}
