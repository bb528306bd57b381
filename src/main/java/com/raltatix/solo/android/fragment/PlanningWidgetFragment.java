/*
 * Shows a planning card with weather, a place name for the device's location, a safety-advisory
 * title banner and an embedded PlanningMapFragment, and opens PlanningMapActivity when the card or
 * map is tapped. onStart starts the Google API client manager, calls refreshData and registers a
 * network-state receiver that refreshes again; onStop cancels work and unregisters. A fetch queues
 * a task on the client manager that reads the last known location and starts three static
 * AsyncTasks: weather, reverse geocoding and advisories. Each task holds the fragment only through
 * a weak reference and reports back through a fragment method. Weather JSON is kept in
 * AppPreferences with a last-update time and a place name added to it, so data under five minutes
 * old is shown without a request.
 */
package com.raltatix.solo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.raltatix.services.android.lib.util.googleApi.GoogleApiClientManager;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.planning.PlanningMapActivity;
import com.raltatix.solo.android.planning.PlanningMapFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.airmap.AirmapDataLoader;
import com.raltatix.solo.android.util.airmap.AirmapDataUtils;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Also serves as the PlanningMapListener of the embedded map fragment, but it ignores area events.
 */
public class PlanningWidgetFragment extends BaseFragment implements PlanningMapFragment.PlanningMapListener {

    /**
     * Only network-state changes are delivered to the receiver below, and its switch matches this
     * same action.
     */
    private final static IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    //Flag to show a no data connectivity warning on the first refresh if there is a data connectivity issue.
    private static boolean firstRefresh = true;

    /**
     * Evaluates to 300000 ms. processWeatherInfo adds it to the stored update time to decide
     * whether the cached weather is still usable.
     */
    private final static int WEATHER_REQUEST_OBSOLETE_TIME_FRAME = 1000 * 60 * 5; //5 minutes

    /**
     * Tracks changes to the system's network state.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any network-state change triggers a refresh. Once the first refresh has happened, an
            // offline state leaves the current display unchanged instead of showing the warning.
            switch (intent.getAction()) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    refreshData(firstRefresh);
                    break;
            }
        }
    };

    private View widgetMapContainer;
    private View noConnectivityView;
    private View refreshingDataView;
    private View weatherInfoView;
    private View dataLoadingPanel;
    private View noLocationView;
    private TextView weatherLocation;
    private TextView widgetTitle;
    private TextView windSpeed;
    private TextView precipitationChances;
    private TextView temperature;
    /**
     * Created on the thread that builds the fragment and handed to GoogleApiClientManager in
     * onViewCreated.
     */
    private Handler handler = new Handler();
    private AppPreferences appPrefs;
    private GoogleApiClientManager gapiClientManager;
    /**
     * The latest weather, geocoding and advisory tasks are kept so that a new fetch can cancel the
     * previous one of the same kind.
     */
    private WeatherFetcher weatherAsyncTask;
    private GeoLocationFetcher geoAsycnTask;
    private SafetyAdvisoriesFetcher advisoryAsyncTask;

    /**
     * Both keys are added to the server's weather object before it is stored, so the stored JSON
     * mixes server fields with these local ones.
     */
    private static final String JSON_LABEL_WEATHER_LOCATION_NAME = "weather_location_name";
    private static final String JSON_LABEL_WEATHER_LAST_UPDATE = "weather_last_update";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_planning_widget, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The manager is built here with the location API only, and onStart/onStop start and stop
        // it. fetchWeatherTask relies on it to supply the Google API client.
        gapiClientManager = new GoogleApiClientManager(getContext(), handler, new Api[]{LocationServices.API});

        view.findViewById(R.id.planning_widget).setOnClickListener(startPlanningActivity);

        widgetTitle = (TextView) view.findViewById(R.id.planning_widget_title);
        widgetTitle.setText(R.string.label_planning_widget_title);

        dataLoadingPanel = view.findViewById(R.id.data_loading_panel);
        refreshingDataView = view.findViewById(R.id.refresh_data_info);

        noConnectivityView = view.findViewById(R.id.no_connectivity_warning);
        // Retries the whole refresh. firstRefresh is already false by the time this can be
        // clicked, so if the network is still down the panel simply stays as it is.
        noConnectivityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData(firstRefresh);
            }
        });

        noLocationView = view.findViewById(R.id.no_location_warning);
        // A missing location is retried by asking for a new fetch directly. The cache check and
        // map setup in refreshData are skipped.
        noLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchWeatherInformationFromServer();
            }
        });


        weatherInfoView = view.findViewById(R.id.weather_info);
        windSpeed = (TextView) view.findViewById(R.id.weather_wind_speed);
        precipitationChances = (TextView) view.findViewById(R.id.weather_precipitation);
        temperature = (TextView) view.findViewById(R.id.weather_temperature);
        weatherLocation = (TextView) view.findViewById(R.id.weather_location);

        widgetMapContainer = view.findViewById(R.id.widget_map_container);

        final View widgetMap = view.findViewById(R.id.planning_widget_map);
        widgetMap.setOnClickListener(startPlanningActivity);

        // Must be set before onStart, because refreshData reads preferences through
        // processWeatherInfo.
        appPrefs = AppPreferences.getInstance(getContext());
    }

    /**
     * The null checks let this run before the views exist. Inside the loading-panel block the
     * other panel views are assumed to be found too, since they are all looked up together in
     * onViewCreated.
     */
    private void showNoConnectivity() {
        if (widgetTitle != null) {
            widgetTitle.setText(R.string.label_planning_widget_title);
            // Restores the default title and colour, replacing any advisory banner set by
            // onUserWarning.
            widgetTitle.setBackgroundResource(R.color.info_level);
        }

        if(dataLoadingPanel != null){
            dataLoadingPanel.setVisibility(View.VISIBLE);
            noConnectivityView.setVisibility(View.VISIBLE);
            refreshingDataView.setVisibility(View.GONE);
            noLocationView.setVisibility(View.GONE);
        }

        if(weatherInfoView != null)
            weatherInfoView.setVisibility(View.GONE);

        if (widgetMapContainer != null)
            widgetMapContainer.setVisibility(View.GONE);
    }

    /**
     * Leaves the weather info and map visibility as they are, and only swaps the loading panel to
     * the no-location message.
     */
    private void showNoLocation(){
        if(dataLoadingPanel != null){
            dataLoadingPanel.setVisibility(View.VISIBLE);
            noLocationView.setVisibility(View.VISIBLE);
            refreshingDataView.setVisibility(View.GONE);
            noConnectivityView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client manager is started before refreshData, which may queue fetchWeatherTask on
        // it.
        gapiClientManager.start();
        refreshData(firstRefresh);
        // The receiver is registered after the initial refresh and unregistered in onStop, so the
        // two calls stay paired across each start/stop cycle.
        getContext().registerReceiver(receiver, filter);
    }

    /**
     * The flag is cleared before the network check, so whatever the outcome, later calls see
     * firstRefresh as false.
     */
    private void refreshData(boolean showNoConnectivity) {
        Timber.i("Refreshing planning widget data");
        firstRefresh = false;
        // Offline with the flag false does nothing, so any weather and map already shown stay
        // visible.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            if (showNoConnectivity) {
                showNoConnectivity();
            }
        } else {
            // Online, the two warnings are hidden and the refreshing message is shown. The panel
            // itself stays visible until updateViews hides it.
            noConnectivityView.setVisibility(View.GONE);
            noLocationView.setVisibility(View.GONE);
            refreshingDataView.setVisibility(View.VISIBLE);

            // Either shows the cached weather at once or starts a server fetch, depending on its
            // age.
            processWeatherInfo();

            widgetMapContainer.setVisibility(View.VISIBLE);
            final FragmentManager fm = getChildFragmentManager();
            // The lookup keeps repeated refreshes from stacking extra map fragments; one is added
            // only the first time.
            Fragment mapFragment = fm.findFragmentById(R.id.planning_widget_map);
            if (mapFragment == null) {
                mapFragment = new PlanningMapFragment();
                fm.beginTransaction().add(R.id.planning_widget_map, mapFragment)
                    .commit();
            }
        }
    }

    /**
     * Cancelling with interruption means a cancelled AsyncTask calls onCancelled instead of
     * onPostExecute, so no late result reaches the views of a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(weatherAsyncTask != null){
            weatherAsyncTask.cancel(true);
            weatherAsyncTask = null;
        }

        if (advisoryAsyncTask != null) {
            advisoryAsyncTask.cancel(true);
            advisoryAsyncTask = null;
        }

        // Matches the registration in onStart; it is done before the client manager is stopped.
        getContext().unregisterReceiver(receiver);
        gapiClientManager.stopSafely();
    }

    /**
     * Shared by the whole card and the map view, so a tap on either opens the full planning
     * screen.
     */
    private final View.OnClickListener startPlanningActivity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), PlanningMapActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Uses the stored weather only while it is fresh. For example, if it was stored at time T, a
     * refresh at T+200000 ms shows it, while one at T+301000 ms fetches again.
     */
    private void processWeatherInfo(){
        try {
            JSONObject weatherJSONObject = new JSONObject(appPrefs.getPrefWeatherInfo());
            // The timestamp was stored as a number. getString returns its text form, which
            // parseLong reads back into milliseconds.
            final Long weatherLastUpdate = Long.parseLong(weatherJSONObject.getString(JSON_LABEL_WEATHER_LAST_UPDATE));

            final Long requestObsoleteTimeframe = weatherLastUpdate + WEATHER_REQUEST_OBSOLETE_TIME_FRAME;
            if (requestObsoleteTimeframe < System.currentTimeMillis())
                fetchWeatherInformationFromServer();
            else
                updateViews(weatherJSONObject);
        } catch (JSONException e) {
            // Stored text that is not valid JSON, or that lacks the timestamp key, ends up here
            // and triggers a fresh fetch instead of showing stale values.
            Timber.e("Invalid weather preference: " + e.getMessage());
            fetchWeatherInformationFromServer();
        }
    }

    /**
     * A null response, from no network, a failed status, an empty body or an error, or one without
     * a weather object, changes nothing. The loading panel then stays as it was.
     */
    private void onWeatherJSONRetrieved(JSONObject serverResponse){
        if (serverResponse != null) {
            final JSONObject weather = serverResponse.optJSONObject("weather");

            if (weather != null) {
                try {
                    // The fetch time is stamped into the object itself, so the cache check in
                    // processWeatherInfo can read it back from preferences.
                    weather.put(JSON_LABEL_WEATHER_LAST_UPDATE, System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The object is stored before the views are updated, so it replaces any earlier
                // stored weather, including a place name previously added by
                // updateWeatherLocation.
                appPrefs.setPrefWeatherInfo(weather.toString());
                updateViews(weather);
            }
        }
    }

    /**
     * Merges the geocoded name into whatever weather JSON is currently stored, then shows and
     * saves it. A null name, from no network, no address or a geocoder error, leaves everything
     * unchanged.
     */
    private void updateWeatherLocation(String locationName) {
        if(locationName != null) {
            try {
                JSONObject weatherJSONObject = new JSONObject(appPrefs.getPrefWeatherInfo());
                weatherJSONObject.put(JSON_LABEL_WEATHER_LOCATION_NAME, locationName);
                updateViews(weatherJSONObject);
                appPrefs.setPrefWeatherInfo(weatherJSONObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateViews(JSONObject jsonObject) {
        // getString and the views need an attached fragment, so results that arrive after
        // detachment are dropped.
        if (isAdded()) {
            if (dataLoadingPanel != null) {
                dataLoadingPanel.setVisibility(View.GONE);
            }

            if (weatherInfoView != null) {
                weatherInfoView.setVisibility(View.VISIBLE);
            }

            final int unitSystemType = appPrefs.getUnitSystemType();

            // Update the views for wind velocity, chance of rain, and temperature
            String windSpeedString, windDirectionString;
            String temperatureString, precipicationString;
            float temperatureValue, windSpeedValue, precipitationValue;
            // optJSONObject and optString return null and an empty string for missing keys, so
            // absent fields skip their view update instead of throwing.
            JSONObject windInfo = jsonObject.optJSONObject("wind");

            temperatureString = jsonObject.optString("temperature");
            precipicationString = jsonObject.optString("precipitation");
            // Metric values are shown as the server sent them. Imperial values are converted
            // first, and any other unit-system value updates only the location text below.
            switch (unitSystemType) {
                case UnitSystem.METRIC:
                    // Update the temperature
                    if (!TextUtils.isEmpty(temperatureString)) {
                        temperature.setText(getString(R.string.weather_temperature_metric, temperatureString));
                    }

                    // Update the wind velocity
                    if (windInfo != null) {
                        windDirectionString = windInfo.optString(("heading"));
                        windSpeedString = windInfo.optString("speed");

                        windSpeed.setText(getString(R.string.weather_wind_velocity_metric, windSpeedString, windDirectionString));
                    }

                    // Update the chances of rain
                    if (!TextUtils.isEmpty(precipicationString)) {
                        precipitationChances.setText(getString(R.string.weather_rain_metric, precipicationString));
                    }
                    break;

                case UnitSystem.IMPERIAL:
                    // Update the temperature
                    if (!TextUtils.isEmpty(temperatureString)) {
                        temperatureValue = Float.parseFloat(temperatureString);
                        // Celsius to Fahrenheit: for example, "20" becomes 20 × 1.8 + 32 = 68 and
                        // is shown as "68.0". String.format uses the default locale, so the
                        // decimal separator follows it.
                        temperatureValue = temperatureValue * (float) 1.80 + 32; //Convert to fahrenheit
                        temperatureString = String.format("%.1f", temperatureValue);
                        temperature.setText(getString(R.string.weather_temperature_imperial, temperatureString));
                    }

                    // Update the wind velocity
                    if (windInfo != null) {
                        windDirectionString = windInfo.optString(("heading"));

                        windSpeedString = windInfo.optString("speed");
                        if (!TextUtils.isEmpty(windSpeedString)) {
                            windSpeedValue = Float.parseFloat(windSpeedString);
                            // Divides by 1.60934, the kilometres-per-mile factor. For example,
                            // "16" gives 9.94, which "%.0f" rounds to "10". An empty speed is
                            // passed through unchanged.
                            windSpeedValue = (float) (windSpeedValue / 1.609340);
                            windSpeedString = String.format("%.0f", windSpeedValue);
                        }

                        windSpeed.setText(getString(R.string.weather_wind_velocity_imperial, windSpeedString, windDirectionString));
                    }

                    // Update the chances of rain
                    if (!TextUtils.isEmpty(precipicationString)) {
                        precipitationValue = Float.parseFloat(precipicationString);
                        // Divides by 2.54, the centimetres-per-inch factor. For example, "5.08"
                        // becomes "2.0" with one decimal place.
                        precipitationValue = (float) (precipitationValue / 2.54);
                        precipicationString = String.format("%.1f", precipitationValue);
                        precipitationChances.setText(getString(R.string.weather_rain_imperial, precipicationString));
                    }
                    break;
            }

            // An absent name yields an empty string, which clears the location label.
            String weatherLocationString = jsonObject.optString(JSON_LABEL_WEATHER_LOCATION_NAME);
            weatherLocation.setText(weatherLocationString);
        }
    }

    /**
     * A static class, so it holds no implicit reference to the fragment. The weak reference lets
     * the fragment be collected while the request runs.
     */
    private static class WeatherFetcher extends AsyncTask<Void, Void, JSONObject> {

        private Location location;
        private WeakReference<PlanningWidgetFragment> weakReference;

        private WeatherFetcher(PlanningWidgetFragment planningWidgetFragment, Location location){
            this.weakReference = new WeakReference<>(planningWidgetFragment);
            this.location = location;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // If the fragment is gone, null is returned. onPostExecute then finds no fragment
            // either and does nothing.
            final PlanningWidgetFragment planningWidgetFragment = weakReference.get();
            if(planningWidgetFragment == null)
                return null;

            // Runs the blocking HTTP request on the AsyncTask's worker thread.
            return planningWidgetFragment.fetchWeatherInformationRequest(location);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final PlanningWidgetFragment planningWidgetFragment = weakReference.get();
            if(planningWidgetFragment == null)
                return;

            // Runs on the main thread, where onWeatherJSONRetrieved can touch views and
            // preferences.
            planningWidgetFragment.onWeatherJSONRetrieved(result);
        }
    }

    /**
     * Reverse-geocodes the same location as the weather task, in parallel. Its result is merged
     * into the stored weather JSON as the place name.
     */
    private static class GeoLocationFetcher extends AsyncTask<Void, Void, String> {
        private Location location;
        private WeakReference<PlanningWidgetFragment> planningWidgetFragmentWeakReference;

        private GeoLocationFetcher(PlanningWidgetFragment planningWidgetFragment, Location location){
            planningWidgetFragmentWeakReference = new WeakReference<>(planningWidgetFragment);
            this.location = location;
        }

        @Override
        protected String doInBackground(Void... params) {
            final PlanningWidgetFragment planningWidgetFragment = planningWidgetFragmentWeakReference.get();
            if(planningWidgetFragment == null)
                return null;

            // Geocoder.getFromLocation can block on the network, which is why this runs in
            // doInBackground.
            return planningWidgetFragment.findCityForLocation(location);
        }

        @Override
        protected void onPostExecute(String cityName){
            final PlanningWidgetFragment planningWidgetFragment = planningWidgetFragmentWeakReference.get();
            if(planningWidgetFragment == null)
                return;

            planningWidgetFragment.updateWeatherLocation(cityName);
        }
    }

    /**
     * Only queues the task. The location is read when the client manager runs fetchWeatherTask
     * with its API client.
     */
    private void fetchWeatherInformationFromServer(){
        Timber.i("Refreshing weather information.");
        gapiClientManager.addTask(fetchWeatherTask);
    }

    private final GoogleApiClientManager.GoogleApiClientTask fetchWeatherTask = new GoogleApiClientManager.GoogleApiClientTask(){
        @Override
        protected void doRun() {
            // Only the last known location is used, and no new fix is requested. When none is
            // available, the no-location panel is shown, and tapping it queues this task again.
            final Location userLocation = LocationServices.FusedLocationApi.getLastLocation(getGoogleApiClient());
            if (userLocation == null) {
                showNoLocation();
            }
            else {
                // Each of the three tasks first cancels its predecessor, so only the latest
                // location's results are meant to update the card.
                if (weatherAsyncTask != null) {
                    weatherAsyncTask.cancel(true);
                }
                weatherAsyncTask = new WeatherFetcher(PlanningWidgetFragment.this, userLocation);
                weatherAsyncTask.execute();

                if (geoAsycnTask != null) {
                    geoAsycnTask.cancel(true);
                }
                geoAsycnTask = new GeoLocationFetcher(PlanningWidgetFragment.this, userLocation);
                geoAsycnTask.execute();

                if (advisoryAsyncTask != null) {
                    advisoryAsyncTask.cancel(true);
                }
                advisoryAsyncTask = new SafetyAdvisoriesFetcher(PlanningWidgetFragment.this, userLocation);
                advisoryAsyncTask.execute();
            }
        }
    };

    /**
     * Runs on a worker thread. It returns the parsed response, or null when offline, on a
     * non-success status, on an empty body, or on an I/O or JSON error, all of which
     * onWeatherJSONRetrieved ignores.
     */
    private JSONObject fetchWeatherInformationRequest(Location location){
        JSONObject weatherInfoJSON = null;
        if(NetworkUtils.isNetworkAvailable(getContext())){
            try {
                final OkHttpClient httpClient = NetworkUtils.getHttpClient();

                Request.Builder requestBuilder = new Request.Builder()
                        .header("X-API-Key", "YOUR_API_KEY")
                        .header("Content-Type", "application/json");

                // Asks for the status around the device's coordinates with weather included. The
                // coordinates come from the location passed in by the task.
                String weatherStatusUrl = NetworkUtils.url("https://api.airmap.io/data/v1/status?unique_id=YOUR_UNIQUE_ID&latitude="
                        + location.getLatitude() + "&longitude=" + location.getLongitude() + "&radius=10&weather=true");

                Timber.d("Checking for weatherInfo @ " + weatherStatusUrl);
                Request httpGet =  requestBuilder
                        .url(weatherStatusUrl)
                        .build();

                final Response response = httpClient.newCall(httpGet).execute();
                if (response.isSuccessful()) {
                    // Reading the full body as a string also consumes it. On the failure branch
                    // the body is closed explicitly instead.
                    final String jsonText = response.body().string();
                    if (!jsonText.isEmpty()) {
                        Timber.v("Server responded with: " + jsonText);
                        weatherInfoJSON = new JSONObject(jsonText);
                    }
                } else {
                    Timber.d("No response was obtained from the server. Status Code: " + response.code());
                    response.body().close();
                }

            } catch (IOException e) {
                Timber.e("Unable to access firmware server.", e);
            } catch (JSONException e) {
                Timber.e("Unable to parse the server response.", e);
            }
        }
        return weatherInfoJSON;
    }

    /**
     * Builds a label from the first address: "Austin, Texas" when both locality and admin area
     * exist, just "Texas" when only the area exists, or the feature name when neither does.
     */
    private String findCityForLocation(Location location){
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            return null;
        }

        final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        try {
            final StringBuilder geoLocBuilder = new StringBuilder();
            final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if(addresses != null && !addresses.isEmpty()){
                Address address = addresses.get(0);

                String city = address.getLocality();
                if(!TextUtils.isEmpty(city)){
                    geoLocBuilder.append(city);
                }

                String state = address.getAdminArea();
                if(!TextUtils.isEmpty(state)){
                    if(geoLocBuilder.length() > 0)
                        geoLocBuilder.append(", ");

                    geoLocBuilder.append(state);
                }

                // The feature name is a fallback only when neither city nor state was found. If it
                // is empty too, an empty string is returned rather than null.
                if(geoLocBuilder.length() == 0){
                    String featureName = address.getFeatureName();
                    if(!TextUtils.isEmpty(featureName))
                        geoLocBuilder.append(featureName);
                }

                return geoLocBuilder.toString();
            }
        }catch(IOException e){
            Timber.w(e, "Failed to geocode from %s, %s", location.getLatitude(), location.getLongitude());
        }

        return null;
    }

    /**
     * The widget shows the map only as a preview, so area updates and clicks from the map fragment
     * are ignored.
     */
    @Override
    public void onAreasUpdated(Collection<SafetyArea> areaList) {
    }

    @Override
    public void onAreaClicked(SafetyArea area) {
    }

    /**
     * Answers false when the embedded map fragment asks whether to show its download button.
     */
    @Override
    public boolean showDownloadButton() {
        return false;
    }

    /**
     * Finds the most severe active, enabled safety classification near the location. Its name and
     * level are returned as a pair, or null when none applies.
     */
    private static class SafetyAdvisoriesFetcher extends AsyncTask<Void, Void, Pair<String, String>> {

        private final Location location;
        private final WeakReference<PlanningWidgetFragment> weakReference;

        private SafetyAdvisoriesFetcher(PlanningWidgetFragment planningWidgetFragment, Location location) {
            this.location = location;
            this.weakReference = new WeakReference<>(planningWidgetFragment);
        }

        @Override
        protected Pair<String, String> doInBackground(Void... voids) {
            final PlanningWidgetFragment widgetFrag = weakReference.get();
            if (widgetFrag == null)
                return null;

            // A detached fragment has no context, and the Realm instance below needs one, so the
            // task gives up with null.
            final Context context = widgetFrag.getContext();
            if (context == null)
                return null;

            // Fetches advisories around the location with 1000 passed as the second argument. Each
            // entry maps an advisory's JSON to a string, and only the key's JSON is read below.
            final Map<JSONObject, String> advisoriesInfo = AirmapDataLoader.fetchSafetyAdvisoriesFromAirmap(new LatLng(location.getLatitude(), location.getLongitude()), 1000);
            if (advisoriesInfo.isEmpty())
                return null;

            SafetyZoneClassification areaClassification = null;
            final Realm realm = AirmapDataLoader.getInstance(context).getRealmInstance();
            try {
                final Date currentDate = new Date();

                for (Map.Entry<JSONObject, String> advisoryEntry : advisoriesInfo.entrySet()) {
                    final String advisoryDateEffective = advisoryEntry.getKey().optString("date_effective");
                    final String advisoryDateExpire = advisoryEntry.getKey().optString("date_expire");
                    final boolean isActive = AirmapDataUtils.isActive(advisoryDateEffective, advisoryDateExpire, currentDate);
                    // An advisory outside its effective/expire window at the current time is
                    // skipped before any classification lookup.
                    if (!isActive)
                        continue;

                    // Severity ranks info < caution < warning. Once a warning has been chosen,
                    // nothing can outrank it, so the loop stops at the next active advisory.
                    if (areaClassification != null && "warning".equals(areaClassification.getLevel()))
                        break;

                    final String type = advisoryEntry.getKey().optString("type");
                    if (TextUtils.isEmpty(type))
                        continue;

                    // Looks up the locally stored classification whose airmapTypes field contains
                    // this advisory type. Only the first match is used, and classifications turned
                    // off in settings are skipped.
                    final RealmResults<SafetyZoneClassification> result = realm.where(SafetyZoneClassification.class).contains("airmapTypes", type)
                            .findAll();
                    if (result.isEmpty())
                        continue;

                    final SafetyZoneClassification classification = result.first();
                    final boolean isAreaEnabled = classification.getEnabled();
                    if (!isAreaEnabled)
                        continue;

                    // The first enabled classification is taken whatever its level. Later ones
                    // replace it only when more severe: caution replaces info, warning replaces
                    // anything. For example, caution then info keeps caution, and info then
                    // caution ends with caution.
                    if (areaClassification == null) {
                        areaClassification = classification;
                    } else {
                        switch (classification.getLevel()) {
                            case "caution":
                                if ("info".equals(areaClassification.getLevel()))
                                    areaClassification = classification;
                                break;

                            case "warning":
                                areaClassification = classification;
                                break;
                        }
                    }
                }

                // Read the classification before the realm is closed.
                return areaClassification != null ? Pair.create(areaClassification.getName(), areaClassification.getLevel()) : null;
            } finally {
                // Closing in finally releases the Realm instance on every return path, including
                // the early continue and break exits.
                realm.close();
            }
        }

        @Override
        protected void onPostExecute(Pair<String, String> warningInfo) {
            final PlanningWidgetFragment widgetFrag = weakReference.get();
            if (widgetFrag == null)
                return;

            if (warningInfo == null) {
                widgetFrag.onUserSafe();
            } else {
                widgetFrag.onUserWarning(warningInfo.first, warningInfo.second);
            }
        }
    }

    /**
     * Colours the title according to the level, through SafetyZoneClassification.getColorPerLevel,
     * and shows the classification name in the caution text. An empty name or level, or views not
     * yet created, leaves the title untouched.
     */
    public void onUserWarning(String notice, String level) {
        if (TextUtils.isEmpty(notice) || TextUtils.isEmpty(level) || widgetTitle == null)
            return;

        widgetTitle.setBackgroundColor(getResources().getColor(SafetyZoneClassification.getColorPerLevel(level)));
        widgetTitle.setText(getString(R.string.label_planning_caution, notice));
    }

    /**
     * Restores the default title and info colour, undoing an earlier warning banner. It returns
     * early if the views are missing or the fragment is detached, since getResources needs an
     * attached fragment.
     */
    public void onUserSafe() {
        if (widgetTitle == null || !isAdded())
            return;

        widgetTitle.setBackgroundColor(getResources().getColor(R.color.info_level));
        widgetTitle.setText(R.string.label_planning_widget_title);
    }
}
