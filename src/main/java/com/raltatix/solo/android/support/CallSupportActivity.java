/*
 * Shows support phone numbers fetched from the takeoff web server and lets the user call or copy
 * one. onCreate binds phoneList to a RecyclerView and starts FetchSupportInfo. That task runs
 * fetchSupportNumbers off the main thread and passes the reply to processJsonResponse on the main
 * thread. A good reply is parsed into phoneList and cached in AppPreferences; a failed fetch or an
 * unparsable reply falls back to the cached text, and then the adapter is told to redraw. Tapping
 * a card stores that entry's number in supportPhoneNumber and opens a popup menu, and
 * onMenuItemClick acts on the stored number.
 */
package com.raltatix.solo.android.support;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.adapter.PhoneListAdapter;
import com.raltatix.solo.android.fragment.TitleUpdater;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.Utils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CallSupportActivity extends AppCompatActivity implements TitleUpdater, PhoneListAdapter.CardListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Path appended to the server base URL in fetchSupportNumbers.
     */
    private final static String SOLO_SUPPORT_CONTACT_URL_PATH = "support_contact/";

    /**
     * Keys read from the server's JSON reply: the top-level array, then for each entry the region,
     * the phone array, the number field inside each phone object, and the hours.
     */
    public static final String JSON_SUPPORT_ARRAY_TAG = "results";
    public static final String JSON_SUPPORT_REGION_NAME = "region_name";
    public static final String JSON_SUPPORT_PHONES_ARRAY = "phone_number";
    public static final String JSON_SUPPORT_PHONE_TAG = "number";
    public static final String JSON_SUPPORT_HOURS = "hours";

    /**
     * Set in onCreate before the fetch starts, because both the success path and the fallback path
     * read or write the cached reply through it.
     */
    private AppPreferences appPreferences;

    /**
     * Backing list handed to the adapter in onCreate; in this class it is only appended to, by
     * processJsonResponse, and never cleared.
     */
    private final List<SupportInformation> phoneList = new ArrayList<>();
    private RecyclerView supportPhoneNumbers;

    /**
     * Number from the last tapped card; onMenuItemClick reads it after the user picks from the
     * popup, so it must be set before the menu is shown.
     */
    private String supportPhoneNumber;

    private TextView titleView;

    @Override
    public void onCardClicked(int position, PhoneListAdapter.PhoneNumberViewHolder viewHolder) {
        final Context context = getApplicationContext();
        if (context != null) {
            // The entry's number can be null if its JSON was malformed, because SupportInformation
            // leaves fields unset on a parse error.
            supportPhoneNumber = phoneList.get(position).getPhoneNumber();
            // The popup is anchored to the view the view holder supplies, and this activity
            // receives the chosen item.
            PopupMenu customerSupportPopupMenu = new PopupMenu(this, viewHolder.getPopUpMenuAnchorView());
            customerSupportPopupMenu.setOnMenuItemClickListener(this);
            customerSupportPopupMenu.inflate(R.menu.menu_call_support);
            customerSupportPopupMenu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.call_customer_support:
            {
                Utils.callIfPossible(getApplicationContext(), supportPhoneNumber);
                break;
            }

            case R.id.copy_support_number:
            {
                final String labelSupportPhoneCopyString = "Drone Support phone number";
                // Copies the number under a fixed clipboard label, then also shows it in a dialog
                // so the user can read it.
                Utils.copyToClipboard(getApplicationContext(), labelSupportPhoneCopyString, supportPhoneNumber);

                //Display a dialog with the phone number
                final OkDialog callDialog = OkDialog.newInstance(getApplicationContext(),
                        getString(R.string.label_call_customer_support),
                        getString(R.string.label_please_call, supportPhoneNumber));

                callDialog.show(getSupportFragmentManager(), "Simple support call dialog");
                break;
            }
        }
        return false;
    }

    /**
     * One support contact: a region, a single phone number and working hours.
     */
    public static class SupportInformation {

        private String region;
        private String phoneNumber;
        private String workHours;

        public String getRegion() {
            return region;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getWorkHours() {
            return workHours;
        }

        public SupportInformation(String region, String phoneNumber, String workHours){
            this.region = region;
            this.phoneNumber = phoneNumber;
            this.workHours = workHours;
        }

        /**
         * Reads the phone array first, then the region, the hours and the first phone object's
         * number. On a JSONException the remaining fields stay null: a missing "hours" key leaves
         * region set but workHours and phoneNumber null, and a missing phone array leaves all
         * three null. Only index 0 of the phone array is used.
         */
        public SupportInformation(JSONObject jsonObject){
            try {
                JSONArray phoneNumbers = jsonObject.getJSONArray(JSON_SUPPORT_PHONES_ARRAY);

                this.region = jsonObject.getString(JSON_SUPPORT_REGION_NAME);
                this.workHours = jsonObject.getString(JSON_SUPPORT_HOURS);
                this.phoneNumber = phoneNumbers.getJSONObject(0).getString(JSON_SUPPORT_PHONE_TAG);
            } catch (JSONException e) {
                Timber.e("Unable to load JSON object. Object likely to be malformed", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_support_activity);

        //set the window title
        titleView = (TextView) findViewById(R.id.toolbar_title);
        // Runs after titleView is found, since updateTitle ignores calls while it is null.
        updateTitle(R.string.label_call_customer_support);

        appPreferences = AppPreferences.getInstance(getApplicationContext());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar_centered_title);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The title is shown in titleView, so the toolbar's own title is hidden; the home
            // button acts as up.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        supportPhoneNumbers = (RecyclerView) findViewById(R.id.support_number_containers);
        supportPhoneNumbers.setHasFixedSize(true);

        // Use a linear layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        supportPhoneNumbers.setLayoutManager(layoutManager);

        final PhoneListAdapter adapter = new PhoneListAdapter(phoneList, this);
        supportPhoneNumbers.setAdapter(adapter);

        // The fetch runs off the main thread; onPostExecute parses the reply into the list and redraws it.
        new FetchSupportInfo(this).execute();
    }

    /**
     * Holds the activity only through a WeakReference, so a pending request does not keep a
     * finished activity alive. Once the reference is cleared, doInBackground returns null and
     * onPostExecute does nothing.
     */
    private static class FetchSupportInfo extends AsyncTask<Void, Void, String> {

        private WeakReference<CallSupportActivity> weakActivity;

        private FetchSupportInfo(CallSupportActivity activity){
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            CallSupportActivity activity = weakActivity.get();
            return activity != null ? activity.fetchSupportNumbers() : null;

        }

        @Override
        protected void onPostExecute(String result) {
            CallSupportActivity activity = weakActivity.get();
            if (activity != null) {
                // A null result (no network, an error status or an IOException), or a reply that
                // neither parses nor falls back to the cache, goes to onSupportInfoFailed, which
                // tries the cache again.
                if (result != null && activity.processJsonResponse(result)) {
                    activity.onSupportInfoUpdated();
                }
                else {
                    activity.onSupportInfoFailed();
                }
            }
        }
    }

    // Make a request to the Solo take off web server to check for any available support information
    // The returned JSON has a "results" array; each entry holds a "region_name", a "phone_number"
    // array of objects with a "number" field, and the support "hours".
    // returns the reply on success, null otherwise
    private String fetchSupportNumbers() {

        Context context = getApplicationContext();
        String jsonResponse = null;
        // Without a context or a network connection, no request is made and null is returned.
        if (context != null && NetworkUtils.isNetworkAvailable(context)) {
            Response response;
            com.squareup.okhttp.Call call;
            Request httpGet;

            try {
                OkHttpClient httpClient = NetworkUtils.getHttpClient(context, true);

                final Pair<String, String> headerInfo = NetworkUtils.getTakeoffServerHeader();

                // The request carries the takeoff server header pair and targets the base URL plus
                // SOLO_SUPPORT_CONTACT_URL_PATH.
                httpGet = new Request.Builder()
                        .header(headerInfo.first, headerInfo.second)
                        .url(NetworkUtils.url("https://takeoff.vendor.example/" + SOLO_SUPPORT_CONTACT_URL_PATH))
                        .build();

                Timber.i("Checking for support number information @ " + httpGet.url());

                call = httpClient.newCall(httpGet);
                // execute blocks until the server answers, which is why this method is only called
                // from doInBackground.
                response = call.execute();

                if (response.isSuccessful()) {
                    jsonResponse = response.body().string();
                }
                else {
                    Timber.i("No response was obtained from the server. Status Code: "+response.code());
                    // On an error status the body is never read, so it is closed here.
                    response.body().close();
                }
            } catch (IOException e) {
                Timber.e("Unable to access firmware server.", e);
            }
        }
        return jsonResponse;
    }

    /**
     * Redraws the list from phoneList, which the adapter was given in onCreate.
     */
    private void onSupportInfoUpdated() {
        Timber.i("Updated contact information");

        if (supportPhoneNumbers != null) {
            supportPhoneNumbers.getAdapter().notifyDataSetChanged();
        }
    }

    private void onSupportInfoFailed() {
        // Loads the cached reply from AppPreferences and redraws whatever its result, even when
        // the cache yields no entries.
        processJsonResponse(appPreferences.getPrefSupportInfo());
        onSupportInfoUpdated();
    }

    /**
     * Appends one SupportInformation per object in "results". It never clears phoneList, so each
     * call adds to what is already there. Empty text returns false. A reply without "results"
     * still counts as success with nothing added. Array items that are not objects are skipped.
     * Text that reads as a JSON object is cached, so a malformed reply leaves the last good one.
     */
    private boolean processJsonResponse(String jsonResponse){
        boolean success = false;
        if (!jsonResponse.isEmpty()) {
            Timber.i("Server responded with: " + jsonResponse);
            JSONArray contactNumbers;
            try {
                JSONObject contactJSON = new JSONObject(jsonResponse);
                // Cached before "results" is checked, so an object without that array still
                // replaces the previously cached reply.
                appPreferences.setPrefSupportInfo(jsonResponse);
                contactNumbers = contactJSON.optJSONArray(JSON_SUPPORT_ARRAY_TAG);
                if (contactNumbers != null) {
                    int numberOfContacts = contactNumbers.length();

                    for (int i = 0; i < numberOfContacts; i++) {
                        JSONObject contactNumber = contactNumbers.optJSONObject(i);
                        if (contactNumber != null) {
                            phoneList.add(new SupportInformation(contactNumber));
                        }
                    }
                }
                else {
                    Timber.i("No available contact numbers.");
                }
                // Reached for any text that parses as an object, whether or not it had entries.
                success = true;

            } catch (JSONException e) {
                Timber.e(e, "JSON Response likely malformed.");
                // Fall back to the cached info, unless it is the same malformed text
                final String cachedResponse = appPreferences.getPrefSupportInfo();
                // If the cached text is also malformed, the nested call finds it equal to the
                // cache and returns false, so the fallback goes at most one level deep.
                success = !jsonResponse.equals(cachedResponse) && processJsonResponse(cachedResponse);
            }
        }
        return success;
    }

    @Override
    public void updateTitle(CharSequence newTitle) {
        // Does nothing until onCreate has found the title view.
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    @Override
    public void updateTitle(@StringRes int newTitleId) {
        if (titleView != null) {
            titleView.setText(newTitleId);
        }
    }
}
