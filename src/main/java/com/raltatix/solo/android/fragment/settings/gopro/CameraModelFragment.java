/*
 * Lists every CameraModel as a radio row and stores the row the user checks as the GoPro camera
 * model in AppPreferences. Each time a row is bound, the adapter reads the stored model to decide
 * whether that row is checked. When the base class receives the "pref_camera_model" broadcast,
 * onCameraModelUpdated either refreshes the list, if no model is stored, or asks the host activity
 * to show camera settings. The mode button leads to the camera-mode screen. It is enabled or
 * disabled by the base class's GoPro state dispatch.
 */
package com.raltatix.solo.android.fragment.settings.gopro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.AppAnalytics;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;

import timber.log.Timber;

/**
 * Provides UI options for setting GoPro models.
 */
public class CameraModelFragment extends GoproPrefs {

    /**
     * Built in onViewCreated. onCameraModelUpdated calls notifyDataSetChanged on it so every row
     * re-reads the stored model.
     */
    private CameraModelAdapter modelAdapter;

    /**
     * Assigned in onViewCreated, so the GoPro state callbacks below expect the view to exist
     * already.
     */
    private View modeButton;

    private AppPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_model, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        modeButton = view.findViewById(R.id.mode_button);
        // Starts enabled. A later disconnect report from the base class turns it off.
        modeButton.setEnabled(true);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToGoproPref(CAMERA_MODE);
            }
        });

        Context context = getContext();
        // The fragment's null check and the adapter both read the stored model through
        // preferences.
        preferences = AppPreferences.getInstance(context);
        modelAdapter = new CameraModelAdapter(context, preferences, getApplication().getAppAnalytics());

        ListView modelListView = (ListView) view.findViewById(R.id.camera_model_list);
        modelListView.setAdapter(modelAdapter);
    }

    @Override
    public void onCameraModelUpdated(){
        // A null model means none is chosen yet, so the list stays and redraws. Once a model is
        // stored, this screen hands over to camera settings, so picking a model navigates away.
        if(preferences.getGoproCameraModel() == null){
            modelAdapter.notifyDataSetChanged();
        }
        else{
            switchToGoproPref(CAMERA_SETTINGS);
        }
    }

    @Override
    protected void onGoproStateUpdate(SoloGoproState goproState, SoloGoproStateV2 extendedGoproState) {
        // Called only for link statuses 2 to 4, so the camera-mode screen is reachable only while
        // the GoPro reports one of those.
        modeButton.setEnabled(true);
    }

    @Override
    protected void onGoproDisconnected() {
        Timber.i("Gopro disconnected.");
        modeButton.setEnabled(false);
    }

    /**
     * Gives one row per CameraModel constant, in declaration order, because the backing array is
     * CameraModel.values().
     */
    public static class CameraModelAdapter extends ArrayAdapter<CameraModel> {

        private final LayoutInflater inflater;
        private final AppPreferences appPrefs;
        private final AppAnalytics analytics;

        public CameraModelAdapter(Context context, AppPreferences preferences, AppAnalytics analytics) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the default one.
            super(context, 0, CameraModel.values());
            this.appPrefs = preferences;
            this.analytics = analytics;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CameraModel cameraModel = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_camera_model, parent, false);
            }

            // Read on every bind rather than cached, so a recycled row always reflects the latest
            // stored choice.
            final CameraModel storedModel = appPrefs.getGoproCameraModel();

            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.camera_model_view);
            radioButton.setText(cameraModel.toString());
            // The previous bind's listener is removed before the row is checked or unchecked here,
            // so only the user's check writes a model, the one for the row's current position.
            radioButton.setOnCheckedChangeListener(null);
            // At most the one row equal to the stored model is checked. If storedModel is null, no
            // row is checked.
            radioButton.setChecked(cameraModel == storedModel);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Captures the row's final cameraModel, so the stored value is the model bound
                    // at this position, not the one held by an earlier bind of a reused view.
                    appPrefs.setGoproCameraModel(cameraModel);
                    analytics.track("Camera Selected", cameraModel.getLabel());
                }
            });
            return convertView;
        }
    }
}
