// Stand-in for the drone-client library's Parameters, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

import java.util.ArrayList;
import java.util.List;

/** A set of vehicle parameters. */
public class Parameters {

    private final List<Parameter> parameters;

    public Parameters(List<Parameter> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public Parameter getParameter(String name) {
        for (Parameter parameter : parameters) {
            if (parameter.getName().equals(name))
                return parameter;
        }
        return null;
    }
}
