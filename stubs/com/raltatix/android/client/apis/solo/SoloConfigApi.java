// Stand-in for the drone-client library's SoloConfigApi, written from the app's calls.
package com.raltatix.android.client.apis.solo;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.android.client.utils.TxPowerComplianceCountries;
import com.raltatix.services.android.lib.model.AbstractCommandListener;

/** Settings of the hand controller and the link (stick mode, unit, Tx-power country, Wi-Fi). */
public class SoloConfigApi {

    private final StandInVehicle vehicle;

    private SoloConfigApi(Drone drone) {
        this.vehicle = drone.getVehicle();
    }

    public static SoloConfigApi getApi(Drone drone) {
        return new SoloConfigApi(drone);
    }

    /** The unit system the controller shows ("metric" or "imperial"). */
    public void updateControllerUnit(final String unit, AbstractCommandListener listener) {
        vehicle.command(listener, new Runnable() {
            @Override
            public void run() {
                vehicle.setControllerUnit(unit);
            }
        });
    }

    /** The controller's stick mode (1 or 2). */
    public void updateControllerMode(final int mode, AbstractCommandListener listener) {
        vehicle.command(listener, new Runnable() {
            @Override
            public void run() {
                vehicle.setControllerMode(mode);
            }
        });
    }

    /** The vehicle's Wi-Fi network name and WPA2 password. */
    public void updateWifiSettings(final String ssid, final String password, AbstractCommandListener listener) {
        vehicle.command(listener, new Runnable() {
            @Override
            public void run() {
                vehicle.setWifiSettings(ssid, password);
            }
        });
    }

    public void updateTxPowerComplianceCountry(final TxPowerComplianceCountries country, AbstractCommandListener listener) {
        vehicle.command(listener, new Runnable() {
            @Override
            public void run() {
                vehicle.setTxPowerCountry(country.name());
            }
        });
    }
}
