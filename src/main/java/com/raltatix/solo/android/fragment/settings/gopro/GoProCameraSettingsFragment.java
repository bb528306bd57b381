/*
 * Builds the GoPro settings screen: local switches and a model picker saved in app preferences,
 * plus camera photo and video settings sent to the camera through the Solo camera API. Video
 * options form a chain (resolution, video mode, frame rate, field of view), where each step
 * refills the next spinner from the GoPro cache's nested maps for the stored camera model, picks
 * its first entry, and the last step sends all four values together. Every command sent to the
 * camera starts a delayed failure check, and the next extended state that arrives cancels it.
 * Incoming extended state is copied back into the widgets under an updating flag, so spinner
 * callbacks caused by that copy are not sent back to the camera as user changes.
 */
package com.raltatix.solo.android.fragment.settings.gopro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloCameraApi;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.gopro.GoproCache;
import com.raltatix.solo.android.util.gopro.constants.CameraFOV;
import com.raltatix.solo.android.util.gopro.constants.CameraFPS;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;
import com.raltatix.solo.android.util.gopro.constants.CameraPhotoBurstRate;
import com.raltatix.solo.android.util.gopro.constants.CameraPhotoResolution;
import com.raltatix.solo.android.util.gopro.constants.CameraResolution;
import com.raltatix.solo.android.util.gopro.constants.CameraVideoEVCompensation;
import com.raltatix.solo.android.util.gopro.constants.CameraVideoMode;
import com.raltatix.solo.android.util.gopro.model.GoProCameraSettings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class GoProCameraSettingsFragment extends GoproPrefs {

    /**
     * How long to wait, in milliseconds, for an extended state update after a command before
     * treating the change as failed.
     */
    private static final long SETTING_UPDATE_CONFIRMATION_DELAY = 2000l; //ms

    private AppPreferences appPrefs;
    private GoproCache goproCache;
    /**
     * Latest extended state from the camera, or null when only the basic state is available;
     * listeners compare against it so they send nothing when a widget already matches the camera.
     */
    private SoloGoproStateV2 extendedGoproState;
    /**
     * Null until a drone is attached and again after it detaches; every send path checks it first,
     * so changes made with no drone only move the widgets.
     */
    private SoloCameraApi cameraApi;

    private View modeButton;

    private Spinner photoResolutionSpinner;
    private TitledAdapter<CameraPhotoResolution> photoResolutionAdapter;

    private SwitchCompat recordToggle;
    private Spinner burstRateSpinner;
    private TitledAdapter<CameraPhotoBurstRate> burstRateAdapter;

    private SwitchCompat protuneToggle;
    private SwitchCompat lowLightToggle;
    private Spinner fovSpinner;
    private TitledAdapter<CameraFOV> fovAdapter;
    private Spinner fpsSpinner;
    private TitledAdapter<CameraFPS> fpsAdapter;
    private Spinner videoModeSpinner;
    private TitledAdapter<CameraVideoMode> videoModeAdapter;
    private TextView videoEVCompensationLabel;
    private Spinner videoEVCompensationSpinner;
    private TitledAdapter<CameraVideoEVCompensation> videoEVCompensationAdapter;

    private Spinner videoResolutionSpinner;
    private TitledAdapter<CameraResolution> videoResolutionAdapter;

    //Disabled views
    private TextView disabledPhotoResolutionLabel;
    private TextView disabledVideoResolutionLabel;
    private TextView disabledVideoFpsLabel;
    private TextView disabledVideoFovLabel;
    private TextView disabledVideoModeLabel;
    private TextView disabledBurstRateLabel;

    /**
     * Non-null only while the invalid-model dialog is shown, which keeps a second copy from
     * opening; it is cleared when the camera model preference changes.
     */
    private OkDialog invalidCameraModelDialog;

    /**
     * Runs if no extended state arrives within the confirmation delay after a command: it logs a
     * warning and calls updateCameraMode().
     */
    private final Runnable onSettingUpdateFailed = new Runnable() {
        @Override
        public void run() {
            Timber.w("Camera settings update failed. Reverting...");
            updateCameraMode();
            // Each command posts this same runnable again without removing earlier posts, so two
            // quick changes queue two copies; removing callbacks here drops the rest, so one
            // failure is handled once.
            handler.removeCallbacks(this);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_gopro_camera_settings, container, false);
    }

    /**
     * Binds every widget and its listener and loads the local preferences, then hides all camera
     * controls until a GoPro state arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        // The cache supplies, for each camera model, the nested map resolution → video mode →
        // frame rate → field of view → allowed settings that the video spinners are built from.
        goproCache = getApplication().getGoproCache();

        modeButton = view.findViewById(R.id.mode_button);
        modeButton.setEnabled(true);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera mode page instead of this one.
                switchToGoproPref(CAMERA_MODE);
            }
        });
        final View settingsButton = view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        /**
         * Disabled views
         */
        disabledPhotoResolutionLabel = (TextView) view.findViewById(R.id.disabled_camera_resolution_label);
        disabledVideoResolutionLabel = (TextView) view.findViewById(R.id.disabled_video_resolution_label);
        disabledVideoFpsLabel = (TextView) view.findViewById(R.id.disabled_video_fps_label);
        disabledVideoFovLabel = (TextView) view.findViewById(R.id.disabled_video_fov_label);
        disabledVideoModeLabel = (TextView) view.findViewById(R.id.disabled_video_mode_label);
        disabledBurstRateLabel = (TextView) view.findViewById(R.id.disabled_camera_burst_rate_label);

        /**
         * Initialize the settings views.
         */
        appPrefs = AppPreferences.getInstance(context);
        // The model is read once here; later refills of the video lists read the preference again,
        // so they follow a newly chosen model.
        final CameraModel cameraModel = appPrefs.getGoproCameraModel();

        final SwitchCompat saveToCameraRoll = (SwitchCompat) view.findViewById(R.id.save_to_camera_roll_toggle);
        saveToCameraRoll.setChecked(appPrefs.areVideosSavedLocally());
        saveToCameraRoll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                appPrefs.saveVideosLocally(newState);
            }
        });

        //Initialize the view for the record during shots option.
        recordToggle = (SwitchCompat) view.findViewById(R.id.record_during_shots_toggle);
        recordToggle.setChecked(appPrefs.isAutoRecordEnabled());
        recordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
                appPrefs.setAutoRecord(newValue);
            }
        });

        //Initialize the gopro model spinner
        final TitledAdapter<CameraModel> cameraModelAdapter = new TitledAdapter<>(context, getString(R.string.label_gopro_model));
        cameraModelAdapter.addAll(CameraModel.values());

        final Spinner cameraModelSpinner = (Spinner) view.findViewById(R.id.camera_model_spinner);
        cameraModelSpinner.setAdapter(cameraModelAdapter);
        cameraModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only writes when the choice differs from the stored model, so the setSelection
                // call below, which selects the stored model, does not trigger a write.
                CameraModel model = (CameraModel) parent.getSelectedItem();
                if (appPrefs.getGoproCameraModel() != model) {
                    appPrefs.setGoproCameraModel(model);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the stored model; the listener above sees no change and stores nothing.
        cameraModelSpinner.setSelection(cameraModelAdapter.getPosition(cameraModel));

        //Initialize the photo resolution spinner
        final CameraPhotoResolution[] photoResolutions = CameraPhotoResolution.values();
        photoResolutionAdapter = new TitledAdapter<>(context, getString(R.string.label_camera_resolution));
        photoResolutionAdapter.addAll(photoResolutions);

        photoResolutionSpinner = (Spinner) view.findViewById(R.id.camera_resolution_spinner);
        photoResolutionSpinner.setAdapter(photoResolutionAdapter);
        photoResolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same array the adapter was filled from, so the spinner
                // and the array must stay in the same order.
                CameraPhotoResolution resolution = photoResolutions[position];
                byte index = (byte) resolution.getIndex();
                // Sends only when the camera reports a different resolution, so restoring the
                // camera's own value in updateGoproSettings sends nothing; this listener does not
                // check the updating flag.
                if (cameraApi != null && extendedGoproState != null && extendedGoproState.getPhotoResolution() != index) {
                    cameraApi.setCameraPhotoResolution(index, null);
                    registerForSettingUpdateConfirmation();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Initialize the low light toggle
        lowLightToggle = (SwitchCompat) view.findViewById(R.id.low_light_toggle);
        lowLightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (cameraApi == null || extendedGoproState == null)
                    return;

                // The camera reports low light as 1 when on; any other value counts as off.
                boolean currentState = extendedGoproState.getLowLight() == 1;
                // Sending only on a real difference stops setChecked in updateGoproSettings from
                // echoing the camera's value back as a command.
                if (currentState != state) {
                    cameraApi.enableCameraLowLight(state, null);
                    registerForSettingUpdateConfirmation();
                }
            }
        });

        //Initialize the protune switch
        protuneToggle = (SwitchCompat) view.findViewById(R.id.protune_toggle);
        protuneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                if (cameraApi == null || extendedGoproState == null)
                    return;

                // Same rule as low light: a protune value of 1 means on, and a command is sent
                // only if the switch differs from the camera.
                boolean currentState = extendedGoproState.getVideoProtune() == 1;
                if (currentState != state) {
                    cameraApi.enableCameraProtune(state, null);
                    registerForSettingUpdateConfirmation();
                }
            }
        });

        //Initialize the field of view spinner
        fovAdapter = new TitledAdapter<>(context, getString(R.string.label_camera_fov));
        fovSpinner = (Spinner) view.findViewById(R.id.video_fov_spinner);
        fovSpinner.setAdapter(fovAdapter);
        fovSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped while camera state is being copied into the widgets, because that copy
                // changes the selection itself and must not send a command.
                if (isUpdatingExtendedState.get())
                    return;

                // A user-picked field of view is the last link in the chain, so it ends by sending
                // the full video settings.
                commitVideoFOV();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Initialize the frame rate spinner
        fpsAdapter = new TitledAdapter<>(context, getString(R.string.label_fps));
        fpsSpinner = (Spinner) view.findViewById(R.id.video_fps_spinner);
        fpsSpinner.setAdapter(fpsAdapter);
        fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isUpdatingExtendedState.get())
                    return;

                // Changing the frame rate refills the field-of-view list and, through it, sends
                // the new settings.
                commitVideoFrameRate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Initialize the video EV compensation spinner
        final CameraVideoEVCompensation[] videoEVCompensations = CameraVideoEVCompensation.values();
        videoEVCompensationAdapter = new TitledAdapter<>(context, getString(R.string.label_camera_ev_comp));
        videoEVCompensationAdapter.addAll(videoEVCompensations);

        videoEVCompensationSpinner = (Spinner) view.findViewById(R.id.video_ev_spinner);
        videoEVCompensationSpinner.setAdapter(videoEVCompensationAdapter);
        videoEVCompensationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Like photo resolution, the position indexes the array used to fill the adapter,
                // and a command goes out only when the camera reports a different exposure value.
                CameraVideoEVCompensation evCompensation = videoEVCompensations[position];
                byte index =(byte) evCompensation.getIndex();
                if (cameraApi != null && extendedGoproState != null && extendedGoproState.getVideoExposure() != index) {
                    cameraApi.setCameraProtuneExposure(index, null);
                    registerForSettingUpdateConfirmation();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Initialize the burst rate spinner
        final CameraPhotoBurstRate[] photoBurstRates = CameraPhotoBurstRate.burstRateValuesForCamera(appPrefs.getGoproCameraModel());
        burstRateAdapter = new TitledAdapter<>(context, getString(R.string.label_burst_rate));
        burstRateAdapter.addAll(photoBurstRates);

        burstRateSpinner = (Spinner) view.findViewById(R.id.camera_burst_rate_spinner);
        burstRateSpinner.setAdapter(burstRateAdapter);
        burstRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CameraPhotoBurstRate burstRate = photoBurstRates[position];
                byte index = (byte) burstRate.getIndex();
                // Compares against the camera's value so the restore in updateGoproSettings sends
                // nothing.
                if (cameraApi != null && extendedGoproState != null && extendedGoproState.getPhotoBurstRate() != index) {
                    cameraApi.setCameraPhotoBurstRate(index, null);
                    registerForSettingUpdateConfirmation();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Initialize the video mode spinner
        videoModeAdapter = new TitledAdapter<>(context, getString(R.string.label_video_mode));
        // All video modes are listed whatever the model; whether a mode is valid shows up only
        // when its frame rate map is looked up.
        videoModeAdapter.addAll(CameraVideoMode.values());

        videoModeSpinner = (Spinner) view.findViewById(R.id.video_mode_spinner);
        videoModeSpinner.setAdapter(videoModeAdapter);
        videoModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isUpdatingExtendedState.get())
                    return;

                // Changing the mode refills the frame rate list, then the field-of-view list, and
                // ends by sending the settings.
                commitVideoMode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Initialize the video resolution spinner
        Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> resolutionMap =
                goproCache.getResolutionSettings(cameraModel);

        videoResolutionAdapter = new TitledAdapter<>(context, getString(R.string.label_video_resolution));
        // If the cache has no entry for the model, the resolution spinner starts empty;
        // updateGoproSettings refills it from the cache on every state update.
        if(resolutionMap != null && !resolutionMap.isEmpty()) {
            videoResolutionAdapter.addAll(resolutionMap.keySet());
        }

        videoResolutionSpinner = (Spinner) view.findViewById(R.id.video_resolution_spinner);
        videoResolutionSpinner.setAdapter(videoResolutionAdapter);
        videoResolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isUpdatingExtendedState.get())
                    return;

                // Changing the resolution starts the full chain: mode, then frame rate, then field
                // of view, then the command.
                commitVideoResolution();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Every camera control stays disabled and hidden, with its disabled label shown, until
        // onGoproStateUpdate gets an extended state for a supported model.
        enableGoproControls(false);
    }

    private void commitVideoResolution() {
        commitVideoResolution(true);
    }

    /**
     * Resolution has no spinner of its own to refill; with true it goes on into commitVideoMode,
     * which rebuilds the frame rate list for the selected resolution, and with false it does
     * nothing.
     */
    private void commitVideoResolution(boolean followRabbitHole) {
        if (followRabbitHole) {
            commitVideoMode();
        }
    }

    private void commitVideoMode() {
        CameraVideoMode videoMode = (CameraVideoMode) videoModeSpinner.getSelectedItem();
        commitVideoMode(videoMode, true);
    }

    /**
     * Looks up the frame rate map for the stored model, selected resolution and this mode, then
     * rebuilds the frame rate list from its keys. With followRabbitHole false, only the list is
     * rebuilt and the chain stops there, which lets updateGoproSettings pick the camera's own
     * frame rate next.
     */
    private void commitVideoMode(CameraVideoMode videoMode, boolean followRabbitHole) {
        if (videoMode != null) {
            final CameraModel cameraModel = appPrefs.getGoproCameraModel();
            CameraResolution resolution = (CameraResolution) videoResolutionSpinner.getSelectedItem();
            Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>> fpsMap = goproCache.getFPSSettings(cameraModel, resolution, videoMode);
            // Cleared before the lookup is checked, so a failed lookup leaves an empty frame rate
            // spinner rather than options left over from the previous mode.
            fpsAdapter.clear();

            if(fpsMap != null && !fpsMap.isEmpty()) {
                fpsAdapter.addAll(fpsMap.keySet());
                // Defaults to the first key in the map's own order; updateGoproSettings overrides
                // this with the camera's value when it is present.
                fpsSpinner.setSelection(0);

                if (followRabbitHole) {
                    commitVideoFrameRate();
                }
            }
            else{
                Timber.w("No available frame rate options.. Camera video model could be invalid!");
                // An empty or missing map means the camera model has no settings for this
                // resolution and mode, so the video controls are disabled and the user is warned.
                onInvalidCameraVideoModel();
            }
        }
    }

    private void commitVideoFrameRate() {
        CameraFPS videoFrameRate = (CameraFPS) fpsSpinner.getSelectedItem();
        commitVideoFrameRate(videoFrameRate, true);
    }

    /**
     * Mirrors commitVideoMode one level down: the field-of-view list for the stored model,
     * resolution, mode and this frame rate replaces the old one, and its first key is selected.
     */
    private void commitVideoFrameRate(CameraFPS videoFrameRate, boolean followRabbitHole) {
        if (videoFrameRate != null) {
            final CameraModel cameraModel = appPrefs.getGoproCameraModel();
            CameraResolution resolution = (CameraResolution) videoResolutionSpinner.getSelectedItem();
            CameraVideoMode videoMode = (CameraVideoMode) videoModeSpinner.getSelectedItem();
            Map<CameraFOV, GoProCameraSettings> fovMap = goproCache.getFOVSettings(cameraModel, resolution, videoMode, videoFrameRate);
            // Cleared first for the same reason as the frame rate list: a failed lookup must leave
            // no stale choices.
            fovAdapter.clear();

            if(fovMap != null && !fovMap.isEmpty()) {
                fovAdapter.addAll(fovMap.keySet());
                fovSpinner.setSelection(0);

                if (followRabbitHole) {
                    commitVideoFOV();
                }
            }
            else{
                Timber.w("No available field of view options.. Camera video model could be invalid!");
                onInvalidCameraVideoModel();
            }
        }
    }

    private void commitVideoFOV() {
        CameraFOV cameraFOV = (CameraFOV) fovSpinner.getSelectedItem();
        commitVideoFOV(cameraFOV, true);
    }

    /**
     * The last step of the chain: it looks up the settings for the full combination. The protune
     * and low light switches are enabled only when video controls are on and those settings allow
     * each feature. Only with followRabbitHole true, a known camera state and an attached drone
     * does it send resolution, frame rate, field of view and mode in one command.
     */
    private void commitVideoFOV(CameraFOV cameraFOV, boolean followRabbitHole) {
        if (cameraFOV != null) {
            final CameraModel cameraModel = appPrefs.getGoproCameraModel();
            CameraResolution resolution = (CameraResolution) videoResolutionSpinner.getSelectedItem();
            CameraVideoMode videoMode = (CameraVideoMode) videoModeSpinner.getSelectedItem();
            CameraFPS frameRate = (CameraFPS) fpsSpinner.getSelectedItem();

            GoProCameraSettings cameraSettings = goproCache.getCameraSettings(cameraModel, resolution, videoMode, frameRate, cameraFOV);
            if (cameraSettings != null) {
                // The flag is read here so the two switches stay disabled while video controls are
                // off, even if the settings would allow the features.
                boolean enableVideoControls = this.areVideosControlsEnabled.get();

                protuneToggle.setEnabled(enableVideoControls && cameraSettings.isProTuneEnabled());
                lowLightToggle.setEnabled(enableVideoControls && cameraSettings.isLowLightEnabled());

                if (followRabbitHole && extendedGoproState != null && cameraApi != null) {
                    Timber.i("Updating video settings.");
                    Timber.i("resolution: %s, video mode: %s, frame rate: %s, field of view: %s",
                            resolution, videoMode, frameRate, cameraFOV);

                    // Each value is sent as the constant's index narrowed to a byte, the same form
                    // in which the extended state reports it back.
                    cameraApi.updateVideoSettings((byte) resolution.getIndex(), (byte) frameRate.getIndex(),
                            (byte) cameraFOV.getIndex(), (byte) videoMode.getIndex(), null);
                    // Starts the failure timer; the next extended state cancels it whether or not
                    // the camera took the new values.
                    registerForSettingUpdateConfirmation();
                }
            }
        }
    }

    /**
     * Adds a pending failure check without clearing earlier ones; onSettingUpdateFailed removes
     * any extra copies when it runs.
     */
    private void registerForSettingUpdateConfirmation(){
        Timber.i("Waiting for camera settings update confirmation.");
        handler.postDelayed(onSettingUpdateFailed, SETTING_UPDATE_CONFIRMATION_DELAY);
    }

    private void unregisterForSettingUpdateConfirmation(){
        // Removes every pending copy of the failure check at once.
        handler.removeCallbacks(onSettingUpdateFailed);
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Keeps the existing API object if one is already held; it is replaced only after
        // onDroneDetached clears it.
        if (cameraApi == null) {
            cameraApi = SoloCameraApi.getApi(drone);
        }
    }

    @Override
    protected void onDroneDetached() {
        super.onDroneDetached();
        cameraApi = null;
    }

    /**
     * Any open invalid-model dialog is dismissed, since the warning applied to the previous model;
     * dismissAllowingStateLoss avoids a failure if state has already been saved. A null model
     * sends the user to the camera settings page to pick one.
     */
    @Override
    protected void onCameraModelUpdated() {
        CameraModel cameraModel = appPrefs.getGoproCameraModel();
        Timber.i("Updated camera model %s", cameraModel == null ? "null" : cameraModel.toString());
        if (invalidCameraModelDialog != null) {
            invalidCameraModelDialog.dismissAllowingStateLoss();
            invalidCameraModelDialog = null;
        }

        if (cameraModel == null) {
            switchToGoproPref(CAMERA_SETTINGS);
        }
    }

    /**
     * Records the state for commitVideoFOV, then shows either each video spinner or its disabled
     * label, never both; the protune and low light switches only change enabled state and stay
     * visible.
     */
    private void enableGoproVideoControls(boolean enable) {
        this.areVideosControlsEnabled.set(enable);
        enableView(videoResolutionSpinner, enable, enable);
        enableView(disabledVideoResolutionLabel, !enable, !enable);
        enableView(videoModeSpinner, enable, enable);
        enableView(disabledVideoModeLabel, !enable, !enable);
        enableView(fovSpinner, enable, enable);
        enableView(disabledVideoFovLabel, !enable, !enable);
        enableView(fpsSpinner, enable, enable);
        enableView(disabledVideoFpsLabel, !enable, !enable);
        enableView(protuneToggle, enable);
        enableView(lowLightToggle, enable);
    }

    /**
     * With no extended state the spinner is always hidden, since the capture mode is unknown;
     * otherwise it is shown only when enabled and in one of the two capture modes.
     */
    private void enableGoProPhotoBurstRate(boolean enable){
        boolean enableSpinner = false;
        if(extendedGoproState != null) {
            final int captureMode = extendedGoproState.getCaptureMode();
            //Burst rate only applies to capture modes 2 and 4
            enableSpinner = ((captureMode == 2) || (captureMode == 4)) && enable;
        }

        enableView(burstRateSpinner, enableSpinner, enableSpinner);
        enableView(disabledBurstRateLabel, !enableSpinner, !enableSpinner);
    }

    /**
     * Switches the whole camera group together: video controls, photo resolution and burst rate.
     * The EV compensation spinner is not part of this group.
     */
    private void enableGoproControls(boolean enable) {
        enableGoproVideoControls(enable);
        enableView(photoResolutionSpinner, enable, enable);
        enableView(disabledPhotoResolutionLabel, !enable, !enable);
        enableGoProPhotoBurstRate(enable);
    }

    /**
     * Null views are ignored, so this can run before or without all widgets being bound.
     */
    private void enableView(View view, boolean enable) {
        if (view != null) {
            view.setEnabled(enable);
        }
    }

    /**
     * A hidden view uses GONE, not INVISIBLE, so its disabled label can take its place in the
     * layout.
     */
    private void enableView(View view, boolean enable, boolean isVisible) {
        if (view != null) {
            enableView(view, enable);
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Every state update counts as the camera being reachable, so the mode button is enabled
     * again. An extended state cancels pending failure checks and is copied into the widgets.
     * Without one, the camera controls are disabled and the capture mode comes from the basic
     * state.
     */
    @Override
    protected void onGoproStateUpdate(SoloGoproState goproState, SoloGoproStateV2 extendedGoproState) {
        modeButton.setEnabled(true);
        // Stored before the widgets are updated, because the listeners and
        // enableGoProPhotoBurstRate compare against this field.
        this.extendedGoproState = extendedGoproState;
        int captureMode;
        if (extendedGoproState == null) {
            Timber.i("Extended gopro state is not available.");
            enableGoproControls(false);
            captureMode = goproState.getCaptureMode();
        }
        else {
            Timber.i("Received camera settings update confirmation.");
            // Cancelled before the widgets are refreshed, so a failure check cannot fire in the
            // middle of the refresh.
            unregisterForSettingUpdateConfirmation();
            updateGoproSettings(extendedGoproState);
            captureMode = extendedGoproState.getCaptureMode();
        }

        // Recording during shots can be changed only when the capture mode is 0.
        recordToggle.setEnabled(captureMode == 0);
    }

    /**
     * Disables the video controls and shows the warning dialog once; later calls only disable the
     * controls again while the dialog is still open.
     */
    private void onInvalidCameraVideoModel() {
        enableGoproVideoControls(false);
        final FragmentManager fm = getChildFragmentManager();
        // A missing child fragment manager skips the dialog but still leaves the video controls
        // disabled.
        if (invalidCameraModelDialog == null && fm != null) {
            invalidCameraModelDialog = OkDialog.newInstance(getContext(),
                    getString(R.string.invalid_camera_model_error_title),
                    getString(R.string.invalid_camera_model_error_msg));
            invalidCameraModelDialog.show(fm, "Invalid camera model");
        }
    }

    /**
     * Copies the camera's reported values into every camera widget for the stored model. The video
     * values are applied upstream first: resolution, then mode, then frame rate, then field of
     * view. Each commit call with false only refills the next spinner from the values selected so
     * far, without sending anything. For example, the frame rate list must be built for the
     * reported resolution and mode before the reported frame rate can be found in it.
     */
    private void updateGoproSettings(SoloGoproStateV2 extendedGoproState){
        final CameraModel cameraModel = appPrefs.getGoproCameraModel();
        if (cameraModel == null) {
            Timber.i("No camera model selected. Prompting the user for one.");
            // Nothing can be shown without a model, because every video list depends on it.
            switchToGoproPref(CAMERA_SETTINGS);
        }
        else{
            Timber.i("Selected camera model %s.", cameraModel);
            // The OTHER model has no known settings table, so its camera controls stay disabled.
            if (cameraModel == CameraModel.OTHER) {
                Timber.i("Disabling gopro controls.");
                enableGoproControls(false);
            }
            else {
                Timber.i("Received extended gopro state: %s", extendedGoproState.toString());
                // Set before any setSelection call so the video spinner listeners ignore the
                // selections made below.
                isUpdatingExtendedState.set(true);
                Timber.i("Updating extended gopro state. Enabling gopro controls.");
                // Enabling first makes the spinners visible before they are filled; a lookup
                // failure below disables the video part again.
                enableGoproControls(true);

                CameraPhotoResolution photoResolution = CameraPhotoResolution.fromIndex(extendedGoproState.getPhotoResolution());
                Timber.i("Updated photo resolution: %s", photoResolution);
                // An index the enum does not recognise gives null, and that spinner keeps its
                // current selection.
                if (photoResolution != null) {
                    photoResolutionSpinner.setSelection(photoResolutionAdapter.getPosition(photoResolution));
                }

                CameraPhotoBurstRate photoBurstRate = CameraPhotoBurstRate.fromIndex(extendedGoproState.getPhotoBurstRate());
                Timber.i("Updated photo burst rate: %s", photoBurstRate);
                if (photoBurstRate != null) {
                    burstRateSpinner.setSelection(burstRateAdapter.getPosition(photoBurstRate));
                }

                CameraVideoEVCompensation evCompensation =  CameraVideoEVCompensation.fromIndex(extendedGoproState.getVideoExposure());
                Timber.i("Updated video exposure: %s", evCompensation);
                if(evCompensation != null){
                    videoEVCompensationSpinner.setSelection(videoEVCompensationAdapter.getPosition(evCompensation));
                }

                Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> resolutionsMap =
                        goproCache.getResolutionSettings(cameraModel);
                // Rebuilt on every update because the stored model can change between updates.
                videoResolutionAdapter.clear();
                if (resolutionsMap != null && !resolutionsMap.isEmpty()) {
                    videoResolutionAdapter.addAll(resolutionsMap.keySet());

                    int selectedIndex = -1;

                    CameraResolution videoResolution = CameraResolution.fromIndex(extendedGoproState.getVideoResolution());
                    Timber.i("Updated video resolution: %s", videoResolution);
                    if (videoResolution != null) {
                        // A resolution the enum knows but the model's cache lacks gives position
                        // -1, which stops the refresh and shows the invalid-model warning.
                        selectedIndex = videoResolutionAdapter.getPosition(videoResolution);
                        videoResolutionSpinner.setSelection(selectedIndex);
                        if (selectedIndex == -1) {
                            Timber.w("Unable to find the index for resolution %s.. Camera video model could be invalid!",
                                    videoResolution);
                            onInvalidCameraVideoModel();
                            return;
                        }
                        // With false this makes no change; the mode step below rebuilds the frame
                        // rate list for this resolution.
                        commitVideoResolution(false);
                    }

                    CameraVideoMode videoMode = CameraVideoMode.fromIndex(extendedGoproState.getNtsc_pal());
                    Timber.i("Updated video mode: %s", videoMode);
                    if(videoMode != null){
                        selectedIndex = videoModeAdapter.getPosition(videoMode);
                        videoModeSpinner.setSelection(selectedIndex);
                        if(selectedIndex == -1){
                            Timber.w("Unable to find the index for video mode %s.. Camera video model could be invalid!",
                                    videoMode);
                            onInvalidCameraVideoModel();
                            return;
                        }
                        // Builds the frame rate list for the reported resolution and mode without
                        // sending, so the reported frame rate can be looked up in it.
                        commitVideoMode(videoMode, false);
                    }

                    CameraFPS videoFrameRate = CameraFPS.fromIndex(extendedGoproState.getFps());
                    Timber.i("Updated video frame rate: %s", videoFrameRate);
                    if(videoFrameRate != null) {
                        selectedIndex = fpsAdapter.getPosition(videoFrameRate);
                        fpsSpinner.setSelection(selectedIndex);
                        if (selectedIndex == -1) {
                            Timber.w("Unable to find the index for frame rate %s.. Camera video model could be invalid!",
                                    videoFrameRate);
                            onInvalidCameraVideoModel();
                            return;
                        }
                        // Builds the field-of-view list for the reported resolution, mode and
                        // frame rate without sending.
                        commitVideoFrameRate(videoFrameRate, false);
                    }

                    CameraFOV videoFOV = CameraFOV.fromIndex(extendedGoproState.getFov());
                    Timber.i("Updated video field of view: %s", videoFOV);
                    if (videoFOV != null) {
                        selectedIndex = fovAdapter.getPosition(videoFOV);
                        fovSpinner.setSelection(selectedIndex);
                        if (selectedIndex == -1) {
                            Timber.w("Unable to find the index for field of view %s.. Camera video model could be invalid!",
                                    videoFOV);
                            onInvalidCameraVideoModel();
                            return;
                        }
                        // Sets the protune and low light switches' enabled state from the matching
                        // settings, without sending a command.
                        commitVideoFOV(videoFOV, false);
                    }

                    // setChecked calls the switch listeners, which find the camera already matches
                    // and send nothing.
                    lowLightToggle.setChecked(extendedGoproState.getLowLight() == 1);
                    protuneToggle.setChecked(extendedGoproState.getVideoProtune() == 1);

                    //Post a dummy event to clear the state updating flag.
                    handler.postDelayed(clearUpdatingFlag, 500l);
                }
                else{
                    Timber.w("No available resolution options.. Camera video model could be invalid!");
                    onInvalidCameraVideoModel();
                }
            }
        }
    }

    /**
     * Posts to the looper of the thread that constructs the fragment; it carries both the failure
     * check and the delayed flag reset.
     */
    private final Handler handler = new Handler();
    /**
     * Whether video controls are enabled, read by commitVideoFOV to decide if the protune and low
     * light switches may be enabled.
     */
    private final AtomicBoolean areVideosControlsEnabled = new AtomicBoolean(false);
    /**
     * True from the start of a state refresh until clearUpdatingFlag runs; while true, the
     * resolution, mode, frame rate and field-of-view listeners do nothing.
     */
    private final AtomicBoolean isUpdatingExtendedState = new AtomicBoolean(false);
    /**
     * Posted with a delay instead of run at the end of the refresh, so spinner selection callbacks
     * that arrive after setSelection returns are still ignored.
     */
    private final Runnable clearUpdatingFlag = new Runnable() {
        @Override
        public void run() {
            isUpdatingExtendedState.set(false);
            handler.removeCallbacks(this);
        }
    };

    /**
     * Disables the mode button and all camera controls; the next state update enables the mode
     * button again.
     */
    @Override
    protected void onGoproDisconnected() {
        Timber.i("Gopro disconnected.");
        modeButton.setEnabled(false);
        enableGoproControls(false);
    }
}
