// Stand-in for the drone-client library's SoloCameraApi, written from the app's calls.
package com.raltatix.android.client.apis.solo;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.services.android.lib.model.AbstractCommandListener;

/** GoPro commands, relayed by the vehicle; each new state comes back as GOPRO_STATE(_V2)_UPDATED. */
public class SoloCameraApi {

    private final StandInVehicle vehicle;

    private SoloCameraApi(Drone drone) {
        this.vehicle = drone.getVehicle();
    }

    public static SoloCameraApi getApi(Drone drone) {
        return new SoloCameraApi(drone);
    }

    public void switchCameraCaptureMode(byte mode, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.CAPTURE_MODE}, mode);
    }

    public void setCameraPhotoResolution(byte resolution, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.PHOTO_RESOLUTION}, resolution);
    }

    public void enableCameraLowLight(boolean enable, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.LOW_LIGHT}, (byte) (enable ? 1 : 0));
    }

    public void enableCameraProtune(boolean enable, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.VIDEO_PROTUNE}, (byte) (enable ? 1 : 0));
    }

    public void setCameraProtuneExposure(byte exposure, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.VIDEO_EXPOSURE}, exposure);
    }

    public void setCameraPhotoBurstRate(byte burstRate, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.PHOTO_BURST_RATE}, burstRate);
    }

    public void updateVideoSettings(byte resolution, byte fps, byte fov, byte videoMode, AbstractCommandListener listener) {
        set(listener, new int[]{SoloGoproStateV2.VIDEO_RESOLUTION, SoloGoproStateV2.FPS, SoloGoproStateV2.FOV,
                SoloGoproStateV2.NTSC_PAL}, resolution, fps, fov, videoMode);
    }

    /**
     * Without a link the listener gets onTimeout and the state is left as it was; with one, the
     * bytes are written and both GoPro update events go out before onSuccess.
     */
    private void set(AbstractCommandListener listener, final int[] indexes, final byte... values) {
        vehicle.command(listener, new Runnable() {
            @Override
            public void run() {
                vehicle.setCameraValues(indexes, values);
            }
        });
    }
}
