/*
 * Keeps three radio buttons for video, photo and burst capture in step with the GoPro in both
 * directions. A user check sends switchCameraCaptureMode with a byte value, and GoPro state
 * reports from the base class check the matching button. The radio group's listener exists only
 * between onDroneAttached and onDroneDetached, so commands are sent only while a drone is
 * attached. On a GoPro disconnect, or from the settings button, the host activity is asked to
 * switch to camera settings.
 */
package com.raltatix.solo.android.fragment.settings.gopro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloCameraApi;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.services.android.lib.model.AbstractCommandListener;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;

/**
 * Interface for selecting the camera mode of the GoPro connected to a solo running this application.
 */
public class GoProCameraModeFragment extends GoproPrefs {

    /**
     * The same command callback is handed to every switchCameraCaptureMode call below.
     */
    private final AbstractCommandListener listener = new AbstractCommandListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int i) {

        }

        @Override
        public void onTimeout() {

        }
    };

    private RadioButton videoModeRadioButton;
    private RadioButton cameraModeRadioButton;
    private RadioButton burstModeRadioButton;

    /**
     * Read only in the burst case, to choose the capture-mode byte for the stored camera model.
     */
    private AppPreferences appPrefs;

    /**
     * Its checked-change listener is installed in onDroneAttached and removed in onDroneDetached.
     */
    private RadioGroup radioGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_gopro_camera_mode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        appPrefs = AppPreferences.getInstance(context);

        videoModeRadioButton = (RadioButton) view.findViewById(R.id.video_mode_toggle);
        cameraModeRadioButton = (RadioButton) view.findViewById(R.id.camera_mode_toggle);
        burstModeRadioButton = (RadioButton) view.findViewById(R.id.burst_mode_toggle);

        radioGroup = (RadioGroup) view.findViewById(R.id.gopro_mode_selection);

        final View modeBtn = view.findViewById(R.id.mode_button);
        modeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View settingsBtn = view.findViewById(R.id.settings_button);
        settingsBtn.setEnabled(true);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToGoproPref(CAMERA_SETTINGS);
            }
        });
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        // Installed after super.onDroneAttached, whose updateCameraMode may already have checked a
        // button from the GoPro state. That first sync therefore sends no command.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.video_mode_toggle:
                        // The command is sent only when the button for the reported id is actually
                        // checked. Any other id, such as -1 after a cleared group, matches no case
                        // and sends nothing.
                        if (videoModeRadioButton.isChecked()) {
                            SoloCameraApi.getApi(getDrone()).switchCameraCaptureMode((byte) 0, listener);
                        }
                        break;

                    case R.id.camera_mode_toggle:
                        if (cameraModeRadioButton.isChecked()) {
                            SoloCameraApi.getApi(getDrone()).switchCameraCaptureMode((byte) 1, listener);
                        }
                        break;

                    case R.id.burst_mode_toggle:
                        // If no camera model is stored, checking burst sends no command at all,
                        // because the byte to use depends on the model.
                        if (burstModeRadioButton.isChecked() && appPrefs.getGoproCameraModel() != null) {
                            // The Hero3+ Black uses a different burst capture mode value
                            if (appPrefs.getGoproCameraModel() == CameraModel.GOPRO_HERO3PLUS_BLACK)
                                SoloCameraApi.getApi(getDrone()).switchCameraCaptureMode((byte) 2, listener);
                            else
                                SoloCameraApi.getApi(getDrone()).switchCameraCaptureMode((byte) 4, listener);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onDroneDetached() {
        super.onDroneDetached();
        // Removed so that checks made after detaching, for example by state updates, cannot call
        // SoloCameraApi without a drone.
        radioGroup.setOnCheckedChangeListener(null);
    }

    @Override
    protected void onGoproStateUpdate(SoloGoproState goproState, SoloGoproStateV2 extendedGoproState) {
        final int captureMode;
        // The V2 state is preferred. goproState is non-null on the else path, because the base
        // class reaches this method only after reading a status from one of the two states.
        if(extendedGoproState != null)
            captureMode = extendedGoproState.getCaptureMode();
        else
            captureMode = goproState.getCaptureMode();

        // The mapping mirrors the sending side: 0 checks video, 1 checks photo, and both 2 and 4
        // check burst. Any other value leaves the buttons unchanged.
        switch(captureMode){
            case 0:
                if(!videoModeRadioButton.isChecked()) {
                    videoModeRadioButton.setChecked(true);
                }
                break;

            case 1:
                if(!cameraModeRadioButton.isChecked()) {
                    cameraModeRadioButton.setChecked(true);
                }
                break;

            case 2:
            case 4:
                if(!burstModeRadioButton.isChecked()) {
                    burstModeRadioButton.setChecked(true);
                }
                break;
        }
    }

    @Override
    protected void onGoproDisconnected() {
        // Leaving this screen on disconnect keeps capture-mode controls from showing without a
        // connected GoPro.
        switchToGoproPref(CAMERA_SETTINGS);
    }
}
