package com.raltatix.solo.android.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.raltatix.android.client.StandInVehicle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs no service on bindService: this creates the DroneService and has every
 * bindService hand out its binder, as Android does. Call it before starting a screen.
 */
public final class DroneServiceBinding {

    private DroneServiceBinding() {
    }

    /** Returns the stand-in vehicle behind the service's Drone (not yet connected). */
    public static StandInVehicle bind() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(app, DroneService.class);
        final DroneService service = Robolectric.buildService(DroneService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DroneService.class),
                service.onBind(intent));
        return StandInVehicle.get();
    }
}
