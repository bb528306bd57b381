/*
 * A dialog-styled activity shown once a connection completes. It shows the current Wi-Fi SSID when
 * one is known, and its continue button starts a supplied resume intent, or HomeActivity, and then
 * closes. onCreate and onNewIntent both pass through handleIntent, so a relaunch rebinds continue
 * or, with the dismiss action, closes the dialog. While the activity is started it listens for
 * local broadcasts and closes when the app returns to the foreground or the controller Wi-Fi
 * disconnects. It also closes whenever it stops.
 */
package com.raltatix.solo.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.NetworkUtils;

public class ConnectionCompleteDialog extends AppCompatActivity {

    /**
     * Key for a Parcelable Intent to launch when continue is pressed.
     */
    public static final String EXTRA_RESUME_INTENT = "extra_resume_intent";

    public static final String ACTION_DISMISS_DIALOG = "com.raltatix.solo.androidaction.DISMISS_DIALOG";

    /**
     * Static, so every instance registers with the same filter, which holds the three actions the
     * receiver switches on.
     */
    private final static IntentFilter filter = new IntentFilter("com.raltatix.solo.androidaction.APP_IN_FOREGROUND");

    static {
        filter.addAction("com.raltatix.solo.androidaction.APP_IN_FOREGROUND");
        filter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED");
        filter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
    }

    private TextView selectedSSID;
    private View continueButton;

    /**
     * Foreground and disconnect broadcasts close the dialog. The connected broadcast is received
     * but changes nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.androidaction.APP_IN_FOREGROUND":
                case "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED":
                    finish();
                    break;

                case "com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED":
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside cannot close the dialog. Only the buttons, a broadcast, the dismiss
        // intent or onStop can.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_connection_complete_dialog);
        selectedSSID = (TextView) findViewById(R.id.sololink_ssid);
        continueButton = findViewById(R.id.continue_button);

        View cancelButton = findViewById(R.id.cancel_resume_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DISMISS_DIALOG.equals(action)) {
                finish();
                return;
            }

            Context context = getApplicationContext();

            final String ssid = NetworkUtils.getCurrentWifiLink(context);
            // When no SSID is known, the label keeps whatever text it had before.
            if (!TextUtils.isEmpty(ssid)){
                selectedSSID.setText(getString(R.string.label_connected_to, ssid));
            }

            // Falls back to the home screen when no resume intent was supplied
            Intent extra = intent.getParcelableExtra(EXTRA_RESUME_INTENT);
            if (extra == null){
                extra = new Intent(context, HomeActivity.class);
            }
            // A final copy is needed because extra is reassigned and so cannot be captured by the
            // anonymous listener.
            final Intent resumeIntent = extra;

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(resumeIntent);
                    finish();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts are handled only while the activity
        // is started.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        // Finishing on stop means the dialog never survives going to the background, including
        // after continue has started another activity.
        finish();
    }
}
