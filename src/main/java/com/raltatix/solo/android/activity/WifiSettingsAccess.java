package com.raltatix.solo.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatix.solo.android.appstate.SoloApp;

/**
 * Invisible screen that opens the system Wi-Fi settings to join the controller's network. When
 * the controller's Wi-Fi connects meanwhile, ConnectionCompleteDialog comes up over the settings
 * and its Continue resumes the screen that asked for the connection; coming back to the app closes that dialog and this screen.
 */
public class WifiSettingsAccess extends Activity {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen that asked for the connection (SoloApp's last started activity) resumes.
            final SoloApp soloApp = (SoloApp) getApplication();
            final Intent resumeIntent = soloApp.getLastStartedActivity();
            soloApp.setLastStartedActivity(null);
            startActivity(new Intent(getApplicationContext(), ConnectionCompleteDialog.class)
                    .putExtra(ConnectionCompleteDialog.EXTRA_RESUME_INTENT, resumeIntent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // One dialog per join: this screen may stay alive under the resumed one.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver,
                new IntentFilter("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED"));
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.raltatix.solo.androidaction.APP_IN_FOREGROUND"));
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }
}
