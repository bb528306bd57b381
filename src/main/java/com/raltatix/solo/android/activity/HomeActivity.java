/*
 * Drives the launcher screen. It routes first-time users to the introduction or login screens,
 * plays a muted looping background video, and hosts the planning and connection-status fragments.
 * It also opens the fly, settings, flight-school, support and saved-shots screens. A broadcast
 * receiver, registered in onStart and removed in onStop, reacts to link, heartbeat, Wi-Fi, update,
 * gimbal and ticket-upload events by refreshing the fly button and the alert area.
 * showOrHideToolTip picks one alert by priority and records it in alertType, which the tooltip's
 * click handler reads to decide where to send the user.
 */
package com.raltatix.solo.android.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.IntDef;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.appstate.UpdateState;
import com.raltatix.solo.android.appstate.VehicleInfo;
import com.raltatix.solo.android.fragment.BaseMapFragment;
import com.raltatix.solo.android.fragment.ConnectionStatusFragment;
import com.raltatix.solo.android.fragment.PlanningWidgetFragment;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.fragment.dialogs.YesNoDialog;
import com.raltatix.solo.android.service.update.BackgroundRunnerService;
import com.raltatix.solo.android.support.SupportActivity;
import com.raltatix.solo.android.util.AppAnalytics;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.database.SoloDb;
import com.raltatix.solo.android.util.database.SoloDbContract;
import com.raltatix.solo.android.widget.FlyButton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import timber.log.Timber;

public class HomeActivity extends BaseActivity implements BaseMapFragment.Contract {

    /**
     * Alert kinds for the alert area. NONE means nothing is shown, and the tooltip click handler
     * acts only on ALERT_FIRMWARE and ALERT_WIFI.
     */
    private static final int NONE = -1;
    private static final int ALERT_FIRMWARE = 0;
    private static final int ALERT_WIFI = 1;
    private static final int ALERT_QUEUED_TICKET = 2;

    @IntDef({ALERT_FIRMWARE, ALERT_WIFI, ALERT_QUEUED_TICKET})
    @Retention(RetentionPolicy.SOURCE)
    private @interface AlertType {
    }

    private static final int HOME_VIDEO_RES = R.raw.app_intro;
    /**
     * Actions the receiver listens for. Each case label in onReceive repeats one of these strings,
     * so a new action needs both an entry here and a case there.
     */
    private static final IntentFilter eventFilter = new IntentFilter();
    static {
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_RESTORED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_FIRST");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_TIMEOUT");
        eventFilter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
        eventFilter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED");
        eventFilter.addAction("com.raltatix.solo.android.action.SERVER_UPDATE_AVAILABLE");
        eventFilter.addAction("com.raltatix.solo.android.action.SERVER_UP_TO_DATE");
        eventFilter.addAction("com.raltatix.solo.android.action.VEHICLE_UPDATE_AVAILABLE");
        eventFilter.addAction("com.raltatix.solo.android.action.VEHICLE_UP_TO_DATE");
        eventFilter.addAction("com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_WIFI_SETTINGS_UPDATED");
        eventFilter.addAction("com.raltatix.solo.android.action.GIMBAL_VERSION_UPDATED");
        eventFilter.addAction("com.raltatix.solo.android.action.SUPPORT_TICKETS_UPLOAD_PROGRESS");
    }

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every event is dropped while no drone is available, including ticket upload
            // progress.
            final Drone drone = getDrone();
            if (drone == null)
                return;

            switch (action) {
                case "com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_RESTORED":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_FIRST":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_TIMEOUT":
                case "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED":
                case "com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED":
                    // Link and Wi-Fi changes can alter both the fly button's connected state and,
                    // through the password check, which alert is shown.
                    setFlyButtonState();
                    showOrHideToolTip();
                    break;

                case "com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_WIFI_SETTINGS_UPDATED":
                    setFlyButtonState();

                    // The password prompt is held back while an update is pending, since the
                    // update alert takes priority. Only a No answer sets wifiDialogShown, so
                    // answering Yes or dismissing lets the prompt return on the next settings
                    // update for this activity instance.
                    if (!isUpdateAvailable() && hasDefaultPassword() && !wifiDialogShown) {
                        final YesNoDialog defaultPasswordPrompt = YesNoDialog.newInstance(context,
                                getString(R.string.title_default_password_prompt), "",
                                new YesNoDialog.Listener() {
                                    @Override
                                    public void onYes() {
                                        openSoloWifiSettings();
                                    }

                                    @Override
                                    public void onNo() {
                                        wifiDialogShown = true;
                                    }

                                    @Override
                                    public void onDismiss() {

                                    }
                                });

                        // Skips showing the dialog if the broadcast arrives after the activity has
                        // started finishing.
                        if (!HomeActivity.this.isFinishing()) {
                            Utils.showDialog(defaultPasswordPrompt, getSupportFragmentManager(),
                                    "Security Warning", true);
                        }
                    }

                    showOrHideToolTip();
                    break;
                case "com.raltatix.solo.android.action.VEHICLE_UP_TO_DATE":
                case "com.raltatix.solo.android.action.SERVER_UP_TO_DATE":
                case "com.raltatix.solo.android.action.SERVER_UPDATE_AVAILABLE":
                case "com.raltatix.solo.android.action.VEHICLE_UPDATE_AVAILABLE":
                    showOrHideToolTip();
                    break;

                case "com.raltatix.solo.android.action.GIMBAL_VERSION_UPDATED":
                    checkGimbalInstalled();
                    break;

                case "com.raltatix.solo.android.action.SUPPORT_TICKETS_UPLOAD_PROGRESS":
                    // Missing extras read as 0, so a broadcast without them counts as complete by
                    // the equality test below.
                    final int total = intent.getIntExtra("extra_upload_total", 0);
                    final int progress = intent.getIntExtra("extra_upload_progress", 0);

                    // The first progress broadcast replaces the indeterminate spinner set by the
                    // send button. When progress reaches total, e.g. 3 of 3, the alerts are
                    // re-evaluated against the database and the bar resets to 0 of 3. Otherwise,
                    // e.g. 1 of 3, the bar shows one third.
                    ticketUploadProgress.setIndeterminate(false);
                    if(total == progress) {
                        showOrHideToolTip();
                        updateTicketLoading(total, 0);
                    }
                    else
                        updateTicketLoading(total, progress);
                    break;
            }
        }
    };

    private FlyButton flySolo;

    private TextView updateAlert;
    private RelativeLayout queuedTicketsContainer;
    private TextView queuedTicketsSend;
    private ProgressBar ticketUploadProgress;

    /**
     * Last alert chosen by showOrHideToolTip, read when the tooltip is tapped.
     */
    @AlertType
    private int alertType;
    private VideoView homeVideo;
    /**
     * Held so onResume can close it after the user returns from the Wi-Fi picker. The dialog's
     * onDismiss clears it.
     */
    private OkDialog connectToInternetDialog;
    /**
     * Set once the user declines the default-password prompt, which suppresses that prompt for the
     * rest of this instance's life.
     */
    private boolean wifiDialogShown = false;

    @Override
    public void onStart() {
        super.onStart();
        // The UI is refreshed before the receiver is registered, because events sent while the
        // activity was stopped were never received.
        showOrHideToolTip();
        checkGimbalInstalled();
        setFlyButtonState();
        lbm.registerReceiver(eventReceiver, eventFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no UI updates reach a stopped activity.
        lbm.unregisterReceiver(eventReceiver);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // The service connection may now report a link, so the fly button is refreshed.
        setFlyButtonState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences appPrefs = AppPreferences.getInstance(getApplicationContext());
        // The first-run flag stays false until IntroductionActivity records completion. The intro
        // path also finishes this activity, while the login path leaves it underneath the login
        // screen.
        if(!appPrefs.getPrefFirstRun()){
            //start intro intent here
            startIntroActivity();
        }
        else if(!appPrefs.getPrefLoginScreen()){
            startLoginActivity();
        }

        setContentView(R.layout.activity_home);

        final Context context = getApplicationContext();

        updateAlert = (TextView) findViewById(R.id.alert_tooltip_container);
        queuedTicketsContainer = (RelativeLayout) findViewById(R.id.queued_tickets_container);
        queuedTicketsSend = (TextView) findViewById(R.id.send_ticket_button);
        ticketUploadProgress = (ProgressBar) findViewById(R.id.ticket_upload_progress);

        // Hide the alert bar by default
        updateAlert.setVisibility(View.GONE);

        // ALERT_QUEUED_TICKET and NONE fall through with no action. The tooltip is hidden in both
        // cases anyway.
        updateAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (alertType) {
                    case ALERT_FIRMWARE:
                        // Opens settings with the updates pane preselected and its detail pane
                        // expanded.
                        startActivity(new Intent(context, SettingsActivity.class)
                                .putExtra("extra_settings_selected_pane_id", R.id.settings_updates_pane)
                                .putExtra("extra_settings_open_detail_pane", true));
                        break;

                    case ALERT_WIFI:
                        openSoloWifiSettings();
                        break;
                }
            }
        });

        queuedTicketsSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a connection, the dispatcher is started and the bar spins indeterminately
                // until the first upload progress broadcast arrives. Without one, a dialog offers
                // the Wi-Fi picker.
                if(NetworkUtils.isNetworkAvailable(context)){
                    BackgroundRunnerService.kickStartSupportTicketDispatcher(context);
                    ticketUploadProgress.setIndeterminate(true);
                } else {
                    showQueuedDialog();
                }
            }
        });

        flySolo = (FlyButton) findViewById(R.id.fly_button);
        flySolo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, FlightActivity.class));
            }
        });

        TextView settingsButton = (TextView) findViewById(R.id.activity_home_settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, SettingsActivity.class));
            }
        });

        TextView flightSchoolButton = (TextView) findViewById(R.id.activity_home_flight_school_button);
        flightSchoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, FlightSchoolActivity.class));
            }
        });

        TextView supportButton = (TextView) findViewById(R.id.activity_home_support_button);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, SupportActivity.class));
            }
        });

        TextView savedShotsButton = (TextView) findViewById(R.id.activity_home_saved_shots_button);
        savedShotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, BrowseShotsActivity.class));
            }
        });

        homeVideo = (VideoView) findViewById(R.id.home_video);
        homeVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Muted and looped so the background clip plays silently and restarts by itself.
                mp.setVolume(0f, 0f);
                mp.setLooping(true);
            }
        });
        homeVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Timber.w("Issue with playing home video. Attempting to fix.");
                // Only MEDIA_ERROR_UNKNOWN is recovered, by reloading the same raw resource and
                // restarting. Returning true marks it handled, while returning false leaves other
                // errors to VideoView's default handling.
                switch (what){
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        Timber.d("Restarting home video.");
                        homeVideo.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.app_intro));
                        homeVideo.start();
                        return true;

                    default:
                        return false;
                }
            }
        });
        // Addresses the raw clip by package name and resource id. Setting the URI only loads it;
        // playback starts in onResume.
        String uriPath = "android.resource://"+getPackageName()+"/" + HOME_VIDEO_RES;
        Uri uri = Uri.parse(uriPath);
        homeVideo.setVideoURI(uri);

        FragmentManager fm = getSupportFragmentManager();
        // Each fragment is looked up before being added. After re-creation the fragment manager
        // restores it, and adding again would stack a duplicate in the same container.
        PlanningWidgetFragment weatherFragment = (PlanningWidgetFragment) fm.findFragmentById(R.id.weather_fragment);
        if (weatherFragment == null) {
            weatherFragment = new PlanningWidgetFragment();
            fm.beginTransaction().add(R.id.weather_fragment, weatherFragment).commit();
        }

        ConnectionStatusFragment connectionStatusFragment = (ConnectionStatusFragment) fm.findFragmentById(R.id.connect_fragment);
        if (connectionStatusFragment == null) {
            connectionStatusFragment = new ConnectionStatusFragment();
            fm.beginTransaction().add(R.id.connect_fragment, connectionStatusFragment).commit();
        }

    }

    private void showQueuedDialog() {
        // The OK button opens the system Wi-Fi picker. onDismiss drops the reference so onResume
        // does not dismiss the dialog again.
        connectToInternetDialog = OkDialog.newInstance(
                getString(R.string.queued_support_ticket_title),
                getString(R.string.queued_support_ticket_message),
                true,
                getString(R.string.connect_to_internet),
                new OkDialog.Listener() {
                    @Override
                    public void onOk() {
                        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onDismiss() {
                        connectToInternetDialog.dismiss();
                        connectToInternetDialog = null;
                    }
                });
        Utils.showDialog(connectToInternetDialog, getSupportFragmentManager(), "Connect to Internet", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A playing video is resumed, otherwise it is started. Starting also covers the first
        // showing after onCreate set the URI.
        if(homeVideo.isPlaying()){
            homeVideo.resume();
        }
        else{
            homeVideo.start();
        }
        // A dialog still held here was left open while the user went to connect, so it is closed
        // on return.
        if(connectToInternetDialog != null){
            connectToInternetDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the background clip while the screen is not in front; onResume restarts it.
        homeVideo.pause();
    }

    @Override
    protected boolean shouldShowCompatibilityError() {
        return true;
    }

    private void setFlyButtonState() {
        flySolo.setConnected(isLinkConnected());
    }

    /**
     * Picks at most one alert, by priority: queued support tickets, then a pending update, then a
     * default Wi-Fi password, else nothing. Queued tickets use their own container and hide the
     * tooltip, while the other two share the tooltip text. The null check skips all of this if the
     * views are not yet bound.
     */
    protected void showOrHideToolTip() {
        if(updateAlert != null){
            // if there are any tickets queued show the info box

            SoloDb soloDb = soloApp.getAppDB();
            List<SoloDbContract.SupportTickets.Entry> supportTickets = soloDb.getQueuedSupportTickets();

            if (!supportTickets.isEmpty()) {
                alertType = ALERT_QUEUED_TICKET;

                queuedTicketsContainer.setVisibility(View.VISIBLE);
                updateAlert.setVisibility(View.GONE);
            }
            else if (isUpdateAvailable()) {
                alertType = ALERT_FIRMWARE;
                updateAlert.setVisibility(View.VISIBLE);
                updateAlert.setText(R.string.coach_mark_update);

                queuedTicketsContainer.setVisibility(View.GONE);
            } else if (hasDefaultPassword()) {
                alertType = ALERT_WIFI;
                updateAlert.setVisibility(View.VISIBLE);
                updateAlert.setText(R.string.coach_mark_wifi);

                queuedTicketsContainer.setVisibility(View.GONE);
            } else {
                alertType = NONE;
                updateAlert.setVisibility(View.GONE);
                queuedTicketsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when any of four update states holds, so an available update, a vehicle
     * mid-update or a server check in progress all keep the update alert up. It returns false when
     * the app or its update state is null.
     */
    private boolean isUpdateAvailable() {
        boolean updateAvailable = false;
        if (soloApp != null) {
            UpdateState updateState = soloApp.getUpdateState();
            if (updateState != null) {
                if (updateState.isServerUpdateAvailable()) {
                    updateAvailable = true;
                } else if (updateState.isVehicleUpdateAvailable()) {
                    updateAvailable = true;
                } else if (updateState.isVehicleUpdating()) {
                    updateAvailable = true;
                } else if (updateState.isGettingUpdatesFromServer()) {
                    updateAvailable = true;
                }
            }
        }
        return updateAvailable;
    }

    /**
     * Finishes this activity, so Home is re-created by IntroductionActivity once the intro
     * completes.
     */
    private void startIntroActivity(){
        Intent intent = new Intent(this, IntroductionActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Unlike the intro path, this activity stays on the back stack below the login screen.
     */
    private void startLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void checkGimbalInstalled() {
        VehicleInfo versionsInfo = soloApp.getVehicleInfo();
        AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());

        // The preference makes the analytics event fire at most once across app runs, on the first
        // check after a gimbal version becomes known. The check runs from onStart and on
        // GIMBAL_VERSION_UPDATED.
        if (versionsInfo.isGimbalVersionSet() && !appPreferences.getPrefGimbalMessageSent()){
            AppAnalytics analytics = soloApp.getAppAnalytics();
            analytics.track("Gimbal Installed", versionsInfo.getGimbalVersion());
            appPreferences.setPrefGimbalMessageSent(true);
        }
    }

    private boolean hasDefaultPassword() {
        SoloState soloState = getSoloState();
        if (soloState == null) {
            return false;
        } else {
            // String.matches requires the whole password to match, and the pattern has no special
            // characters, so this is an exact comparison. With no state yet, the method returns
            // false.
            return soloState.getWifiPassword().matches("sololink");
        }
    }
    private void openSoloWifiSettings() {
        // The inner bundle travels as extra_settings_arguments and selects the Wi-Fi sub-pane
        // inside the Solo pane chosen by the outer extras.
        final Bundle soloSettingsArgs = new Bundle();
        soloSettingsArgs.putInt("extra_sub_settings_selected_pane_id", R.id.solo_settings_wifi);
        soloSettingsArgs.putBoolean("extra_sub_settings_open_detail_pane", true);

        startActivity(new Intent(getApplicationContext(), SettingsActivity.class)
                .putExtra("extra_settings_selected_pane_id", R.id.settings_solo_pane)
                .putExtra("extra_settings_open_detail_pane", true)
                .putExtra("extra_settings_arguments", soloSettingsArgs)
        );
    }

    /**
     * Map download callbacks required by BaseMapFragment.Contract; this screen takes no action on
     * them.
     */
    @Override
    public void onMapDownloadStarted() {

    }

    @Override
    public void onMapDownloadCompleted() {

    }

    private void updateTicketLoading(int total, int progress){
        // Max is set before progress because ProgressBar clamps progress to the current max. With
        // an old max of 2, setting progress 3 first would cut it to 2.
        ticketUploadProgress.setMax(total);
        ticketUploadProgress.setProgress(progress);
    }
}
