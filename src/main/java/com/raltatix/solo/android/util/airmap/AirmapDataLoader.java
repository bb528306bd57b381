/*
 * Keeps a local Realm database of AirMap safety zone categories, safety areas and advisories, and
 * broadcasts its progress to the rest of the app. initialize seeds zone categories from a bundled
 * asset when the stored schema version differs. The pull methods hand a map region to
 * BackgroundRunnerService, which runs on a worker thread. The static fetch methods download JSON
 * there, and their results go to the add methods, which write in one transaction and broadcast
 * ACTION_AIRMAP_DATA_UPDATED. Two atomic flags track network and database work so that callers
 * receive a single completed broadcast once both have finished.
 */
package com.raltatix.solo.android.util.airmap;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.raltatix.solo.android.service.update.BackgroundRunnerService;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.airmap.model.SafetyAdvisory;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Updates the local repository of Airmap data.
 */
public class AirmapDataLoader {

    /**
     * One shared formatter stamps the created field of each new area and advisory, with US locale
     * so the digits and layout do not change with the device language.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Stored in preferences after the categories load, so raising this number makes initialize
     * load them again on the next run.
     */
    public static final int REALM_SCHEMA_VERSION = 3;
    protected static final String AIRMAP_REALM = "airmap.realm";
    public static final String ACTION_AIRMAP_DATA_UPDATED = "com.raltatix.solo.android.action.AIRMAP_DATA_UPDATED";
    public static final String ACTION_AIRMAP_DATA_REFRESH_STARTED = "com.raltatix.solo.android.action.AIRMAP_DATA_REFRESH_STARTED";
    public static final String ACTION_AIRMAP_DATA_REFRESH_COMPLETED = "com.raltatix.solo.android.action.AIRMAP_DATA_REFRESH_COMPLETED";

    private final Context context;
    private final LocalBroadcastManager lbm;
    private final RealmConfiguration realmConfig;
    private final AppPreferences appPreferences;

    private final AtomicBoolean isRefreshingDataFromNetwork = new AtomicBoolean(false);
    private final AtomicBoolean isLoadingDataFromDb = new AtomicBoolean(false);

    protected AirmapDataLoader(Context context) {
        this.context = context;
        this.lbm = LocalBroadcastManager.getInstance(context);
        // Because a schema change deletes the database file instead of migrating it, all cached
        // areas and advisories are lost on a version bump, and initialize refills the categories.
        this.realmConfig = new RealmConfiguration.Builder(context)
                .name(AIRMAP_REALM)
                .schemaVersion(REALM_SCHEMA_VERSION)
                .deleteRealmIfMigrationNeeded()
                .build();

        this.appPreferences = AppPreferences.getInstance(context);
    }

    /**
     * Created lazily by getInstance and then reused, so the Context passed on the first call is
     * the one kept for assets, broadcasts and services.
     */
    protected static AirmapDataLoader instance;

    /**
     * Synchronized so that two threads calling at once cannot create two loaders with separate
     * refresh flags.
     */
    public static synchronized AirmapDataLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AirmapDataLoader(context);
        }
        return instance;
    }

    /**
     * Each call opens a Realm bound to the calling thread, and the caller must close it.
     */
    public Realm getRealmInstance() {
        return Realm.getInstance(realmConfig);
    }

    /**
     * Setting the flag true always broadcasts started. Setting it false broadcasts completed only
     * if the database flag is clear. For example: network on, db on, network off (no broadcast),
     * db off (completed).
     */
    public void setRefreshingDataFromNetwork(boolean status) {
        this.isRefreshingDataFromNetwork.set(status);
        if (isRefreshingDataFromNetwork.get()) {
            Timber.i("Starting airmap network data refresh");
            lbm.sendBroadcast(new Intent(ACTION_AIRMAP_DATA_REFRESH_STARTED));
        } else {
            // Only send that refresh completed when both the network and database reads are completed.
            if (!isLoadingDataFromDb.get()) {
                Timber.i("Complete airmap network data refresh");
                lbm.sendBroadcast(new Intent(ACTION_AIRMAP_DATA_REFRESH_COMPLETED));
            }
        }
    }

    /**
     * Mirrors setRefreshingDataFromNetwork with the roles of the two flags swapped, so whichever
     * flag clears last sends the single completed broadcast.
     */
    public void setLoadingDataFromDb(boolean isLoadingDataFromDb) {
        this.isLoadingDataFromDb.set(isLoadingDataFromDb);

        if (this.isLoadingDataFromDb.get()) {
            Timber.i("Starting airmap db data refresh");
            lbm.sendBroadcast(new Intent(ACTION_AIRMAP_DATA_REFRESH_STARTED));
        } else {
            // Only send that refresh completed when both the network and database reads are completed.
            if (!isRefreshingDataFromNetwork.get()) {
                Timber.i("Completed airmap db data refresh");
                lbm.sendBroadcast(new Intent(ACTION_AIRMAP_DATA_REFRESH_COMPLETED));
            }
        }
    }

    /**
     * Does nothing when the stored version already equals REALM_SCHEMA_VERSION, for example stored
     * 3 against 3. A stored 2 against 3, or no stored value, triggers the reload.
     */
    public void initialize() {
        if (appPreferences.getAirmapDataRealmVersion() != REALM_SCHEMA_VERSION) {
            // The Realm is opened here and closed in the callback, after the transaction has
            // finished, instead of in a finally block.
            final Realm realm = Realm.getInstance(realmConfig);
            realm.executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(Realm realm) {
                    InputStream in = null;
                    try {
                        in = context.getAssets().open("airmap/safety_zone_categories.json");
                        // The whole asset is read in one call into a buffer sized by available(),
                        // and only the bytes actually read are decoded as UTF-8.
                        int size = in.available();
                        byte[] buffer = new byte[size];
                        int bytesCount = in.read(buffer);
                        String result = new String(buffer, 0, bytesCount, "UTF-8");
                        if(!TextUtils.isEmpty(result)){
                            JSONObject categoryJsonObject = new JSONObject(result);
                            JSONArray safetyZoneJsonArray = categoryJsonObject.getJSONArray("categories");
                            for (int i = 0; i < safetyZoneJsonArray.length(); i++) {
                                JSONObject safetyZone = safetyZoneJsonArray.getJSONObject(i);
                                // Each object in the categories array becomes one
                                // SafetyZoneClassification row, which addSafetyAreas later looks
                                // up by its airmapTypes field.
                                SafetyZoneClassification.toRealm(realm, safetyZone);
                            }
                        }
                    } catch (JSONException e) {
                        Timber.e(e, "Error parsing JSON from Airmap safety area classification file.");
                    } catch (IOException e) {
                        Timber.e(e, "Error reading Airmap safety area classification file.");
                    }finally {
                        if(in != null){
                            try {
                                in.close();
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
            }, new Realm.Transaction.Callback() {
                @Override
                public void onSuccess() {
                    // The version is saved only on success, so a failed transaction makes
                    // initialize try again the next time it is called.
                    appPreferences.setAirmapDataRealmVersion(REALM_SCHEMA_VERSION);
                    if(realm != null){
                        realm.close();
                    }
                }

                @Override
                public void onError(Exception e) {
                    Timber.e(e, "Error in updating Realm with Airmap data.");
                    if(realm != null){
                        realm.close();
                    }
                }
            });
        }
    }

    /**
     * The radius sent is the southwest-to-northeast diagonal in metres, truncated to an int. For
     * example, a diagonal of 1234.9 m is sent as 1234. The service performs the download, not this
     * thread.
     */
    public void pullSafetyAdvisoriesFromAirMap(final LatLngBounds bounds) {
        final LatLng centerPoint = bounds.getCenter();
        final int searchRadius = (int) SphericalUtil.computeDistanceBetween(bounds.southwest, bounds.northeast);

        Intent airmapIntent = new Intent(context, BackgroundRunnerService.class);
        airmapIntent.setAction("com.raltatix.solo.android.action.GET_SAFETY_ADVISORY_AIRMAP_DATA");
        airmapIntent.putExtra("centerPoint", centerPoint);
        airmapIntent.putExtra("searchRadius", searchRadius);
        context.startService(airmapIntent);
    }

    /**
     * Uses the same centre and diagonal radius as pullSafetyAdvisoriesFromAirMap, but with an
     * action that asks the service for area geometry instead of advisories.
     */
    public void pullSafetyAreasFromAirMap(final LatLngBounds bounds) {
        final LatLng centerPoint = bounds.getCenter();
        final int searchRadius = (int) SphericalUtil.computeDistanceBetween(bounds.southwest, bounds.northeast);

        Intent airmapIntent = new Intent(context, BackgroundRunnerService.class);
        airmapIntent.setAction("com.raltatix.solo.android.action.ACTION_GET_SAFETY_AREA_AIRMAP_DATA");
        airmapIntent.putExtra("centerPoint", centerPoint);
        airmapIntent.putExtra("searchRadius", searchRadius);
        context.startService(airmapIntent);
    }

    /**
     * Returns -1 on the main thread or on any non-JSON failure, and 0 for an empty map. Otherwise
     * it returns the number of entries processed, which includes advisories already stored.
     */
    public int addAdvisoryAndAssociatedSafetyAreas(Map<JSONObject, String> advisoryGeometryJSON) {
        if (Utils.runningOnMainThread()) {
            Timber.w("addAdvisoryAndAssociatedSafetyAreas() running on main thread.  Returning.");
            return -1;
        } else if (advisoryGeometryJSON.isEmpty()) {
            return 0;
        }

        // Create a new Realm instance to access a database on this thread.
        Realm realm = Realm.getInstance(realmConfig);
        // All entries share one transaction, so a failure outside the per-entry JSON handling
        // cancels every write from this call.
        try {
            realm.beginTransaction();
            int count = 0;
            final String currentDate = dateFormatter.format(new Date());
            for (Map.Entry<JSONObject, String> advisoryGeometry : advisoryGeometryJSON.entrySet()) {
                final JSONObject advisoryJsonObject = advisoryGeometry.getKey();
                final String geometryStringJSON = advisoryGeometry.getValue();
                try {

                    final String advisoryId = advisoryJsonObject.optString("id");
                    // Areas are written before the advisory so that the query below can find an
                    // area carrying the advisory's id and link it.
                    int numSafetyAreas = addSafetyAreas(realm, geometryStringJSON, "airmap.io");
                    Timber.i("Added %d safety areas for advisory id %s", numSafetyAreas, advisoryId);

                    SafetyAdvisory sa = realm.where(SafetyAdvisory.class).equalTo("id", advisoryId).findFirst();
                    // An advisory whose id is already stored is left unchanged. It is still
                    // counted, and its areas are still processed above.
                    if(sa == null) {
                        RealmResults<SafetyArea> safetyAreas = realm.where(SafetyArea.class).equalTo("id", advisoryJsonObject.optString("id")).findAll();
                        SafetyAdvisory adv = SafetyAdvisory.createSafetyAdvisory(advisoryJsonObject);
                        adv.setCreated(currentDate);
                        // Links the advisory to the first stored safety area whose id equals the
                        // advisory id.
                        adv.setArea(safetyAreas.first());
                        realm.copyToRealm(adv);
                    }

                    count++;
                } catch (JSONException e) {
                    Timber.e(e, "Error parsing %s geometry data for advisory %s.", geometryStringJSON, advisoryJsonObject.toString());
                }
            }

            realm.commitTransaction();
            // Sent only after the commit, so receivers that query the database see the new rows.
            lbm.sendBroadcast(new Intent(ACTION_AIRMAP_DATA_UPDATED));
            return count;
        } catch (Exception e) {
            Timber.e(e, "Exception updating safety advisory and area.");
            realm.cancelTransaction();
            return -1;
        } finally {
            realm.close();
        }
    }

    /**
     * The caller must already hold an open transaction on realm. Returns the array length, so
     * areas already present count toward the result even though they are not written again.
     */
    private int addSafetyAreas(Realm realm, String geometryStringJSON, String source) throws JSONException {
        if (Utils.runningOnMainThread()) {
            Timber.w("addSafetyAreas() running on main thread.  Returning.");
            return -1;
        } else if (TextUtils.isEmpty(geometryStringJSON)) {
            return 0;
        }

        final String currentDate = dateFormatter.format(new Date());

        // Extract the safety zones from the geometry json data.
        JSONArray geometryJsonData = new JSONArray(geometryStringJSON);

        // For each safety area in the geometry data, check for the existence of the area
        // and add it if it doesn't exist in the db.
        int size = geometryJsonData.length();
        for (int i = 0; i < size; i++) {
            JSONObject area = geometryJsonData.getJSONObject(i);

            // Existing areas are matched by id and skipped, so repeated downloads of the same
            // region do not create duplicates.
            SafetyArea sa = realm.where(SafetyArea.class).equalTo("id", area.optString("id")).findFirst();
            if(sa == null) {
                // Get the classification for this new area, and attach the classification to the area.
                String type = area.optString("type");
                // Picks the first classification whose airmapTypes contains the area type. If none
                // matches, the area is stored with no classification.
                RealmResults<SafetyZoneClassification> saClassification = realm.where(SafetyZoneClassification.class).contains("airmapTypes", type).findAll();
                SafetyArea safetyArea = SafetyArea.createSafetyArea(area);
                safetyArea.setSource(source);
                safetyArea.setCreated(currentDate);
                if (saClassification != null && !saClassification.isEmpty()) {
                    SafetyZoneClassification classification = saClassification.first();
                    safetyArea.setClassification(classification);
                }

                realm.copyToRealm(safetyArea);
            }
        }

        return size;
    }

    /**
     * Unlike the private overload, an empty string returns -1 rather than 0. This is the case when
     * fetchSafetyAreasFromAirmap failed and returned its empty default.
     */
    public int addSafetyAreas(String geometryStringJSON) {

        if (Utils.runningOnMainThread()) {
            Timber.w("addSafetyAreas() running on main thread.  Returning.");
            return -1;
        } else if (TextUtils.isEmpty(geometryStringJSON)) {
            return -1;
        }

        // Create a new Realm instance to access a database on this thread.
        Realm realm = Realm.getInstance(realmConfig);
        try {
            // Wraps the private overload in its own transaction and broadcasts only after the
            // commit. On failure the writes are cancelled and the method falls through to return
            // -1.
            realm.beginTransaction();
            int size = addSafetyAreas(realm, geometryStringJSON, "airmap.io");
            realm.commitTransaction();
            lbm.sendBroadcast(new Intent(ACTION_AIRMAP_DATA_UPDATED));
            return size;
        } catch (Exception e) {
            Timber.e(e, "Exception updating safety area with data %s.", geometryStringJSON);
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
        return -1;
    }

    /**
     * Fetches advisory at the given center and search radius from Airmap
     *
     * @param serviceCenterPoint   Center point of the search circle
     * @param serviceCircleRadius  Radius to search
     * @return Map of the JSON data retrieved from Airmap
     */
    public static Map<JSONObject, String> fetchSafetyAdvisoriesFromAirmap(LatLng serviceCenterPoint, int serviceCircleRadius) {
        if (Utils.runningOnMainThread()) {
            throw new IllegalStateException("Fetch operation must be done in a background thread.");
        }
        // Filled as geometry downloads succeed, so a partial failure still returns the advisories
        // fetched up to that point.
        Map<JSONObject, String> advisoryGeometryJSON = new ArrayMap<>();

        double centerPointLatitude = serviceCenterPoint.latitude;
        double centerPointLongitude = serviceCenterPoint.longitude;

        OkHttpClient client = new OkHttpClient();

        // The builder is reused for every request. Each build keeps both headers and replaces only
        // the URL.
        Request.Builder builder = new Request.Builder()
                .header("X-API-Key", "YOUR_AIRMAP_API_KEY")
                .header("Content-Type", "application/json");

        final String airmapStatusUrl = new StringBuilder()
                .append("https://api.airmap.io/data/v1/status?unique_id=3DR&latitude=")
                .append(centerPointLatitude)
                .append("&longitude=")
                .append(centerPointLongitude)
                .append("&radius=")
                .append(serviceCircleRadius)
                .toString();

        Request statusRequest = builder.url(NetworkUtils.url(airmapStatusUrl)).build();

        try {
            Response statusResponse = client.newCall(statusRequest).execute();
            if (statusResponse.isSuccessful()) {
                Timber.i("Downloaded airmap advisory data for circle of center %s with radius %d", serviceCenterPoint, serviceCircleRadius);
                String statusStringJSON = statusResponse.body().string();
                JSONObject statusJsonData = new JSONObject(statusStringJSON);
                // A missing nearest_advisories array throws JSONException, which is caught below
                // and leaves the map empty.
                JSONArray advisoryArray = statusJsonData.getJSONArray("nearest_advisories");
                int size = advisoryArray.length();
                for (int j = 0; j < size; j++) {
                    // Initialised before the try so that the IOException log can name the id, or
                    // log it empty if the failure came before the id was read.
                    String advisoryId = "";
                    try {
                        // A JSONException here is not caught by the inner handler. It ends the
                        // whole loop at the outer catch and returns only the entries already
                        // added.
                        JSONObject advisoryJsonObject = advisoryArray.getJSONObject(j);
                        advisoryId = advisoryJsonObject.getString("id");
                        final String airmapGeometryUrl = new StringBuilder()
                                .append("https://api.airmap.io/data/v1/geometry/")
                                .append(advisoryId)
                                .append("?")
                                .append("unique_id=")
                                .append("3DR")
                                .toString();
                        // One extra geometry request per advisory, made one after another, so N
                        // advisories cost N+1 blocking calls.
                        Request geometryRequest = builder.url(NetworkUtils.url(airmapGeometryUrl)).build();
                        Response geomResponse = client.newCall(geometryRequest).execute();
                        if (geomResponse.isSuccessful()) {
                            Timber.i("Downloaded airmap geometry data for advisory %s", advisoryId);
                            // Return a map of JSON advisory data -> geometry data.
                            advisoryGeometryJSON.put(advisoryJsonObject, geomResponse.body().string());
                        } else {
                            Timber.e("Unable to get a response to a Geometry call to Airmap for advisory id: %s", advisoryId);
                            // Failed responses have their bodies closed explicitly, because the
                            // successful path closes them only by reading them with string().
                            geomResponse.body().close();
                        }
                    } catch (IOException e) {
                        Timber.e(e, "Unable to execute Geometry call to Airmap for advisory id: %s", advisoryId);
                    }
                }
            } else {
                Timber.e("Unable to get a response for a Status call to Airmap for latitude: %f, longitude: %f,and search radius: %d", centerPointLatitude, centerPointLongitude, serviceCircleRadius);
                statusResponse.body().close();
            }
        } catch (JSONException e) {
            Timber.e(e, "Unable to parse Airmap JSON for latitude: %f, longitude: %f and radius: %d.", centerPointLatitude, centerPointLongitude, serviceCircleRadius);
        } catch (IOException e) {
            Timber.e(e, "Unable to execute Status call to Airmap for latitude: %f longitude: %f and radius: %d.", centerPointLatitude, centerPointLongitude, serviceCircleRadius);
        }
        return advisoryGeometryJSON;
    }

    /**
     * Makes one geometry request for the whole circle and returns the raw body. It returns an
     * empty string on a non-success status or an IO error, so callers cannot tell those cases
     * apart.
     */
    public static String fetchSafetyAreasFromAirmap(LatLng serviceCenterPoint, int serviceCircleRadius) {
        if (Utils.runningOnMainThread()) {
            throw new IllegalStateException("Fetch operation must be done in a background thread.");
        }

        double centerPointLatitude = serviceCenterPoint.latitude;
        double centerPointLongitude = serviceCenterPoint.longitude;

        String geometryStringJSON = "";

        try {
            final String airmapGeometryUrl = "https://api.airmap.io/data/v1/geometry?unique_id=3DR&latitude=" + centerPointLatitude + "&longitude=" + centerPointLongitude + "&radius=" + serviceCircleRadius;
            Request geometryRequest = new Request.Builder()
                    .header("X-API-Key", "YOUR_AIRMAP_API_KEY")
                    .header("Content-Type", "application/json")
                    .url(NetworkUtils.url(airmapGeometryUrl))
                    .build();

            OkHttpClient client = new OkHttpClient();
            Response geomResponse = client.newCall(geometryRequest).execute();

            if (geomResponse.isSuccessful()) {
                Timber.i("Downloaded airmap geometry data for the area with center %s and radius %d", serviceCenterPoint, serviceCircleRadius);
                geometryStringJSON = geomResponse.body().string();
            } else {
                Timber.e("Unable to get a response for a Geometry call to Airmap for latitude: %f longitude: %f and radius: %d.", centerPointLatitude, centerPointLongitude, serviceCircleRadius);
                geomResponse.body().close();
            }
        } catch (IOException e) {
            Timber.e(e, "Unable to execute Geometry call to Airmap for latitude: %f longitude: %f and radius: %d.", centerPointLatitude, centerPointLongitude, serviceCircleRadius);
        }
        return geometryStringJSON;
    }

}
