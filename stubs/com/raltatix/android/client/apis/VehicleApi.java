// Stand-in for the drone-client library's VehicleApi, written from the app's calls.
package com.raltatix.android.client.apis;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.property.Parameter;
import com.raltatix.services.android.lib.drone.property.Parameters;

/** Vehicle commands. */
public class VehicleApi {

    private final StandInVehicle vehicle;

    private VehicleApi(Drone drone) {
        this.vehicle = drone.getVehicle();
    }

    public static VehicleApi getApi(Drone drone) {
        return new VehicleApi(drone);
    }

    /** Writes each parameter; the vehicle reports every new value with PARAMETERS_RECEIVED. */
    public void writeParameters(final Parameters parameters) {
        vehicle.command(null, new Runnable() {
            @Override
            public void run() {
                for (Parameter parameter : parameters.getParameters())
                    vehicle.writeParameter(parameter);
            }
        });
    }
}
