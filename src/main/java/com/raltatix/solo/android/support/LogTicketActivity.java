/*
 * Guides the user through building a support ticket in steps: pick categories fetched from the
 * server, write a description, supply an email address, then download logs from the controller and
 * vehicle over SSH, zip them, queue the ticket in the local database and start the background
 * dispatcher. Each step hides every step view with resetViews and shows one. The options menu
 * derives Next, Submit or Done from whichever view is visible, so every step change calls
 * supportInvalidateOptionsMenu. Ticket data lives in the static currentTransaction, so it survives
 * the activity being restarted after the user is sent off to connect Wi-Fi.
 */
package com.raltatix.solo.android.support;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.BaseActivity;
import com.raltatix.solo.android.activity.HomeActivity;
import com.raltatix.solo.android.adapter.SupportCategoriesAdapter;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.appstate.VehicleInfo;
import com.raltatix.solo.android.fragment.TitleUpdater;
import com.raltatix.solo.android.fragment.dialogs.SupportEditInputDialog;
import com.raltatix.solo.android.fragment.dialogs.WifiSettingsAccessDialogFragment;
import com.raltatix.solo.android.service.update.BackgroundRunnerService;
import com.raltatix.solo.android.support.utils.LogTicketTransaction;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.ZipUtils;
import com.raltatix.solo.android.util.connection.SshConnection;
import com.raltatix.solo.android.util.database.SoloDb;
import com.raltatix.solo.android.util.database.SoloDbContract;
import com.parse.ParseUser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * View that helps the user create a "drone-specific" support ticket to be sent to
 * zendesk.
 */
public class LogTicketActivity extends BaseActivity implements TitleUpdater,
        SupportCategoriesAdapter.CardListener, SupportEditInputDialog.Listener, WifiSettingsAccessDialogFragment.WifiSettingsAccessListener {

    /**
     * Intent extra that is set when the activity should resume by downloading the logs
     */
    private static final String EXTRA_SUPPORT_DOWNLOAD_LOGS = "extra_support_download_logs";

    /**
     * Request type handed to PerformHttpRequest and matched again in onHttpResponse, which is how
     * the background response is routed back to the right handler.
     */
    private static final int FETCH_CATEGORIES_REQUEST = 1;

    /**
     * List of log files to download from artoo
     */
    private static final List<String> ARTOO_FILE_LIST = Arrays.asList(
            "/log/solo.tlog", "/log/solo.tlog.1", "/log/solo.tlog.2",
            "/log/3dr-video.log");

    /**
     * List of log files to download from solo
     */
    private static final List<String> SOLO_FILE_LIST = Arrays.asList(
            "/log/shotlog.000.log", "/log/shotlog.001.log",
            "/log/shotlog.002.log", "/log/3dr-solo.log", "/log/3dr-wifi.log", "/log/RECENT.BIN", "/log/RECENT-1.BIN", "/log/RECENT-2.BIN");


    /**
     * Appended as a plain string to the external files directory, hence the slashes at both ends.
     * The folder is emptied at the start of every download, and the zip is written to its parent
     * rather than inside it.
     */
    private static final String SUPPORT_LOG_FOLDER = "/support_logs/";

    /**
     * Set once the zip exists. ProgressBar clamps progress to its max, so this fills the bar
     * whether the max is the file count set during the download or still 100.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * Attempts per remote file. A file that fails every attempt is skipped; it does not fail the
     * whole download.
     */
    private static final int NUMBER_OF_RETRIES = 3;

    public static final String SOLO_SUPPORT_END_POINT = "support/";

    /**
     * Server end point to fetch the list of support categories
     */
    private static final String SOLO_SUPPORT_CATEGORIES_URL_PATH = "support_category/";

    /**
     * Used as the dialog's request tag and as its fragment tag; onOk switches on it to know the
     * email dialog answered.
     */
    private static final String GET_EMAIL_SUPPORT_REQUEST = "get_email_support_request";

    /**
     * Database the finished ticket entry is queued into.
     */
    private SoloDb soloDb;

    private TextView titleView;
    private RecyclerView supportCategories;
    private TextView followupSupportMessage;
    private TextView generatedSupportTicketTitle;
    private ProgressBar downloadProgress;
    /**
     * One of five step views (with the category list, description box, success and failure views)
     * that resetViews hides together.
     */
    private View downloadLogsView;
    private View requestSuccessful;
    private View requestFailed;
    private EditText inputDescriptionArea;
    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the menu is first built; the text
     * watcher checks for that.
     */
    private MenuItem submit;

    private AppPreferences appPreferences;
    /**
     * At most one download task is kept: a new download cancels the previous one, and onDestroy
     * cancels whatever is running.
     */
    private DownloadLogs downloadTask;

    /**
     * SSH links taken from the application at creation and read by DownloadLogs on its background
     * thread.
     */
    private SshConnection artooConnection;
    private SshConnection soloConnection;

    /**
     * Expected response shape: an object whose "results" array holds objects with "id", "name",
     * "locale" and "zendesk_tag".
     */
    private static final String JSON_SUPPORT_ARRAY_TAG = "results";

    private static final String JSON_SUPPORT_CATEGORY_ID = "id";
    private static final String JSON_SUPPORT_CATEGORY_NAME = "name";
    private static final String JSON_SUPPORT_CATEGORY_LOCALE = "locale";
    private static final String JSON_SUPPORT_ZENDESK_TAG = "zendesk_tag";


    /**
     * Shared by reference with the adapter, so after processJsonResponse fills it only
     * notifyDataSetChanged is needed to show the cards.
     */
    private final List<SupportCategories> categoriesList = new ArrayList<>();
    /**
     * Ids of the checked cards, in the order they were checked; copied into the transaction when
     * Next is pressed.
     */
    private final List<Integer> selectedCategories = new ArrayList<>();
    /**
     * Static so it outlives the activity instance: the resume path reads the description and email
     * back from it. It is cleared only when the flow starts from the beginning.
     */
    private static final LogTicketTransaction currentTransaction = new LogTicketTransaction();


    /**
     * Binds the views, wires the category list and description box, then lets handleIntent decide
     * between a fresh start and a resumed download.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_ticket);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.log_ticket_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            // The default title is hidden; the toolbar's own TextView carries the title through
            // updateTitle.
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        followupSupportMessage = (TextView) findViewById(R.id.support_logs_followup_message);
        generatedSupportTicketTitle = (TextView) findViewById(R.id.support_ticket_generated);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        updateTitle(R.string.label_support_ticket);

        // soloApp is inherited from BaseActivity.
        soloDb = soloApp.getAppDB();
        appPreferences = AppPreferences.getInstance(getApplicationContext());

        supportCategories = (RecyclerView) findViewById(R.id.support_categories);
        supportCategories.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        supportCategories.setLayoutManager(layoutManager);
        // The adapter gets the live list and this activity as its CardListener, so card checks
        // come back through onCardClicked.
        final SupportCategoriesAdapter adapter = new SupportCategoriesAdapter(categoriesList, this);
        supportCategories.setAdapter(adapter);

        inputDescriptionArea = (EditText) findViewById(R.id.support_error_description);
        // Keeps Submit enabled only while the box holds text. onCreateOptionsMenu repeats the
        // empty check because each menu rebuild creates a fresh item.
        inputDescriptionArea.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (submit != null) {
                    submit.setEnabled(inputDescriptionArea.length() > 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        artooConnection = SoloApp.getArtooSshLink();
        soloConnection = SoloApp.getSoloSshLink();

        downloadProgress = (ProgressBar) findViewById(R.id.support_download_progress);
        downloadLogsView = findViewById(R.id.support_download_logs);
        requestSuccessful = findViewById(R.id.support_request_succesful);
        requestFailed = findViewById(R.id.support_request_failed);

        // Runs last because both branches touch views that are only found above.
        handleIntent(getIntent());
    }

    /**
     * A new intent reaching the running activity goes through the same start-or-resume logic as
     * the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Resume path: restores the saved description into the box and retries the download at once;
     * if the Wi-Fi link is still missing, downloadLogsFromDevice re-arms the resume intent and
     * asks again. Fresh path: clears the transaction and fetches categories, which only become
     * visible once the response arrives in onCategoriesUpdated.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            resetViews();
            boolean restart = intent.getBooleanExtra(EXTRA_SUPPORT_DOWNLOAD_LOGS, false);
            if (restart) {
                final String description = currentTransaction.getDescription();
                Timber.i("Resuming activity from description: " + description);
                showEnterDescriptionStep();

                if (inputDescriptionArea != null) {
                    inputDescriptionArea.setText(description);
                }

                downloadLogsFromDevice();
            } else {
                Timber.i("Starting activity from the beginning");
                currentTransaction.reset();
                fetchCategories();
            }
        }
    }

    /**
     * Integer.valueOf makes remove drop the value rather than an index: for id 5 in the list [5],
     * remove(5) with an int would throw instead of removing it.
     */
    @Override
    public void onCardClicked(SupportCategories category, boolean checked) {
        if (checked) {
            selectedCategories.add(category.id);
        } else {
            selectedCategories.remove(Integer.valueOf(category.id));
        }

        // Rebuilds the menu so Next appears once at least one category is checked and disappears
        // when none are.
        supportInvalidateOptionsMenu();
    }

    /**
     * The menu works as a small state machine keyed on view visibility: description step shows
     * Submit, success page shows Done, otherwise Next shows only with a selection and no download
     * in progress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log_ticket_activity, menu);

        final MenuItem next = menu.findItem(R.id.toolbar_title_next_button);

        submit = menu.findItem(R.id.toolbar_title_submit_button);
        final MenuItem done = menu.findItem(R.id.toolbar_title_done_button);

        if (inputDescriptionArea.getVisibility() == View.VISIBLE) {
            next.setVisible(false);
            submit.setVisible(true);
            done.setVisible(false);

            if (TextUtils.isEmpty(inputDescriptionArea.getText())) {
                submit.setEnabled(false);
            }
        } else if (requestSuccessful.getVisibility() == View.VISIBLE) {
            done.setVisible(true);
            submit.setVisible(false);
            next.setVisible(false);
        } else {
            done.setVisible(false);
            submit.setVisible(false);
            next.setVisible(selectedCategories.size() > 0 && downloadLogsView.getVisibility() != View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.toolbar_title_next_button:
                // Records the chosen ids before moving on; they later become the ticket's
                // categories array.
                currentTransaction.setTicketCategories(selectedCategories);
                showEnterDescriptionStep();
                break;

            case R.id.toolbar_title_submit_button:
                // Uses the description box's window token, so the box must exist before Submit is
                // handled.
                hideKeyboard();

                if (inputDescriptionArea != null) {
                    currentTransaction.setDescription(inputDescriptionArea.getText().toString());
                }

                // The email is resolved in order: one already in the transaction (from the dialog
                // or a resumed run), then the logged-in user's email with "name" as the username,
                // otherwise a dialog asks for it and onOk continues the flow.
                final String userEmail = currentTransaction.getUserEmail();
                if (Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                    downloadLogsFromDevice();
                } else {
                    final ParseUser parseUser = ParseUser.getCurrentUser();
                    if (parseUser != null) {
                        currentTransaction.setUsername(parseUser.getString("name"));
                        currentTransaction.setUserEmail(parseUser.getEmail());
                        downloadLogsFromDevice();
                    } else {
                        final SupportEditInputDialog grabEmailDialog = SupportEditInputDialog.newInstance(GET_EMAIL_SUPPORT_REQUEST,
                                getString(R.string.enter_email), getString(R.string.email),
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
                        Utils.showDialog(grabEmailDialog, getSupportFragmentManager(), GET_EMAIL_SUPPORT_REQUEST, true);
                    }
                }

                break;

            case R.id.toolbar_title_done_button:
                // Done leaves the flow for the home screen.
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                break;

            default:
                // Other items, such as the Up arrow, fall through to the base class.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * When the controller's Wi-Fi is connected, shows the progress view, cancels any earlier task
     * and starts a new one. Otherwise it records, through setStartingIntent, an intent for this
     * activity carrying the resume extra and shows the Wi-Fi dialog; when the activity is later
     * started with that intent, handleIntent takes the resume path.
     */
    private void downloadLogsFromDevice() {
        if (isArtooWifiConnected()) {
            resetViews();
            // Rebuilding the menu here, with the download view about to show, leaves no Next,
            // Submit or Done during the download.
            supportInvalidateOptionsMenu();
            updateTitle(R.string.title_support_connect_to_solo_title);

            downloadLogsView.setVisibility(View.VISIBLE);

            // cancel(true) may interrupt the old task's thread. Its results only reach an activity
            // through its weak reference.
            if (downloadTask != null)
                downloadTask.cancel(true);

            downloadTask = new DownloadLogs(this);
            downloadTask.execute();
        } else {
            setStartingIntent(new Intent(getApplicationContext(), LogTicketActivity.class)
                    .putExtra(EXTRA_SUPPORT_DOWNLOAD_LOGS, true));
            requestSoloConnection();
        }
    }

    @Override
    public void updateTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void updateTitle(@StringRes int titleResId) {
        if (titleView != null) {
            titleView.setText(titleResId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The download goes on while the screen is away, and ends with the screen.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Called from DownloadLogs.onPostExecute on the main thread. A null file covers every failure:
     * no activity, no storage, nothing downloaded, or zipping failed.
     */
    public void taskCompletionResult(File zipFile) {
        resetViews();

        if (zipFile != null) {
            currentTransaction.setLogsFilePath(zipFile.getAbsolutePath());

            downloadProgress.setProgress(MAX_PROGRESS);

            queueSupportTicket();
        } else {
            displayErrorPage();
        }
    }

    /**
     * Leaves only the failure view showing.
     */
    private void displayErrorPage() {
        resetViews();

        requestFailed.setVisibility(View.VISIBLE);
    }

    /**
     * Merges the user data from the transaction with the firmware versions, serial and MAC
     * addresses from VehicleInfo into one entry, stores it and kicks the dispatcher service.
     * onSkip also reaches this without a download, so the logs path is whatever the transaction
     * holds.
     */
    private void queueSupportTicket() {
        final VehicleInfo vehicleInfo = soloApp.getVehicleInfo();

        final SoloDbContract.SupportTickets.Entry supportTicketEntry = new SoloDbContract.SupportTickets.Entry();
        supportTicketEntry.username = currentTransaction.getUsername();
        supportTicketEntry.userEmail = currentTransaction.getUserEmail();
        supportTicketEntry.subject = "";
        supportTicketEntry.message = currentTransaction.getDescription();
        supportTicketEntry.pixhawkVersion = vehicleInfo.getPixhawkVersion();
        supportTicketEntry.gimbalVersion = vehicleInfo.getGimbalVersion();
        supportTicketEntry.sololinkVersion = vehicleInfo.getVehicleVersion();
        supportTicketEntry.controllerVersion = vehicleInfo.getControllerVersion();
        supportTicketEntry.pixhawkSerial = vehicleInfo.getPixhawkSerial();
        supportTicketEntry.logsFilePath = currentTransaction.getLogsFilePath();
        // The list of ids becomes a JSON array, e.g. [3, 7].
        supportTicketEntry.categories = new JSONArray(currentTransaction.getTicketCategories());
        supportTicketEntry.soloMacAddress = vehicleInfo.getVehicleMacAddress();
        supportTicketEntry.artooMacAddress = vehicleInfo.getControllerMacAddress();

        soloDb.queueSupportTicket(supportTicketEntry);
        BackgroundRunnerService.kickStartSupportTicketDispatcher(getApplicationContext());
        Timber.i("Queued support ticket to the database.");

        // The ticket is already queued either way; connectivity only chooses between the
        // "complete" and "queued, needs internet" messages.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            updateTitle(R.string.support_complete_button_text);
            generatedSupportTicketTitle.setText(R.string.support_complete_button_text);
            followupSupportMessage.setText(R.string.support_follow_up_email_label);
        } else {
            updateTitle(R.string.support_queued_button_text);
            generatedSupportTicketTitle.setText(R.string.support_queued_button_text);
            followupSupportMessage.setText(R.string.support_ticket_needs_internet);
        }

        requestSuccessful.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Builds a GET with the server header pair and the device language as the locale query, e.g.
     * "?locale=en", and runs it off the main thread; the answer arrives in onHttpResponse.
     */
    private void fetchCategories() {
        final Pair<String, String> headerInfo = NetworkUtils.getTakeoffServerHeader();
        final Request httpGet = new Request.Builder().header(headerInfo.first, headerInfo.second)
                .url(NetworkUtils.url("https://takeoff.solo.example/" + SOLO_SUPPORT_CATEGORIES_URL_PATH + "?locale=" + Locale.getDefault().getLanguage()))
                .build();
        Timber.i("Checking for support number information @ %s", httpGet.url());
        new PerformHttpRequest(this, FETCH_CATEGORIES_REQUEST).execute(httpGet);
    }

    /**
     * A null body means no network, a non-success status or an I/O error, as PerformHttpRequest
     * returns null for all three.
     */
    private void onHttpResponse(int requestType, String responseBody) {
        switch (requestType) {
            case FETCH_CATEGORIES_REQUEST:
                if (responseBody == null) {
                    // In case of server connection error, read the cached data from the preferences.
                    processJsonResponse(appPreferences.getPrefSupportCategories());
                } else {
                    // Only a body that parses replaces the cache, so the fallback always holds the
                    // latest good server answer.
                    if (processJsonResponse(responseBody)) {
                        appPreferences.setPrefSupportCategories(responseBody);
                    }
                }

                onCategoriesUpdated();
                break;
        }
    }

    /**
     * Shows the list even when nothing was parsed.
     */
    private void onCategoriesUpdated() {
        Timber.d("Updated support categories information");

        if (supportCategories != null) {
            supportCategories.getAdapter().notifyDataSetChanged();
            supportCategories.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides all five step views; each caller then shows the single view for its step.
     */
    private void resetViews() {
        if (supportCategories != null) {
            supportCategories.setVisibility(View.GONE);
        }

        if (inputDescriptionArea != null) {
            inputDescriptionArea.setVisibility(View.GONE);
        }

        if (downloadLogsView != null) {
            downloadLogsView.setVisibility(View.GONE);
        }

        if (requestSuccessful != null) {
            requestSuccessful.setVisibility(View.GONE);
        }

        if (requestFailed != null) {
            requestFailed.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the description box, and rebuilding the menu swaps Next for Submit.
     */
    private void showEnterDescriptionStep() {
        resetViews();
        updateTitle(R.string.label_support_issue_Description);
        inputDescriptionArea.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the Wi-Fi settings dialog; its listener callbacks come back to this activity, e.g.
     * onSkip queues the ticket without logs.
     */
    private void requestSoloConnection() {
        WifiSettingsAccessDialogFragment dialogFrag = new WifiSettingsAccessDialogFragment();
        dialogFrag.show(getSupportFragmentManager(), "Wifi settings access");
    }


    /**
     * Holds the activity weakly so a pending request does not keep a closed screen alive. Only the
     * first Request passed to execute is used.
     */
    private static class PerformHttpRequest extends AsyncTask<Request, Void, String> {

        private final WeakReference<LogTicketActivity> activityRef;
        private final int requestType;

        private PerformHttpRequest(LogTicketActivity activity, int requestType) {
            this.activityRef = new WeakReference<>(activity);
            this.requestType = requestType;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Request... params) {
            // If the activity has been collected, the request is not made at all.
            final LogTicketActivity activity = activityRef.get();
            if (activity != null) {
                final Context context = activity.getApplicationContext();

                // Without a network the call is not attempted, so onHttpResponse falls back to the
                // cached categories.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    final Request request = params[0];
                    final OkHttpClient httpClient = NetworkUtils.getHttpClient(context, true);

                    try {
                        final Response response = httpClient.newCall(request).execute();
                        // The body is read before the status check so failed responses can still
                        // be logged with their text.
                        final String responseBody = response.body().string();
                        if (response.isSuccessful()) {
                            Timber.i("Http request succeed: %s", responseBody);
                            return responseBody;
                        } else {
                            Timber.w("Http request failed: %d, %s", response.code(), responseBody);
                        }

                    } catch (IOException e) {
                        Timber.e(e, "Error occurred while performing http request.");
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String responseBody) {
            // Delivers the result on the main thread only if the activity still exists.
            final LogTicketActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHttpResponse(requestType, responseBody);
            }
        }
    }

    /**
     * Empties the support folder, downloads controller logs and, when the vehicle link is up,
     * vehicle logs, adds the app's own log files, and zips the folder. Any failure ends in a null
     * result, which the activity shows as the error page.
     */
    private static class DownloadLogs extends AsyncTask<Void, Integer, File> {
        private WeakReference<LogTicketActivity> weakActivity;
        /**
         * Running count over both lists, so vehicle files continue after controller files: with 4
         * controller files, the first vehicle file is number 5. It counts files attempted, while
         * progress is published only on success.
         */
        private int fileNumber;

        private DownloadLogs(LogTicketActivity activity) {
            this.weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the bar is indeterminate and the
            // count is zero before any file is fetched.
            setUpProgressBar();
        }

        @Override
        protected File doInBackground(Void... params) {
            Timber.d("Downloading the logs from Artoo and Solo");
            try {
                final LogTicketActivity activity = weakActivity.get();
                if (activity == null) {
                    return null;
                }

                // Null when external storage is unavailable, which ends the task with no zip.
                final File logPath = activity.getExternalFilesDir(null);
                if (logPath == null) {
                    return null;
                }

                final File supportLogDir = new File(logPath + SUPPORT_LOG_FOLDER);

                // Old logs are removed so they cannot end up in the new zip. Only direct children
                // are deleted, and delete leaves non-empty subfolders in place.
                boolean logDirPreExisted = supportLogDir.exists();

                //delete the files in the existing folder to get rid of all the old logs
                if (logDirPreExisted) {
                    final File[] children = supportLogDir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            child.delete();
                        }
                    }
                }

                // mkdirs is only tried when the folder was absent; if it fails, nothing is
                // downloaded and the task returns null.
                if (logDirPreExisted || supportLogDir.mkdirs()) {
                    boolean artooStatus = downloadFileFromDevice(ARTOO_FILE_LIST, supportLogDir, activity.artooConnection,
                            NUMBER_OF_RETRIES);
                    Timber.d("Download artoo logs successful: %s", artooStatus);

                    boolean soloStatus = false;
                    // Controller logs are always tried; vehicle logs only when isLinkConnected
                    // reports the link up.
                    if (activity.isLinkConnected()) {
                        soloStatus = downloadFileFromDevice(SOLO_FILE_LIST, supportLogDir, activity.soloConnection,
                                NUMBER_OF_RETRIES);
                    }
                    Timber.d("Download solo logs successful: %s", soloStatus);

                    // Either side succeeding is enough to build a zip.
                    final boolean downloadSuccessful = artooStatus || soloStatus;
                    if (!downloadSuccessful) {
                        return null;
                    }

                    // The app's previous and current log files are added next to the device logs.
                    final SoloApp soloApp = ((SoloApp) activity.getApplication());
                    copyLogFile(supportLogDir, soloApp.getPreviousLogFile());
                    copyLogFile(supportLogDir, soloApp.getCurrentLogFile());

                    try {
                        // Placed in the parent folder so the zip is not inside the folder being
                        // compressed; the millisecond timestamp keeps names unique between runs.
                        final File zipFile = new File(supportLogDir.getParent(), "logs_" + System.currentTimeMillis() + ".zip");
                        ZipUtils.zipDir(zipFile, supportLogDir, "");
                        Timber.i("Compressed logs @ %s", zipFile.getAbsolutePath());
                        return zipFile;
                    } catch (IOException e) {
                        Timber.e("Unable to compress logs. ", e);
                    }
                }

            } catch (IOException e) {
                // IOException can come from downloadFileFromDevice, whose signature declares it.
                Timber.e("Unable to download the file to the phone.", e);
            } catch (NullPointerException e) {
                Timber.e("Unable to create file path. ", e);
            }

            return null;
        }

        /**
         * Skips an empty path or anything that is not a regular file; a failed copy is only logged
         * and does not stop the zip.
         */
        private void copyLogFile(File destFolder, String logPath) {
            if (!TextUtils.isEmpty(logPath)) {
                final File logFile = new File(logPath);
                if (logFile.isFile()) {
                    final File logDest = new File(destFolder, logFile.getName());
                    try {
                        Utils.copyFile(logFile, logDest);
                    } catch (IOException e) {
                        Timber.e("Unable to copy previous log file %s to %s", logPath, logDest.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * The first successful file switches the bar from indeterminate to determinate. The max is
         * recomputed on every update from the link state.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            final LogTicketActivity activity = weakActivity.get();
            if (activity != null) {
                activity.downloadProgress.setIndeterminate(false);
                activity.downloadProgress.setMax(getTotalFilesToDownload());
                activity.downloadProgress.setProgress(progress[0]);
            }
        }

        /**
         * Hands the zip, or null, to taskCompletionResult if the activity still exists.
         */
        @Override
        protected void onPostExecute(File file) {
            Timber.d("Download logs successful: %s", file != null);
            final LogTicketActivity activity = weakActivity.get();
            if (activity != null) {
                activity.taskCompletionResult(file);
            }
        }

        /**
         * With the current lists this is 4 files when only the controller is reachable, or 4 + 8 =
         * 12 with the vehicle link up.
         */
        private int getTotalFilesToDownload() {
            final LogTicketActivity activity = weakActivity.get();
            return activity.isLinkConnected()
                    ? ARTOO_FILE_LIST.size() + SOLO_FILE_LIST.size()
                    : ARTOO_FILE_LIST.size();
        }

        /**
         * Resetting fileNumber here keeps progress from running on from an earlier run's count.
         */
        private void setUpProgressBar() {
            final LogTicketActivity activity = weakActivity.get();
            if (activity != null) {
                activity.downloadProgress.setIndeterminate(true);
                fileNumber = 0;
            }
        }

        /**
         * Tries each remote file up to numberOfRetries times and stops retrying after the first
         * success. Returns true if any file in the list arrived. An IOException stops the
         * remaining files of this list, but earlier successes still count.
         */
        private boolean downloadFileFromDevice(List<String> fileList, File localLogPath, SshConnection connection, int numberOfRetries) throws IOException {
            final LogTicketActivity activity = weakActivity.get();
            boolean downloadSuccessful = false;
            if (activity != null) {
                try {
                    for (String remoteFile : fileList) {
                        fileNumber++;
                        for (int i = 0; i < numberOfRetries; i++) {
                            boolean downloadFileFromLink = connection.downloadFile(
                                    localLogPath.getAbsolutePath(), remoteFile);
                            // Accumulates over the whole list, so one good file makes the list
                            // count as downloaded.
                            downloadSuccessful = downloadSuccessful || downloadFileFromLink;
                            if (downloadFileFromLink) {
                                Timber.d("Successfully downloaded file %s. FileNumber: %s of %s", remoteFile, fileNumber, getTotalFilesToDownload());
                                publishProgress(fileNumber);
                                break;
                            } else {
                                Timber.w("Unable to download file " + remoteFile + " to the phone. Trying again");
                                // A failed attempt's local file is deleted before the next try.
                                File file = new File(localLogPath, remoteFile);
                                file.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    Timber.e("Unable to download file", e);
                }

                Timber.i("Logs were downloaded to the device");
            } else {
                Timber.i("Logs were downloaded to the device, reference to activity could not be obtained");
            }


            return downloadSuccessful;
        }
    }

    /**
     * Appends every category object found to categoriesList. Returns true for a non-empty body
     * that parses as a JSON object, even one without "results". On a parse error it loads the
     * cached body instead, unless that is the body that just failed, so the recursion goes at most
     * one level deep. It then returns false so the bad body is never cached.
     */
    private boolean processJsonResponse(String response) {
        boolean result = true;
        if (!response.isEmpty()) {

            Timber.d("Server responded with: " + response);

            try {
                final JSONObject reader = new JSONObject(response);
                JSONArray categories = reader.optJSONArray(JSON_SUPPORT_ARRAY_TAG);

                if (categories != null) {

                    final int numberOfCategories = categories.length();
                    for (int arrayIndex = 0; arrayIndex < numberOfCategories; arrayIndex++) {

                        // Array entries that are not objects are skipped.
                        JSONObject category = categories.optJSONObject(arrayIndex);
                        if (category != null) {
                            categoriesList.add(new SupportCategories(category));
                        }
                    }
                } else {
                    Timber.d("No available videoThumbnailList to download.");
                }
            } catch (JSONException e) {
                Timber.w("JSON Response likely malformed.", e);
                // Fall back to the cached categories, unless they are what just failed to parse.
                final String cachedResponse = appPreferences.getPrefSupportCategories();
                if (!response.equals(cachedResponse)) {
                    processJsonResponse(cachedResponse);
                }
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A valid address is stored and the download starts. An invalid one only shows a toast, so the
     * user must press Submit again to retry.
     */
    @Override
    public void onOk(String tag, CharSequence data) {
        switch (tag) {
            case GET_EMAIL_SUPPORT_REQUEST:
                if (Patterns.EMAIL_ADDRESS.matcher(data).matches()) {
                    currentTransaction.setUserEmail(data.toString());
                    downloadLogsFromDevice();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.warning_invalid_email, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onCancel(String tag) {
    }

    /**
     * Queues the ticket straight away without downloading logs.
     */
    @Override
    public void onSkip() {
        resetViews();
        queueSupportTicket();
    }

    @Override
    public void onAccessSettings() {

    }

    /**
     * Used before Submit acts so the keyboard does not cover the progress or result views.
     */
    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputDescriptionArea.getWindowToken(), 0);
    }

    /**
     * One support category parsed from a server object. The opt getters give defaults for missing
     * fields instead of throwing, and the locale is built from the language string.
     */
    public static class SupportCategories {

        private final int id;
        private final String category;
        private final String zenDeskCategory;
        private final Locale locale;

        public SupportCategories(JSONObject result) {
            this.id = result.optInt(JSON_SUPPORT_CATEGORY_ID);
            this.category = result.optString(JSON_SUPPORT_CATEGORY_NAME);
            this.zenDeskCategory = result.optString(JSON_SUPPORT_ZENDESK_TAG);
            this.locale = new Locale(result.optString(JSON_SUPPORT_CATEGORY_LOCALE));
        }

        public String getCategory() {
            return category;
        }
    }


}
