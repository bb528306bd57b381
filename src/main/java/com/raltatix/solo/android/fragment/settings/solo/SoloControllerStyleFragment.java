/*
 * Shows the Solo controller style as a pair of radio buttons for mode 1 and mode 2, and sends a
 * change to the drone through SoloConfigApi after the user confirms it in a yes/no dialog. The
 * field controllerMode is shared by the check-mark refresh, the group listener, the send and the
 * rollback, and the listener compares against it to tell user choices from programmatic check()
 * calls. A receiver, registered between onStart and onStop, re-reads the mode when the drone
 * reports an update. It also redraws visibility when the arming state changes, because only the
 * current mode is offered while armed.
 */
package com.raltatix.solo.android.fragment.settings.solo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloConfigApi;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.services.android.lib.drone.property.State;
import com.raltatix.services.android.lib.model.AbstractCommandListener;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.YesNoDialog;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;

import timber.log.Timber;

public class SoloControllerStyleFragment extends SettingsDetailFragment {

    /**
     * Static, so every instance shares one filter, filled once by the static block below.
     */
    private static final IntentFilter filter = new IntentFilter();

    private RadioGroup controllerStyleScreen;
    private RadioButton modeOne;
    private RadioButton modeTwo;
    private TextView styleChangeWarning;

    /**
     * Runs only while a drone is attached. Each case string must match an action added to the
     * filter, or that case never fires.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Drone drone = getDrone();
            if (drone == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "com.raltatix.services.android.lib.attribute.event.STATE_ARMING":
                    resetViews(drone);
                    break;

                case "com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_CONTROLLER_MODE_UPDATED":
                    updateCheckMarks();
                    break;
            }
        }
    };

    /**
     * Last controller mode read from or sent to the drone, put back when a send fails. It is 0
     * until the first read, and is otherwise 1 or 2 when a radio button matches it.
     */
    private int controllerMode;

    static {
        filter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_ARMING");
        filter.addAction("com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_CONTROLLER_MODE_UPDATED");
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_solo_settings_controller_style;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_controller_style, container, false);
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Reading the mode first matters: resetViews decides which button stays visible from
        // controllerMode, so reversing these calls would hide buttons using a stale or zero mode.
        updateCheckMarks();
        resetViews(drone);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistering in onStop, so broadcasts reach the receiver
        // only while the fragment is started.
        getBroadcastManager().registerReceiver(eventReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(eventReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        controllerStyleScreen = (RadioGroup) view.findViewById(R.id.solo_controller_style_selection_screen);

        modeOne = (RadioButton) view.findViewById(R.id.mode_1_controller_style);
        modeTwo = (RadioButton) view.findViewById(R.id.mode_2_controller_style);

        styleChangeWarning = (TextView) view.findViewById(R.id.controller_style_change_warning);

        // Ask for confirmation before switching to a mode that isn't selected yet.
        modeOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch listener returns true on the first press of an unchecked button, which
                // claims the press. The dialog's answer, not the touch, then decides whether the
                // button gets checked. Touches on the already checked button fall through to
                // normal handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !modeOne.isChecked()) {
                    YesNoDialog yesNoDialog = YesNoDialog.newInstance(context, getString(R.string.label_warning),
                            getString(R.string.label_warning_controller_mode), new YesNoDialog.Listener() {
                                @Override
                                public void onYes() {
                                    // Toggling an unchecked radio button checks it, which fires
                                    // the group listener below and so sends mode 1 to the drone.
                                    // Choosing No or dismissing the dialog leaves everything
                                    // unchanged.
                                    modeOne.toggle();
                                }

                                @Override
                                public void onNo() {

                                }

                                @Override
                                public void onDismiss() {

                                }
                            });
                    yesNoDialog.show(getChildFragmentManager(), "Warning dialog");
                    return true;
                }
                return false;
            }
        });

        modeTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same confirmation flow as mode one, with toggle() leading to
                // switchControllerMode(2).
                if (event.getAction() == MotionEvent.ACTION_DOWN && !modeTwo.isChecked()) {
                    YesNoDialog yesNoDialog = YesNoDialog.newInstance(context, getString(R.string.label_warning),
                            getString(R.string.label_warning_controller_mode), new YesNoDialog.Listener() {
                                @Override
                                public void onYes() {
                                    modeTwo.toggle();
                                }

                                @Override
                                public void onNo() {

                                }

                                @Override
                                public void onDismiss() {

                                }
                            });
                    yesNoDialog.show(getChildFragmentManager(), "Warning dialog");
                    return true;
                }
                return false;
            }
        });

        controllerStyleScreen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mode_1_controller_style:
                        // Comparing with the field keeps updateCheckMarks from echoing a command
                        // back. It sets controllerMode before calling check(), so the listener
                        // sees no change. check() also reports the button it unchecks, which
                        // isChecked() leaves out.
                        if (controllerMode != 1 && modeOne.isChecked()) {
                            switchControllerMode(1);
                        }
                        break;

                    case R.id.mode_2_controller_style:
                        // Mirrors the mode 1 case: only a real user change to 2 sends a command.
                        if (controllerMode != 2 && modeTwo.isChecked()) {
                            switchControllerMode(2);
                        }
                        break;
                }
            }
        });
    }

    /**
     * With no SoloState, both the field and the buttons stay as they were. For example, a state
     * reporting 2 sets controllerMode to 2 before check(), so the listener finds no difference and
     * sends nothing. Any value other than 1 or 2 is stored, but no button's check state changes.
     */
    private void updateCheckMarks() {
        SoloState droneState = getSoloState();
        if (droneState != null) {
            controllerMode = droneState.getControllerMode();
            Timber.d("Controller Mode: " + controllerMode);
            switch (controllerMode) {
                case 1:
                    controllerStyleScreen.check(R.id.mode_1_controller_style);
                    break;

                case 2:
                    controllerStyleScreen.check(R.id.mode_2_controller_style);
                    break;
            }
        }
    }

    private void resetViews(Drone drone) {
        // Any mode other than 1, including 0 before the first read, falls to the else branch while
        // armed. In that case mode two is the button left showing.
        State state = drone.getAttribute("com.raltatix.services.android.lib.attribute.STATE");
        // While armed, only the current mode stays visible and a warning is shown. INVISIBLE keeps
        // the hidden button's space in the layout. This uses controllerMode as last recorded by
        // updateCheckMarks.
        if (state.isArmed()) {
            if (controllerMode == 1) {
                modeOne.setVisibility(View.VISIBLE);
                modeTwo.setVisibility(View.INVISIBLE);
            } else {
                modeOne.setVisibility(View.INVISIBLE);
                modeTwo.setVisibility(View.VISIBLE);
            }
            styleChangeWarning.setVisibility(View.VISIBLE);
        } else {
            modeOne.setVisibility(View.VISIBLE);
            modeTwo.setVisibility(View.VISIBLE);
            styleChangeWarning.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter shadows the field, which takes the requested mode before it is sent. On error
     * or timeout, the field and the checked button go back to the mode the drone kept.
     */
    private void switchControllerMode(int controllerMode) {
        // The old value is captured before the field is overwritten, because the command callbacks
        // run later and need it to roll back. Setting the field before sending also makes later
        // listener calls for the same mode do nothing.
        final int previousMode = this.controllerMode;
        this.controllerMode = controllerMode;
        Drone drone = getDrone();

        if (drone != null) {
            // Success keeps the requested mode in the field. Error and timeout both roll back to
            // previousMode.
            SoloConfigApi.getApi(drone).updateControllerMode(controllerMode, new AbstractCommandListener() {
                @Override
                public void onSuccess() {
                    Timber.d("Mode switched successfully");
                }

                @Override
                public void onError(int error) {
                    Timber.d("Mode switching failed: %d", error);
                    restoreControllerMode(previousMode);
                }

                @Override
                public void onTimeout() {
                    Timber.d("Mode switching timed out.");
                    restoreControllerMode(previousMode);
                }
            });
        }
    }

    private void restoreControllerMode(int mode) {
        // The field is set before check() so the group listener sees no difference and does not
        // send the old mode back. For example, a failed switch from 1 to 2 sets the field to 1,
        // then checks mode 1. In the listener's mode 1 case controllerMode equals 1, so no command
        // is sent. A mode of 0 passes NO_ID, which clears the selection.
        controllerMode = mode;
        controllerStyleScreen.check(mode == 1 ? R.id.mode_1_controller_style
                : mode == 2 ? R.id.mode_2_controller_style : View.NO_ID);
    }
}
