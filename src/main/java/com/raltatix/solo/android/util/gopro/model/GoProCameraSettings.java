/*
 * Value object holding one camera configuration: model, resolution, video mode, frame rate, field
 * of view and two on/off flags. Every field is final and set only by the constructor, so an
 * instance's references never change after creation, and the getters return them as stored.
 */
package com.raltatix.solo.android.util.gopro.model;

import com.raltatix.solo.android.util.gopro.constants.CameraFOV;
import com.raltatix.solo.android.util.gopro.constants.CameraFPS;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;
import com.raltatix.solo.android.util.gopro.constants.CameraResolution;
import com.raltatix.solo.android.util.gopro.constants.CameraVideoMode;

public class GoProCameraSettings {

    private final CameraFOV cameraFov;
    private final CameraFPS cameraFps;
    private final CameraModel cameraName;
    private final boolean isLowLightEnabled;
    private final boolean isProTuneEnabled;
    private final CameraResolution resolution;
    private final CameraVideoMode videoMode;

    /**
     * Parameter order differs from field order: model, resolution, mode, fps, fov, then the
     * low-light flag and the ProTune flag. Swapping the two booleans still compiles, so check call
     * sites when editing. No argument is checked for null.
     */
    public GoProCameraSettings(CameraModel cameraName, CameraResolution resolution, CameraVideoMode videoMode, CameraFPS cameraFps,
                               CameraFOV cameraFov, boolean isLowLightEnabled, boolean isProTuneEnabled) {
        this.cameraFov = cameraFov;
        this.cameraFps = cameraFps;
        this.cameraName = cameraName;
        this.isLowLightEnabled = isLowLightEnabled;
        this.isProTuneEnabled = isProTuneEnabled;
        this.resolution = resolution;
        this.videoMode = videoMode;
    }

    public CameraFOV getCameraFov() {
        return cameraFov;
    }

    public CameraFPS getCameraFps() {
        return cameraFps;
    }

    /**
     * Returns the CameraModel passed as the constructor's first argument.
     */
    public CameraModel getCameraName() {
        return cameraName;
    }

    public boolean isLowLightEnabled() {
        return isLowLightEnabled;
    }

    public boolean isProTuneEnabled() {
        return isProTuneEnabled;
    }

    public CameraResolution getResolution() {
        return resolution;
    }

    public CameraVideoMode getVideoMode() {
        return videoMode;
    }
}
