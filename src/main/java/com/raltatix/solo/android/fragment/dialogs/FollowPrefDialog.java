/*
 * Shows a frameless dialog where the user picks how a follow shot behaves: one of three follow
 * preferences, or a look-at mode. When the drone attaches, the markers are set from the current
 * FollowShotState; if the active shot is not a follow shot, the dialog closes instead. A tap on an
 * option pushes the choice to that state and closes the dialog, but only when the choice differs
 * from the current options. On dismissal, the stored preference is handed to the optional
 * listener.
 */
package com.raltatix.solo.android.fragment.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloFollowOptionsV2;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseDialogFragment;
import com.raltatix.solo.android.service.sololink.shot.FollowShotState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;

public class FollowPrefDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Optional; while it is null, dismissal reports nothing.
     */
    private OnDismissListener onDismissListener;

    /**
     * Holds the preference last sent to the shot state and reported on dismissal. It stays -1
     * until a tap changes the options, and becomes -1 again when look-at is chosen, because that
     * branch sends -1.
     */
    @SoloFollowOptionsV2.FollowPreference
    private int followPreference = -1;
    /**
     * Selection markers, one per option, bound in onViewCreated; onClick and setSelectedItem
     * switch them between VISIBLE and INVISIBLE.
     */
    private View orbitSelected;
    private View leashSelected;
    private View freeLookSelected;
    private View pauseViewSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogThemeFadeAnimation);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(onDismissListener != null){
            // Runs for every dismissal, including the close button and dialog_area taps, so the
            // listener receives -1 when no change was sent while this dialog was open.
            onDismissListener.onDismiss(followPreference);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_follow_pref, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View orbitOption = view.findViewById(R.id.orbit_pref);
        final View leashOption = view.findViewById(R.id.leash_pref);
        final View freeLookOption = view.findViewById(R.id.free_look_pref);
        final View pauseOption = view.findViewById(R.id.look_at_pref);

        orbitSelected = view.findViewById(R.id.orbit_selected);
        leashSelected = view.findViewById(R.id.leash_selected);
        freeLookSelected = view.findViewById(R.id.free_look_selected);
        pauseViewSelected = view.findViewById(R.id.pause_selected);

        orbitOption.setOnClickListener(this);
        leashOption.setOnClickListener(this);
        freeLookOption.setOnClickListener(this);
        pauseOption.setOnClickListener(this);

        final View closeBtn = view.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Clearing the window background leaves only the inflated layout drawn; a tap on
        // dialog_area closes the dialog just like the close button.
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

        int setFollowPrefVal = -1;
        boolean setLookAtMe = false;

        // All markers are cleared before the shot-state check, so if the shot is no longer a
        // follow shot the tap leaves every marker hidden and the dialog open.
        orbitSelected.setVisibility(View.INVISIBLE);
        leashSelected.setVisibility(View.INVISIBLE);
        freeLookSelected.setVisibility(View.INVISIBLE);
        pauseViewSelected.setVisibility(View.INVISIBLE);

        final ShotState shotState = getCurrentShotState();
        if(!(shotState instanceof FollowShotState))
            return;

        // Orbit maps to 0, free look to 1 and leash to 2, each with look-at off. Look-at sends -1
        // with the flag on. An unknown id keeps -1 and false.
        switch(view.getId()) {
            case R.id.orbit_pref:
                setFollowPrefVal = 0;
                setLookAtMe = false;
                orbitSelected.setVisibility(View.VISIBLE);
                break;

            case R.id.leash_pref:
                setFollowPrefVal = 2;
                setLookAtMe = false;
                leashSelected.setVisibility(View.VISIBLE);
                break;

            case R.id.free_look_pref:
                setFollowPrefVal = 1;
                setLookAtMe = false;
                freeLookSelected.setVisibility(View.VISIBLE);
                break;

            case R.id.look_at_pref:
                setFollowPrefVal = -1;
                setLookAtMe = true;
                pauseViewSelected.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Options are sent only on a real change. Example: the state holds preference 2 without
        // look-at and the user taps leash; both values match, nothing is sent, and the dialog
        // stays open showing the leash marker. Tapping orbit instead gives 0 != 2, so
        // setOptions(0, false) runs and the dialog closes.
        boolean wasLookAt = ((FollowShotState)shotState).isLookAtEnabled();
        int prevFollowPref = ((FollowShotState)shotState).getFollowPreference();
        if(wasLookAt != setLookAtMe || prevFollowPref != setFollowPrefVal){
            followPreference = setFollowPrefVal;
            ((FollowShotState)shotState).setOptions(setFollowPrefVal, setLookAtMe);
            dismiss();
        }
    }

    /**
     * Shows one marker for the given state without hiding the others first. Look-at takes priority
     * over the preference, and a preference other than 0, 1 or 2 shows no marker.
     */
    private void setSelectedItem(boolean isLookAt, @SoloFollowOptionsV2.FollowPreference int followPref){
        if(isLookAt){
            pauseViewSelected.setVisibility(View.VISIBLE);
            return;
        }

        switch (followPref){
            case 0:
                orbitSelected.setVisibility(View.VISIBLE);
                break;
            case 2:
                leashSelected.setVisibility(View.VISIBLE);
                break;
            case 1:
                freeLookSelected.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        // These options only apply to a FollowShotState, so any other shot closes the dialog
        // before the markers are read.
        final ShotState shotState = getCurrentShotState();
        if(!(shotState instanceof FollowShotState)){
            dismiss();
            return;
        }

        int followPref = ((FollowShotState)shotState).getFollowPreference();
        boolean isLookAt = ((FollowShotState)shotState).isLookAtEnabled();
        setSelectedItem(isLookAt, followPref);
    }

    public void setOnDismissListener(OnDismissListener listener){
        onDismissListener = listener;
    }

    public interface OnDismissListener {
        void onDismiss(@SoloFollowOptionsV2.FollowPreference int followPref);
    }

}
