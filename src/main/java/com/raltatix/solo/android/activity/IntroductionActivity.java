/*
 * Runs the first-run flow in two steps. The get-started button swaps the container's content for a
 * location-permission view. That view's allow button records that the first run is complete and
 * hands over to HomeActivity.
 */
package com.raltatix.solo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.AppPreferences;

public class IntroductionActivity extends BaseActivity implements View.OnClickListener {

    private ViewGroup introContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduction);

        introContainer = (ViewGroup) findViewById(R.id.intro_container);

        findViewById(R.id.get_started_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clears the container for either button, so the inflated view replaces what was there.
        introContainer.removeAllViews();
        switch (v.getId()) {
            case R.id.get_started_button:
                addLocationPermission();
                break;

            case R.id.allow_location_button:
                finishedPermissions();
                break;
        }
    }

    private void finishedPermissions(){
        // Setting the flag true stops HomeActivity from sending the user back here.
        AppPreferences.getInstance(getApplicationContext()).setPrefFirstRun(true);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void addLocationPermission() {
        View locationPermission = getLayoutInflater().inflate(R.layout.view_location_permission, introContainer, false);

        introContainer.addView(locationPermission, 0);

        // The allow button exists only after the inflated view is added, so its listener is
        // attached here.
        findViewById(R.id.allow_location_button).setOnClickListener(this);
    }

}
