/*
 * Base settings screen where a user picks a distance limit on a horizontal wheel of length units.
 * When the view is created, preferences set the wheel step (5 metric or 15 imperial). A subclass
 * then calls loadDistanceParameters, which clamps the stored value into range, writes any clamped
 * value back through updateDistanceParameters and shows it on the wheel. When scrolling ends, the
 * picked value is kept in base units in newMaxAltValue. Snackbar messages go through one shared
 * handler, which onStop clears.
 */
package com.raltatix.solo.android.fragment.settings.solo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;
import com.raltatix.solo.android.widget.spinnerWheel.EditWheelHorizontalView;

import org.beyene.sius.unit.length.LengthUnit;

public abstract class SoloWheelFragment extends SettingsDetailFragment implements EditWheelHorizontalView.OnCardWheelScrollListener<LengthUnit> {

    private static final int WHEEL_DELTA_METRIC = 5; //meters
    private static final int WHEEL_DELTA_IMPERIAL = 15; //feet

    protected int startAltitude;
    protected int endAltitude;
    protected float currentMaxAltValue;
    protected float newMaxAltValue;
    protected int wheelDelta;
    private View view;
    private final Handler handler = new Handler();

    protected AppPreferences appPrefs;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        appPrefs = AppPreferences.getInstance(getContext());

        int unitSystem = appPrefs.getUnitSystemType();
        // wheelDelta is only set here, so loadDistanceParameters must run after onViewCreated, or
        // it matches against a step of zero.
        wheelDelta = getDeltaValue(unitSystem);
    }

    /**
     * Static, so callers without a fragment instance get the same step the wheel uses.
     */
    public static int getWheelDelta(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        int unitSystem = appPreferences.getUnitSystemType();
        return getDeltaValue(unitSystem);
    }

    /**
     * Any value other than IMPERIAL, including unknown ones, falls back to the metric step.
     */
    private static int getDeltaValue(int unitSystem) {
        switch (unitSystem) {

            // imperial unit system
            case UnitSystem.IMPERIAL:
                return WHEEL_DELTA_IMPERIAL;

            default:
                return WHEEL_DELTA_METRIC;
        }
    }

    protected void loadDistanceParameters(double maxAltitude, int minDistance, int maxDistance, EditWheelHorizontalView<LengthUnit> cardWheel) {
        if (maxAltitude > maxDistance || maxAltitude < minDistance) {
            // Example: 150 with a range of 10 to 120 becomes min(max(150, 10), 120) = 120, and the
            // subclass is told to store 120; values inside the range skip this update.
            maxAltitude = Math.min(Math.max(maxAltitude, minDistance), maxDistance);
            //reset value if it is beyond range
            updateDistanceParameters(getDrone(), (float) maxAltitude);
        }

        LengthUnitProvider lengthUnitProvider = getLengthUnitProvider();
        // The base value is converted to the user's unit before it is matched to the closest wheel
        // step from startAltitude.
        LengthUnit altitudeUnit = Utils.closestUnitToDelta(lengthUnitProvider, startAltitude, lengthUnitProvider.boxBaseValueToTarget(maxAltitude), wheelDelta);
        cardWheel.setCurrentValue(altitudeUnit);
        // Holds the shown value in base units, which onScrollingEnded compares against.
        currentMaxAltValue = (float) altitudeUnit.toBase().getValue();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any pending snackbar so none is shown after the fragment stops.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onScrollingStarted(EditWheelHorizontalView cardWheel, LengthUnit value) {

    }

    @Override
    public void onScrollingUpdate(EditWheelHorizontalView cardWheel, LengthUnit oldValue, LengthUnit newValue) {

    }

    @Override
    public void onScrollingEnded(EditWheelHorizontalView cardWheel, LengthUnit startValue, LengthUnit endValue) {
        float newAltitude = (float) endValue.toBase().getValue();
        if (currentMaxAltValue != newAltitude) {
            newMaxAltValue = newAltitude;
        } else {
            newMaxAltValue = currentMaxAltValue;
        }
    }

    protected void displaySnackBar(final String message) {
        if(!TextUtils.isEmpty(message)) {
            // Clearing pending posts means rapid calls show only the last message, 100 ms after
            // the latest call.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null)
                        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                }
            }, 100);
        }
    }

    /**
     * Receives the altitude in base units, as loadDistanceParameters passes it.
     */
    protected abstract void updateDistanceParameters(Drone drone, float altitude);
}
