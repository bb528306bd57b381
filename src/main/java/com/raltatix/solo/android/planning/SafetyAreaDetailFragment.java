/*
 * Shows one safety area's classification, name, instructions and contact in a detail panel, and
 * lets the user act on the contact. An area can arrive through updateSafetyArea before or after
 * the view exists. The view fields stay null until onViewCreated, so updateScreen null-checks each
 * one, and onViewCreated calls it again to apply an area that was set earlier. Tapping the contact
 * line tries to place a call and otherwise copies the contact to the clipboard with a toast.
 */
package com.raltatix.solo.android.planning;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;

/**
 * Fragment used to display airspace and safety area detailed information.
 */
public class SafetyAreaDetailFragment extends BaseFragment {

    private TextView areaType;
    private TextView areaName;
    private TextView areaInstructions;
    private TextView areaContact;

    /**
     * Null means no area is selected; the click listener and updateScreen both read this field at
     * the moment they run.
     */
    private SafetyArea area;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_safety_area_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        areaType = (TextView) view.findViewById(R.id.detail_area_type);
        areaName = (TextView) view.findViewById(R.id.detail_area_name);
        areaInstructions = (TextView) view.findViewById(R.id.detail_area_instructions);
        areaContact = (TextView) view.findViewById(R.id.detail_contact_info);
        areaContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the field at click time makes a later updateSafetyArea change what is
                // dialed; a null area or empty contact makes the tap do nothing.
                final String contact = area == null ? null : area.getContact();
                if (!TextUtils.isEmpty(contact)) {
                    Context context = getContext();
                    // When no call can be placed, the contact is copied instead so the user still
                    // gets it.
                    if(!Utils.callIfPossible(context, contact)){
                        Utils.copyToClipboard(context, "Safety Area contact", contact);
                        Toast.makeText(context, "Copied contact info to clipboard", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Fills the views with any area that was set before they were found.
        updateScreen();
    }

    /**
     * Loads the safety area into the area detail panel.
     *
     * @param area Area to load.
     */
    void updateSafetyArea(SafetyArea area) {
        this.area = area;
        updateScreen();
    }

    /**
     * Updates the screen with the selected airspace or safety area information.
     */
    private void updateScreen() {
        // An area without a classification is shown blank, like no area, because the type, color
        // and instructions all come from the classification.
        if (this.area == null || this.area.getClassification() == null) {
            if (areaType != null) {
                areaType.setText("");
                areaType.setBackgroundColor(getResources().getColor(R.color.info_level));
            }

            if (areaName != null)
                areaName.setText("");

            if (areaInstructions != null)
                areaInstructions.setText("");

            if (areaContact != null) {
                areaContact.setText("");
                areaContact.setVisibility(View.GONE);
            }
        } else {
            SafetyZoneClassification classification = this.area.getClassification();
            if (areaType != null) {
                areaType.setText(classification.getName());
                // The classification level is mapped to a color resource, which is then resolved
                // through the resources.
                areaType.setBackgroundColor(getResources().getColor(SafetyZoneClassification.getColorPerLevel(classification.getLevel())));
            }

            if (areaName != null)
                areaName.setText(this.area.getName());

            if (areaInstructions != null)
                areaInstructions.setText(classification.getInstructions());

            if (areaContact != null) {
                final String areaAuth = this.area.getContact();
                if (!TextUtils.isEmpty(areaAuth)) {
                    areaContact.setText(getString(R.string.detail_area_contact_info, this.area.getContact()));
                    areaContact.setVisibility(View.VISIBLE);
                } else {
                    // Only hides the line; any earlier contact text stays set but is not shown.
                    areaContact.setVisibility(View.GONE);
                }
            }
        }
    }
}
