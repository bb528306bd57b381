// Stand-in for the drone-client library's SoloGoproStateV2, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

import java.util.Arrays;

/** Extended GoPro state: status, capture mode and the camera settings, each as the camera's index. */
public class SoloGoproStateV2 extends TLVPacket {

    public static final int STATUS = 0, CAPTURE_MODE = 1, VIDEO_RESOLUTION = 2, FPS = 3, FOV = 4,
            NTSC_PAL = 5, PHOTO_RESOLUTION = 6, PHOTO_BURST_RATE = 7, VIDEO_PROTUNE = 8,
            VIDEO_EXPOSURE = 9, LOW_LIGHT = 10, SIZE = 11;

    private final byte[] values;

    /** values holds one byte per index constant above. */
    public SoloGoproStateV2(byte[] values) {
        this.values = Arrays.copyOf(values, SIZE);
    }

    public byte getStatus() {
        return values[STATUS];
    }

    public byte getCaptureMode() {
        return values[CAPTURE_MODE];
    }

    public byte getVideoResolution() {
        return values[VIDEO_RESOLUTION];
    }

    public byte getFps() {
        return values[FPS];
    }

    public byte getFov() {
        return values[FOV];
    }

    public byte getNtsc_pal() {
        return values[NTSC_PAL];
    }

    public byte getPhotoResolution() {
        return values[PHOTO_RESOLUTION];
    }

    public byte getPhotoBurstRate() {
        return values[PHOTO_BURST_RATE];
    }

    public byte getVideoProtune() {
        return values[VIDEO_PROTUNE];
    }

    public byte getVideoExposure() {
        return values[VIDEO_EXPOSURE];
    }

    public byte getLowLight() {
        return values[LOW_LIGHT];
    }

    @Override
    public String toString() {
        return "SoloGoproStateV2" + Arrays.toString(values);
    }
}
