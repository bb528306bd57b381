/*
 * Shows a frameless dialog for picking one of three panorama modes for the active PanoShotState.
 * When the drone attaches, the marker for the state's current preference is shown. A tap on an
 * option writes the new preference to the state, updates the markers and closes the dialog.
 * Closing through the close button or dialog_area writes nothing.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoOptions;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseDialogFragment;
import com.raltatix.solo.android.service.sololink.shot.PanoShotState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;

public class PanoPrefDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Selection markers for the three modes; updatePanoPreferenceUI leaves at most one of them
     * visible.
     */
    private View cylindricalOptionSelected;
    private View sphericalOptionSelected;
    private View videoOptionSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogThemeFadeAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pano_pref, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View cylindricalOption = view.findViewById(R.id.pano_pref_cylindrical);
        final View sphericalOption = view.findViewById(R.id.pano_pref_spherical);
        final View videoOption = view.findViewById(R.id.pano_pref_video);

        cylindricalOptionSelected = view.findViewById(R.id.pano_cylindrical_selected);
        sphericalOptionSelected = view.findViewById(R.id.pano_spherical_selected);
        videoOptionSelected = view.findViewById(R.id.pano_video_selected);

        cylindricalOption.setOnClickListener(this);
        sphericalOption.setOnClickListener(this);
        videoOption.setOnClickListener(this);

        final View closeBtn = view.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A transparent window background leaves only the layout drawn; tapping dialog_area closes
        // the dialog like the close button.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.findViewById(R.id.dialog_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        final ShotState shotState = getCurrentShotState();
        // With no pano shot state the tap is ignored and the dialog stays open.
        if (!(shotState instanceof PanoShotState))
            return;

        // Cylindrical is 0, spherical 1 and video 2. An unknown view id keeps the initial 0 and so
        // selects cylindrical.
        int panoPreference = 0;
        switch(view.getId()){
            case R.id.pano_pref_cylindrical:
                panoPreference = 0;
                break;
            case R.id.pano_pref_spherical:
                panoPreference = 1;
                break;
            case R.id.pano_pref_video:
                panoPreference = 2;
                break;
            default:
                break;
        }

        ((PanoShotState) shotState).setPanoPreference(panoPreference);
        updatePanoPreferenceUI(panoPreference);
        dismiss();
    }

    /**
     * Hides every marker, then shows the one for the preference; any value other than 0, 1 or 2
     * leaves all of them hidden. Example: 1 leaves only the spherical marker visible.
     */
    private void updatePanoPreferenceUI(@SoloPanoOptions.PanoPreference int panoPreference){
        cylindricalOptionSelected.setVisibility(View.INVISIBLE);
        sphericalOptionSelected.setVisibility(View.INVISIBLE);
        videoOptionSelected.setVisibility(View.INVISIBLE);

        switch(panoPreference){
            case 0:
                cylindricalOptionSelected.setVisibility(View.VISIBLE);
                break;
            case 1:
                sphericalOptionSelected.setVisibility(View.VISIBLE);
                break;
            case 2:
                videoOptionSelected.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        final ShotState shotState = getCurrentShotState();
        // With no pano shot state the markers stay as the layout defines them.
        if (shotState instanceof PanoShotState) {
            // Syncs the markers with the preference the state holds when the drone becomes
            // available.
            updatePanoPreferenceUI(((PanoShotState) shotState).getPanoPreference());
        }
    }

}
