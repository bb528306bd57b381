/*
 * Shows the panorama shot controls and keeps them in step with the shot state that the service
 * broadcasts. The receiver handles each action in the static filter: start and end broadcasts run
 * startShot and stopShot, status broadcasts refresh the highlighted buttons, and preference
 * broadcasts swap between the photo and video button sets. startShot has to run before any control
 * does anything, because it stores the PanoShotState that every click handler and refresh method
 * checks for null. The views are looked up in onViewCreated, so the refresh methods need the view
 * to exist first.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.PanoPrefDialog;
import com.raltatix.solo.android.service.sololink.shot.PanoShotState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.Utils;

public class PanoShotFragment extends ShotUIFragment {
    /**
     * Created once for all instances and handed out by getFilter; each action added here has a
     * matching case in the receiver's switch.
     */
    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.solo.android.action.PANO_ENDED");
        filter.addAction("com.raltatix.solo.android.action.PANO_STARTED");
        filter.addAction("com.raltatix.solo.android.action.PANO_PHOTO_AUTO_STATUS");
        filter.addAction("com.raltatix.solo.android.action.PANO_VIDEO_STATUS");
        filter.addAction("com.raltatix.solo.android.actionPANO_PREFERENCE_CHANGED");
    }

    //VIEWS
    private View controlBar;
    private ImageView videoControlsLeft;
    private ImageView videoControlsRight;
    private ImageView videoControlsPause;
    private ImageView photoControlsPlay;
    private View panoVideoControlsView;
    private View panoPhotoControlsView;
    private TextView preferenceButton;

    /**
     * Set only in startShot, and only when the current shot is a PanoShotState. It stays null
     * until then, so every handler and refresh below does nothing before a pano shot has started.
     */
    private PanoShotState panoShotState;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.PANO_ENDED":
                    stopShot();
                    break;

                case "com.raltatix.solo.android.action.PANO_STARTED":
                    startShot();
                    break;

                // Refreshes the play button first, then reports progress. Both extras default to
                // 0, so a broadcast without a total shows no toast. With a total, step 0 shows the
                // start message, and step 3 of 8 shows the status string formatted with 3 and 8.
                case "com.raltatix.solo.android.action.PANO_PHOTO_AUTO_STATUS":
                    updateAutoRunUI();

                    final int currentPic = intent.getIntExtra("com.raltatix.solo.android.action.PANO_PHOTO_STATUS_CURRENT_STEP", 0);
                    final int totalPics = intent.getIntExtra("com.raltatix.solo.android.action.PANO_PHOTO_STATUS_TOTAL_STEPS", 0);

                    if (totalPics > 0) {
                        if (currentPic > 0) {
                            Toast.makeText(getContext(), getString(R.string.pano_status, currentPic, totalPics), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.pano_status_start), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Video status changes only which direction button is highlighted; see
                // handleVideoYawToggle.
                case "com.raltatix.solo.android.action.PANO_VIDEO_STATUS":
                    handleVideoYawToggle();
                    break;

                case "com.raltatix.solo.android.actionPANO_PREFERENCE_CHANGED":
                    handlePanoPreferenceChange();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pano, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceButton = (TextView) view.findViewById(R.id.pano_preference_button);
        preferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PanoPrefDialog dialog = new PanoPrefDialog();
                Utils.showDialog(dialog, getChildFragmentManager(), "Pano", true);
            }
        });

        panoVideoControlsView = view.findViewById(R.id.pano_video_control_button_view);
        panoPhotoControlsView = view.findViewById(R.id.pano_photo_control_button_view);

        videoControlsLeft = (ImageView) view.findViewById(R.id.shot_pano_left);
        videoControlsLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The codes sent by these three buttons (4 backward, 3 forward, 2 pause) are the
                // ones handleVideoYawToggle reads back to pick the highlighted button.
                if (panoShotState != null) {
                    // Moving backward
                    panoShotState.setActiveState(4);
                }
            }
        });

        videoControlsRight = (ImageView) view.findViewById(R.id.shot_pano_right);
        videoControlsRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panoShotState != null) {
                    // Moving forward
                    panoShotState.setActiveState(3);
                }
            }
        });

        videoControlsPause = (ImageView) view.findViewById(R.id.shot_pano_pause);
        videoControlsPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panoShotState != null) {
                    // Pause
                    panoShotState.setActiveState(2);
                }
            }
        });

        photoControlsPlay = (ImageView) view.findViewById(R.id.shot_pano_play);
        photoControlsPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In photo mode a single button starts and stops the shot. It flips the running
                // flag and mirrors the new value in the button's activated state right away,
                // without waiting for a status broadcast.
                if (panoShotState != null) {
                    panoShotState.setRunning(!panoShotState.isRunning());
                    updateAutoRunUI();
                }
            }
        });

        controlBar = view.findViewById(R.id.pano_control_bar);
    }

    @Override
    public int getShotType() {
        return 7;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return receiver;
    }

    @Override
    protected IntentFilter getFilter() {
        return filter;
    }

    /**
     * Runs the base start first. It then takes the service's current shot state and applies its
     * stored preference, so the correct button set and mode label appear as soon as the shot
     * begins.
     */
    @Override
    protected void startShot() {
        super.startShot();

        final ShotState currentShotState = getCurrentShotState();
        // Another shot's state (the shot changed while the screen was away) is left alone.
        if (currentShotState instanceof PanoShotState) {
            panoShotState = (PanoShotState) currentShotState;
            handlePanoPreferenceChange();
        }
    }

    @Override
    protected void stopShot() {
        super.stopShot();
    }

    @Override
    protected void resetViews() {
        // Falls back to the photo button set. The mode label and the button highlights stay as
        // they were until handlePanoPreferenceChange runs again.
        panoPhotoControlsView.setVisibility(View.VISIBLE);
        panoVideoControlsView.setVisibility(View.GONE);
    }

    /**
     * Keeps the play button's activated look equal to isRunning; it is called on each auto-status
     * broadcast and after each play tap.
     */
    protected void updateAutoRunUI() {
        if (panoShotState != null) {
            photoControlsPlay.setActivated(panoShotState.isRunning());
        }
    }

    /**
     * Highlights exactly one of the three video buttons. State 3 (moving forward) lights right, 4
     * (moving backward) lights left, and any other state, pause included, lights pause.
     */
    protected void handleVideoYawToggle() {
        if (panoShotState != null) {
            switch (panoShotState.getState()) {
                case 3:
                    videoControlsLeft.setActivated(false);
                    videoControlsRight.setActivated(true);
                    videoControlsPause.setActivated(false);

                    break;

                case 4:
                    videoControlsLeft.setActivated(true);
                    videoControlsRight.setActivated(false);
                    videoControlsPause.setActivated(false);
                    break;

                default:
                    videoControlsLeft.setActivated(false);
                    videoControlsRight.setActivated(false);
                    videoControlsPause.setActivated(true);
                    break;
            }
        }
    }

    /**
     * Picks the button set and label from the stored preference. Values 0 and 1 both show the
     * photo controls with play reset to inactive, and differ only in the cylindrical or spherical
     * label. Value 2 shows the video controls with pause highlighted and the video label. Any
     * other value leaves the views unchanged.
     */
    protected void handlePanoPreferenceChange() {
        if (panoShotState != null) {
            final int preference = panoShotState.getPanoPreference();
            switch (preference) {
                case 0:
                    panoPhotoControlsView.setVisibility(View.VISIBLE);
                    panoVideoControlsView.setVisibility(View.GONE);

                    photoControlsPlay.setActivated(false);

                    this.preferenceButton.setText(R.string.pano_mode_cylindrical);
                    break;

                case 1:
                    panoPhotoControlsView.setVisibility(View.VISIBLE);
                    panoVideoControlsView.setVisibility(View.GONE);

                    photoControlsPlay.setActivated(false);

                    this.preferenceButton.setText(R.string.pano_mode_spherical);
                    break;

                case 2:
                    panoPhotoControlsView.setVisibility(View.GONE);
                    panoVideoControlsView.setVisibility(View.VISIBLE);

                    videoControlsLeft.setActivated(false);
                    videoControlsPause.setActivated(true);
                    videoControlsRight.setActivated(false);

                    this.preferenceButton.setText(R.string.pano_mode_video);
                    break;
            }
        }
    }
}
