// Stand-in for the drone-client library's Parameter, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

/** One vehicle parameter: name, value and MAVLink parameter type. */
public class Parameter {

    private final String name;
    private final double value;
    private final int type; // MAVLink parameter type, as the vehicle stores it

    public Parameter(String name, double value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }
}
