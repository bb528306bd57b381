/*
 * Wraps the default SharedPreferences in one shared instance per application context, with a typed
 * getter and setter for each setting. Every setter goes through put, which picks the editor method
 * from the value's runtime type and removes the key on null. A change listener registered at
 * construction turns each changed key into a local broadcast whose action is that key. Getters
 * supply a default for any missing key, and some defaults come from constants in other classes.
 */
package com.raltatix.solo.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.android.gms.maps.GoogleMap;
import com.raltatix.solo.android.fragment.settings.general.MapProviderFragment;
import com.raltatix.solo.android.service.ReturnHomeManager;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;

import java.io.ByteArrayOutputStream;

/**
 * The app's stored settings. Each change is also sent as a local broadcast whose action is the
 * changed key (e.g. "pref_camera_model"), for the screens that follow a setting.
 */
public class AppPreferences {

    private static final String PREF_FIRST_RUN = "pref_first_run";
    private static final String PREF_LOGIN_SCREEN = "pref_login_screen";
    private static final String PREF_GIMBAL_MESSAGE_SENT = "pref_gimbal_message_sent";
    private static final String PREF_CURRENT_LOG_FILE = "pref_current_log_file";
    private static final String PREF_USER_PICTURE = "pref_user_picture";
    private static final String PREF_SUPPORT_INFO = "pref_support_info";
    private static final String PREF_SUPPORT_CATEGORIES = "pref_support_categories";
    private static final String PREF_WEATHER_INFO = "pref_weather_info";
    private static final String PREF_UNIT_SYSTEM_TYPE = "pref_unit_system_type";
    private static final String PREF_MAP_PROVIDER = "pref_map_provider";
    private static final String PREF_MAP_TYPE = "pref_map_type";
    private static final String PREF_LAST_AIRMAP_WARNING_VERSION = "pref_last_airmap_warning_version";
    private static final String PREF_AIRMAP_DATA_REALM_VERSION = "pref_airmap_data_realm_version";
    private static final String PREF_SHOT_MANAGER_DATA_REALM_VERSION = "pref_shot_manager_data_realm_version";
    private static final String PREF_TX_POWER_COMPLIANT_COUNTRY = "pref_tx_power_compliant_country";
    private static final String PREF_ADVANCED_FLIGHT_MODES = "pref_advanced_flight_modes";
    private static final String PREF_CAMERA_MODEL = "pref_camera_model";
    private static final String PREF_SAVE_VIDEOS_LOCALLY = "pref_save_videos_locally";
    private static final String PREF_AUTO_RECORD = "pref_auto_record";
    private static final String PREF_REWIND_ENABLED = "pref_rewind_enabled";
    private static final String PREF_REWIND_DISTANCE = "pref_rewind_distance";
    private static final String PREF_RETURN_LAND_BEHAVIOR = "pref_return_land_behavior";
    private static final String PREF_RETURN_LOCATION = "pref_return_location";
    private static final String PREF_PANO_YAW_SPEED = "pref_pano_yaw_speed";
    private static final String PREF_PANO_PAN_ANGLE = "pref_pano_pan_angle";
    private static final String PREF_PANO_CAMERA_FOV = "pref_pano_camera_fov";
    private static final String PREF_ZIPLINE_CRUISE_SPEED = "pref_zipline_cruise_speed";
    private static final String PREF_ZIPLINE_3D_ENABLED = "pref_zipline_3d_enabled";
    private static final String PREF_SELFIE_DISTANCE_OUT = "pref_selfie_distance_out";
    private static final String PREF_SELFIE_ALTITUDE_UP = "pref_selfie_altitude_up";
    private static final String PREF_SHOW_FREE_LOOK_WARNING = "pref_show_free_look_warning";

    /**
     * Replaced by getInstance whenever it is called with a different application context.
     */
    private static AppPreferences instance;

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; an
     * anonymous listener with no other reference could be collected and stop broadcasting.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // A null key cannot name an action, so no broadcast goes out for it.
                    if (key != null)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(key));
                }
            };

    private AppPreferences(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered at construction, so changes made through any code using the same file are
        // broadcast, not just those made by this class.
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        // Comparing application contexts means a caller passing an activity still gets the
        // app-wide instance.
        final Context appContext = context.getApplicationContext();
        // The method is synchronized, so two threads cannot each build an instance for the same
        // context.
        if (instance == null || instance.context != appContext)
            instance = new AppPreferences(appContext);
        return instance;
    }

    private void put(String key, Object value) {
        final SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the key, so the getter falls back to its default; any type other
        // than Boolean, Integer or Float, such as a Long, is stored as its toString text and must
        // be read back with getString.
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else
            editor.putString(key, value.toString());
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        editor.apply();
    }

    // Start and login

    public boolean getPrefFirstRun() {
        // False until set, so a fresh install reads as first run not yet done.
        return prefs.getBoolean(PREF_FIRST_RUN, false);
    }

    public void setPrefFirstRun(boolean firstRunDone) {
        put(PREF_FIRST_RUN, firstRunDone);
    }

    public boolean getPrefLoginScreen() {
        return prefs.getBoolean(PREF_LOGIN_SCREEN, false);
    }

    public void setPrefLoginScreen(boolean loginDone) {
        put(PREF_LOGIN_SCREEN, loginDone);
    }

    public boolean getPrefGimbalMessageSent() {
        return prefs.getBoolean(PREF_GIMBAL_MESSAGE_SENT, false);
    }

    public void setPrefGimbalMessageSent(boolean sent) {
        put(PREF_GIMBAL_MESSAGE_SENT, sent);
    }

    public String getCurrentLogFile() {
        return prefs.getString(PREF_CURRENT_LOG_FILE, null);
    }

    public void setCurrentLogFile(String path) {
        put(PREF_CURRENT_LOG_FILE, path);
    }

    /**
     * @return the stored profile picture, or null when none is stored.
     */
    public Bitmap getUserPicture() {
        final String encoded = prefs.getString(PREF_USER_PICTURE, null);
        if (encoded == null)
            return null;
        // Decoded with the same Base64 flag setUserPicture encodes with.
        final byte[] png = Base64.decode(encoded, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes do not form an image.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * A null picture removes the stored one.
     */
    public void setUserPicture(Bitmap picture) {
        String encoded = null;
        if (picture != null) {
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality of 100; the whole bitmap is stored as text
            // in the preferences file.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            encoded = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        }
        put(PREF_USER_PICTURE, encoded);
    }

    // Cached server replies

    public String getPrefSupportInfo() {
        // Support info and categories default to an empty string, while weather defaults to the
        // text of an empty JSON object.
        return prefs.getString(PREF_SUPPORT_INFO, "");
    }

    public void setPrefSupportInfo(String json) {
        put(PREF_SUPPORT_INFO, json);
    }

    public String getPrefSupportCategories() {
        return prefs.getString(PREF_SUPPORT_CATEGORIES, "");
    }

    public void setPrefSupportCategories(String json) {
        put(PREF_SUPPORT_CATEGORIES, json);
    }

    public String getPrefWeatherInfo() {
        return prefs.getString(PREF_WEATHER_INFO, "{}");
    }

    public void setPrefWeatherInfo(String json) {
        put(PREF_WEATHER_INFO, json);
    }

    // General settings

    /**
     * @return 1 for metric (the default), 2 for imperial.
     */
    public int getUnitSystemType() {
        return prefs.getInt(PREF_UNIT_SYSTEM_TYPE, UnitSystem.METRIC);
    }

    public void setUnitSystemType(int unitSystemType) {
        put(PREF_UNIT_SYSTEM_TYPE, unitSystemType);
    }

    /**
     * @return 0 for Google (the default), 1 for Mapbox.
     */
    public int getMapProvider() {
        return prefs.getInt(PREF_MAP_PROVIDER, MapProviderFragment.GOOGLE);
    }

    public void setMapProvider(int mapProvider) {
        put(PREF_MAP_PROVIDER, mapProvider);
    }

    /**
     * @return 1 normal (the default), 2 satellite, 4 hybrid.
     */
    public int getMapType() {
        return prefs.getInt(PREF_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setMapType(int mapType) {
        put(PREF_MAP_TYPE, mapType);
    }

    public int getLastAirmapWarningVersion() {
        // 0 until any warning version is recorded.
        return prefs.getInt(PREF_LAST_AIRMAP_WARNING_VERSION, 0);
    }

    public void setLastAirmapWarningVersion(int version) {
        put(PREF_LAST_AIRMAP_WARNING_VERSION, version);
    }

    public int getAirmapDataRealmVersion() {
        return prefs.getInt(PREF_AIRMAP_DATA_REALM_VERSION, 0);
    }

    public void setAirmapDataRealmVersion(int version) {
        put(PREF_AIRMAP_DATA_REALM_VERSION, version);
    }

    public void setShotManagerDataRealmVersion(int version) {
        put(PREF_SHOT_MANAGER_DATA_REALM_VERSION, version);
    }

    /**
     * @return the TxPowerComplianceCountries name of the chosen country; "" until one is chosen.
     */
    public String getTxPowerCompliantCountry() {
        return prefs.getString(PREF_TX_POWER_COMPLIANT_COUNTRY, "");
    }

    public void setTxPowerCompliantCountry(String countryCode) {
        put(PREF_TX_POWER_COMPLIANT_COUNTRY, countryCode);
    }

    public boolean areAdvancedFlightModesEnabled() {
        return prefs.getBoolean(PREF_ADVANCED_FLIGHT_MODES, false);
    }

    public void setAdvancedFlightModes(boolean enabled) {
        put(PREF_ADVANCED_FLIGHT_MODES, enabled);
    }

    // GoPro

    /**
     * @return the chosen camera model, or null until one is chosen.
     */
    public CameraModel getGoproCameraModel() {
        return CameraModel.fromIdentifier(prefs.getString(PREF_CAMERA_MODEL, null));
    }

    public void setGoproCameraModel(CameraModel model) {
        // The model is stored by its identifier string; null removes the key.
        put(PREF_CAMERA_MODEL, model == null ? null : model.getIdentifier());
    }

    public boolean areVideosSavedLocally() {
        return prefs.getBoolean(PREF_SAVE_VIDEOS_LOCALLY, false);
    }

    public void saveVideosLocally(boolean saveLocally) {
        put(PREF_SAVE_VIDEOS_LOCALLY, saveLocally);
    }

    public boolean isAutoRecordEnabled() {
        return prefs.getBoolean(PREF_AUTO_RECORD, false);
    }

    public void setAutoRecord(boolean autoRecord) {
        put(PREF_AUTO_RECORD, autoRecord);
    }

    // Return home: defaults match ReturnHomeManager's own

    public boolean getRewindEnabled() {
        // Rewind is on until the user turns it off.
        return prefs.getBoolean(PREF_REWIND_ENABLED, true);
    }

    public void setRewindEnabled(boolean enabled) {
        put(PREF_REWIND_ENABLED, enabled);
    }

    /**
     * @return the rewind distance in metres.
     */
    public float getRewindDistance() {
        // Each key must be written with the type its getter reads: the float here goes through
        // put's Float branch, and an int stored under this key would make getFloat throw
        // ClassCastException.
        return prefs.getFloat(PREF_REWIND_DISTANCE, ReturnHomeManager.REWIND_DISTANCE_DEFAULT_METRIC);
    }

    public void setRewindDistance(float distance) {
        put(PREF_REWIND_DISTANCE, distance);
    }

    /**
     * @return 0 land (the default), 1 hover.
     */
    public int getReturnLandBehavior() {
        // A literal 0, matching the land behaviour named in the comment above.
        return prefs.getInt(PREF_RETURN_LAND_BEHAVIOR, 0);
    }

    public void setReturnLandBehavior(int behavior) {
        put(PREF_RETURN_LAND_BEHAVIOR, behavior);
    }

    /**
     * @return 0 return to launch (the default), 1 return to me.
     */
    public int getReturnLocation() {
        return prefs.getInt(PREF_RETURN_LOCATION, ReturnHomeManager.RETURN_TO_LAUNCH);
    }

    public void setReturnLocation(int location) {
        put(PREF_RETURN_LOCATION, location);
    }

    // Shots

    /**
     * @return degrees per second, 1 to 60.
     */
    public int getPanoYawSpeed() {
        return prefs.getInt(PREF_PANO_YAW_SPEED, 10);
    }

    public void setPanoYawSpeed(int degreesPerSecond) {
        // Stored as given; the range in the getter's comment is not checked here.
        put(PREF_PANO_YAW_SPEED, degreesPerSecond);
    }

    /**
     * @return degrees, 90 to 360; the default is the pano shot's own starting angle.
     */
    public int getPanoPanAngle() {
        return prefs.getInt(PREF_PANO_PAN_ANGLE, 120);
    }

    public void setPanoPanAngle(int angle) {
        put(PREF_PANO_PAN_ANGLE, angle);
    }

    /**
     * @return degrees, 60 to 180; the default is the pano shot's own starting field of view.
     */
    public int getPanoCameraFOV() {
        return prefs.getInt(PREF_PANO_CAMERA_FOV, 160);
    }

    public void setPanoCameraFov(int fov) {
        put(PREF_PANO_CAMERA_FOV, fov);
    }

    /**
     * @return metres per second, 1 to 8.
     */
    public int getZiplineCruiseSpeed() {
        // Default of 4 m/s, inside the stated range of 1 to 8.
        return prefs.getInt(PREF_ZIPLINE_CRUISE_SPEED, 4);
    }

    public void setPrefZiplineCruiseSpeed(int speed) {
        put(PREF_ZIPLINE_CRUISE_SPEED, speed);
    }

    public boolean getZipline3DEnabled() {
        return prefs.getBoolean(PREF_ZIPLINE_3D_ENABLED, false);
    }

    /**
     * @return how far, in metres, the selfie path reaches out from its start.
     */
    public int getSelfieDistanceOut() {
        // Default of 30 m.
        return prefs.getInt(PREF_SELFIE_DISTANCE_OUT, 30);
    }

    public void setSelfieDistanceOut(int distance) {
        put(PREF_SELFIE_DISTANCE_OUT, distance);
    }

    /**
     * @return how far, in metres, the selfie path climbs from its start.
     */
    public int getSelfieAltitudeUp() {
        // Default of 15 m.
        return prefs.getInt(PREF_SELFIE_ALTITUDE_UP, 15);
    }

    public void setSelfieAltitudeUp(int altitude) {
        put(PREF_SELFIE_ALTITUDE_UP, altitude);
    }

    public boolean shouldShowFreeLookWarning() {
        // True until turned off, so the warning shows by default.
        return prefs.getBoolean(PREF_SHOW_FREE_LOOK_WARNING, true);
    }

    public void setShowFreeLookWarning(boolean show) {
        put(PREF_SHOW_FREE_LOOK_WARNING, show);
    }
}
