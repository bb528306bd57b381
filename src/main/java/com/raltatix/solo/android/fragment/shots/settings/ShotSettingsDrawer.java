/*
 * Runs a slide-in drawer that shows the settings screen for the current shot type. The parent
 * activity must implement Contract, and the close button asks it to hide the drawer through
 * hideSettings. showShotSettings takes a Bundle holding EXTRA_SHOT_TYPE, sets the title, swaps in
 * the matching child settings fragment and slides the drawer up. hideShotSettings slides the
 * drawer down and then sets it GONE. It runs when the type is missing or has no screen, and when a
 * SHOT_TYPE_UPDATE broadcast reports a different type while the fragment is started.
 */
package com.raltatix.solo.android.fragment.shots.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShot;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;

import timber.log.Timber;

public class ShotSettingsDrawer extends BaseFragment {

    /**
     * Callbacks the parent activity must provide; onAttach rejects any activity that does not
     * implement them.
     */
    public interface Contract {

        void showSettings(Bundle extras);

        void hideSettings();

    }

    /**
     * Bundle key for the int shot type; showShotSettings requires it, and the receiver reads the
     * same key from broadcast intents.
     */
    public static final String EXTRA_SHOT_TYPE = "extra_shot_type";

    /**
     * Matches only the shot-type update action the receiver handles; registered in onStart and
     * removed in onStop.
     */
    private static final IntentFilter filter = new IntentFilter("com.raltatix.solo.android.action.SHOT_TYPE_UPDATE");

    /**
     * Type last passed to showShotSettings; it stays 0 until then, so a broadcast before any show
     * is compared against 0.
     */
    private int shotType;

    private Contract contract;

    private TextView shotSettingTitle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so later calls through contract need no type check.
        if (activity instanceof Contract) {
            this.contract = (Contract) activity;
        } else {
            throw new IllegalStateException("Parent activity must implement " + Contract.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once detached.
        this.contract = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shot_settings_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView closeButton = (TextView) view.findViewById(R.id.shot_settings_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Hiding settings");
                contract.hideSettings();
            }
        });

        shotSettingTitle = (TextView) view.findViewById(R.id.shot_setting_title);
        // Starts hidden; only a show slide makes the view visible again, through
        // showSettingsStart.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop, so broadcasts are handled only between start and stop.
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        this.getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Slide currently running, kept so a new show or hide can cancel it before starting its own.
     */
    private ViewPropertyAnimator currentAnim;
    /**
     * Runs at the end of a hide slide; getView is checked because the view may be gone by then.
     */
    private final Runnable hideSettingsFinish = new Runnable() {
        @Override
        public void run() {
            final View view = getView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs as the show slide begins, so the view is visible while it moves up from below.
     */
    private final Runnable showSettingsStart = new Runnable() {
        @Override
        public void run() {
            final View view = getView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Builds a new settings fragment for shotType. When the type has no screen, it starts a hide
     * and returns null. Only types 1 and 5 receive the extras as arguments. Type 5 first adds a
     * seek bar label, so it shares the orbit screen with its own caption. Each fragment here must
     * implement ShotSettingsType, or the cast at the end throws.
     */
    private ShotSettingsType getSettingsContent(Bundle extras) {
        Fragment fragment = null;
        switch (shotType) {
            case 0:
                fragment = new SelfieSettings();
                break;

            case 5:
                extras.putString("seek_bar_text", getString(R.string.label_orbit_cruise_speed));
                // fall through: shares the orbit settings screen
            case 1:
                fragment = new OrbitSettings();
                fragment.setArguments(extras);
                break;

            case 7:
                fragment = new PanoShotSettings();
                break;

            case 6:
                fragment = new CableCamSettings();
                break;

            case 3:
                fragment = new ZiplineShotSettings();
                break;

            default:
                hideShotSettings();
                break;
        }

        return (ShotSettingsType) fragment;
    }

    public void showShotSettings(Bundle extras) {
        // A null Bundle, or one without EXTRA_SHOT_TYPE, hides the drawer instead of showing old
        // content.
        if (extras == null || !extras.containsKey(EXTRA_SHOT_TYPE)) {
            Timber.w("Missing shot type argument. Aborting...");
            hideShotSettings();
            return;
        }

        this.shotType = extras.getInt(EXTRA_SHOT_TYPE);
        final Context context = getContext();
        // A null label leaves the previous title in place; otherwise a label X becomes "X
        // Settings".
        final CharSequence title = SoloMessageShot.getShotLabel(context, shotType);
        if (title != null) {
            shotSettingTitle.setText(title + " Settings");
        }

        final FragmentManager fm = getChildFragmentManager();
        ShotSettingsType shotSettingsType = (ShotSettingsType) fm.findFragmentById(R.id.shot_settings_content);
        // Keeps the existing child when it reports the same type, so showing type 3 twice reuses
        // one ZiplineShotSettings; a different or missing child is replaced.
        if (shotSettingsType == null || shotSettingsType.getShotSettingsType() != this.shotType) {
            shotSettingsType = getSettingsContent(extras);
            // The type has no screen, and getSettingsContent has already started the hide, so the
            // drawer is not slid up.
            if (shotSettingsType == null) {
                return;
            }

            fm.beginTransaction()
                    .replace(R.id.shot_settings_content, (Fragment) shotSettingsType)
                    .commit();
        }

        // Slides up whether the content was reused or replaced.
        showShotSettings();
    }

    /**
     * Cancels any running slide, then animates translationY back to 0 from wherever the view is,
     * making it visible at the start.
     */
    private void showShotSettings() {
        final View view = getView();
        if (view != null) {
            if (currentAnim != null) {
                currentAnim.cancel();
            }

            currentAnim = view.animate()
                    .translationY(0f)
                    .withStartAction(showSettingsStart);

            currentAnim.start();
        }
    }

    /**
     * Does nothing before the view exists or after it is destroyed.
     */
    public void hideShotSettings() {
        final View view = getView();
        if (view != null) {
            if (currentAnim != null) {
                currentAnim.cancel();
            }

            // The view slides down to its own height below the resting position, wherever it is.
            currentAnim = view.animate()
                    .translationY(view.getHeight())
                    .withEndAction(hideSettingsFinish);

            currentAnim.start();
        }
    }

    /**
     * Handles shot-type updates only while the fragment is started. It only hides the drawer, and
     * the next showShotSettings call loads the new content.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.SHOT_TYPE_UPDATE":
                    // Defaulting to shotType makes an intent without the extra compare equal, so
                    // it is ignored.
                    final int updatedShotType = intent.getIntExtra(EXTRA_SHOT_TYPE, shotType);
                    if (updatedShotType != shotType) {
                        hideShotSettings();
                    }
                    break;

            }
        }
    };
}
