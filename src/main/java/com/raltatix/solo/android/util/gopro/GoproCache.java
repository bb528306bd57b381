package com.raltatix.solo.android.util.gopro;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.raltatix.solo.android.util.gopro.constants.CameraFOV;
import com.raltatix.solo.android.util.gopro.constants.CameraFPS;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;
import com.raltatix.solo.android.util.gopro.constants.CameraResolution;
import com.raltatix.solo.android.util.gopro.constants.CameraVideoMode;
import com.raltatix.solo.android.util.gopro.model.GoProCameraSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import timber.log.Timber;

/*
This class provides an interface into a cache of all possible settings for gopro cameras.
The settings come from gopro csv files in the assets.


* Just call parseGoproCameraSettingsCSV(videoMode) with a video mode to load all supported settings
for it. When they are loaded, ACTION_GOPRO_SETTINGS_CACHE_UPDATE is broadcast. (Only needs to be loaded one time, settings cached)
NOTE: only the video mode you need needs to be loaded

 * Once the settings are loaded from the csv you can use those settings to fill in list views and such from
    resolution -> Map<VideoModes, Map<FPS, Map<FOV, GoProCameraSettings>>>
    videoMode  -> Map<FPS,<Map<FOV, GoProCameraSettings>>
    fps        -> Map<FOV,<GoProCameraSettings>
    fov        -> GoProCameraSettings

 * for example if you wanted to know all possible settings for the gopro Hero 4 Black
   GoproCache gopro = new GoproCache(context);
   Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> settings = gopro.getResolutionSettings(CameraModel.GOPRO_HERO4_BLACK);
    you can then iterate through the map to get all the possible camera settings.

 */

public class GoproCache {
    /**
     * Sent through LocalBroadcastManager once a whole CSV file has been parsed into the cache.
     */
    public final static String ACTION_GOPRO_SETTINGS_CACHE_UPDATE = "com.raltatix.solo.android.action.GOPRO_SETTINGS_CACHE_UPDATE";

    //gopro csv indexes (the index for each piece of data in the file)
    private final static int CAMERA_NAME_CSV_INDEX = 0;
    private final static int RESOLUTION_CSV_INDEX  = 1;
    private final static int FPS_CSV_INDEX          = 2;
    private final static int FOV_CSV_INDEX          = 3;
    private final static int LOW_LIGHT_CSV_INDEX    = 4;
    private final static int PROTUNE_CSV_INDEX      = 5;

    /**
     * TreeMaps keyed by enums iterate in enum declaration order, not by the enum index. For
     * example, resolutions run from 4k down to 480p.
     */
    private final Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> hero3pBlackSettings = new TreeMap<>();
    private final Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> hero4BlackSettings = new TreeMap<>();
    private final Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> hero4SilverSettings = new TreeMap<>();

    /**
     * A file name is added only after the whole file parses, so a file that failed can be loaded
     * again later.
     */
    private final Set<String> loadedCsvFiles = new HashSet<>(2);
    private final Context context;
    private final LocalBroadcastManager lbm;

    public GoproCache(Context context) {
        this.context = context;
        lbm = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Returns the live cache map, not a copy. It is null for a null model or OTHER, and the
     * getters below pass that null on.
     */
    private Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> getCameraSettingsMap(CameraModel cameraModelValue) {
        Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> cameraSettings = null;
        if (cameraModelValue != null) {
            switch (cameraModelValue) {
                case GOPRO_HERO3PLUS_BLACK:
                    cameraSettings = hero3pBlackSettings;
                    break;

                case GOPRO_HERO4_BLACK:
                    cameraSettings = hero4BlackSettings;
                    break;

                case GOPRO_HERO4_SILVER:
                    cameraSettings = hero4SilverSettings;
                    break;

                case OTHER:
                default:
                    //do nothing
            }
        }
        return cameraSettings;
    }

    //Get all list of resolutions available for this camera
    public Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> getResolutionSettings(CameraModel cameraModelValue) {
        return getCameraSettingsMap(cameraModelValue);
    }

    //Get all possible VideoMode settings for a particular resolution
    public Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>> getVideoModeSettings(CameraModel cameraModelValue, CameraResolution resolution) {
        Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> cameraSettings = getResolutionSettings(cameraModelValue);

        // Each getter returns null, never an empty map, when the model or any key along the path
        // is missing.
        if (cameraSettings != null && !cameraSettings.isEmpty())
            return cameraSettings.get(resolution);

        return null;
    }

    //Get all possible FPS settings for a particular resolution with a specific VideoModel
    public Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>> getFPSSettings(CameraModel cameraModelValue, CameraResolution resolution, CameraVideoMode videoModeValue) {
        Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>> videoModeSettings = getVideoModeSettings(cameraModelValue, resolution);

        if(videoModeSettings != null && !videoModeSettings.isEmpty())
            return videoModeSettings.get(videoModeValue);

        return null;
    }

    //Get all possible FOV settings for a particular resolution with a specific VideoModel with a specific FPS
    public Map<CameraFOV, GoProCameraSettings> getFOVSettings(CameraModel cameraModelValue, CameraResolution resolution, CameraVideoMode videoModeValue, CameraFPS cameraFPS) {
        Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>> fpsSettings = getFPSSettings(cameraModelValue, resolution, videoModeValue);

        if (fpsSettings != null && !fpsSettings.isEmpty()) {
            return fpsSettings.get(cameraFPS);
        }
        return null;
    }

    //Get The specific camera settings for a particular resolution with a specific VideoModel with a specific FPS with a specific FOV
    public GoProCameraSettings getCameraSettings(CameraModel cameraModelValue, CameraResolution resolution, CameraVideoMode videoModeValue, CameraFPS cameraFPS, CameraFOV fov) {
        Map<CameraFOV, GoProCameraSettings> fovSettings = getFOVSettings(cameraModelValue, resolution, videoModeValue, cameraFPS);

        if (fovSettings != null && !fovSettings.isEmpty())
            return fovSettings.get(fov);

        return null;
    }

    //Adds a camera settings entry to the cache
    private void addCameraSettings(CameraModel cameraModelValue, GoProCameraSettings cameras) {
        //Load camera's Resolution settings
        Map<CameraResolution, Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>>> resolutionLookup = getResolutionSettings(cameraModelValue);
        // Rows whose model is unknown, OTHER or null are dropped without notice.
        if (resolutionLookup == null)
            return;

        //Load camera's VideoMode setting at this resolution
        Map<CameraVideoMode, Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>>> videoModeLookup = resolutionLookup.get(cameras.getResolution());
        // Levels are created on first use. A later row with the same resolution, mode, fps and fov
        // replaces the earlier entry.
        if (videoModeLookup == null) {
            videoModeLookup = new TreeMap<>();
            resolutionLookup.put(cameras.getResolution(), videoModeLookup);
        }

        //Load camera's FPS setting at this resolution and video mode
        Map<CameraFPS, Map<CameraFOV, GoProCameraSettings>> fpsLookup = videoModeLookup.get(cameras.getVideoMode());
        if (fpsLookup == null) {
            fpsLookup = new TreeMap<>();
            videoModeLookup.put(cameras.getVideoMode(), fpsLookup);
        }

        //Load camera's FOV setting at this resolution, video mode, and fps
        Map<CameraFOV, GoProCameraSettings> fovLookup = fpsLookup.get(cameras.getCameraFps());
        if (fovLookup == null) {
            fovLookup = new TreeMap<>();
            fpsLookup.put(cameras.getCameraFps(), fovLookup);
        }

        //add camera settings to it
        fovLookup.put(cameras.getCameraFov(), cameras);
    }

    /**
     * Empties the settings of all three models, not just those from the file being parsed.
     */
    private void clearCache() {
        hero3pBlackSettings.clear();
        hero4SilverSettings.clear();
        hero4BlackSettings.clear();
    }

    /**
     * Does nothing for a null mode or a file already loaded. Asset reading happens on the calling
     * thread.
     */
    public void parseGoproCameraSettingsCSV(CameraVideoMode videoMode) {
        if(videoMode == null)
            return;

        final String csvFilename = videoMode.getSettingsFilename();
        if (loadedCsvFiles.contains(csvFilename))
            return;

        InputStream inputStream = null;
        try {
            //open the CSV file
            inputStream = context.getAssets().open(csvFilename);

            //get buffer reader from input stream
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));

            //read line by line till the end of the file
            String line;
            // Resolution and fps carry over between rows. If the first row leaves them blank they
            // stay null for that entry.
            CameraResolution resolution = null;
            CameraFPS fps = null;
            // String.split drops trailing empty fields, so a row with a blank last column has
            // fewer than six entries. That throws, and the handler below clears the cache. Only an
            // exact, case-sensitive "Y" counts as true for low light and protune.
            while ((line = input.readLine()) != null) {

                if (TextUtils.isEmpty(line))
                    continue;

                //split the line delimited by a comma and remove any leading or ending white space
                List<String> settings = Arrays.asList(line.split("\\s*,\\s*"));

                //parse out all the gopro camera settings options.
                CameraModel cameraModel = CameraModel.fromIdentifier(settings.get(CAMERA_NAME_CSV_INDEX));

                //the csv leaves resolution and fps blank when they repeat the previous row,
                //so remember the last parsed values and use them when the field is blank or unknown
                String resText = settings.get(RESOLUTION_CSV_INDEX);
                if (!TextUtils.isEmpty(resText)) {
                    // An unrecognised label keeps the previous row's resolution rather than
                    // failing.
                    CameraResolution parsedResolution = CameraResolution.fromLabel(resText);
                    if (parsedResolution != null)
                        resolution = parsedResolution;
                }

                String fpsText = settings.get(FPS_CSV_INDEX);
                if (!TextUtils.isEmpty(fpsText)) {
                    // An unrecognised label keeps the previous row's fps.
                    CameraFPS parsedFps = CameraFPS.fromLabel(fpsText);
                    if (parsedFps != null)
                        fps = parsedFps;
                }

                //FOV is never left blank so parse it normally
                CameraFOV fov = CameraFOV.fromLabel(settings.get(FOV_CSV_INDEX));

                //feed the settings into the Camera Settings object
                GoProCameraSettings cameras = new GoProCameraSettings(cameraModel, resolution, videoMode, fps, fov, settings.get(LOW_LIGHT_CSV_INDEX).equals("Y"),
                        settings.get(PROTUNE_CSV_INDEX).equals("Y"));

                //add the readings settings to the cache
                addCameraSettings(cameraModel, cameras);
            }
            //broadcast that we have loaded some gopro settings into the cache
            loadedCsvFiles.add(csvFilename);
            // Sent once per successfully loaded file, after the file is recorded as loaded.
            lbm.sendBroadcast(new Intent(ACTION_GOPRO_SETTINGS_CACHE_UPDATE));
        } catch (Exception ex) {
            // Any failure lands here, including a missing asset or a short row.
            Timber.e("Error reading go pro settings file " + ex);

            //If an exception occurred make sure to clear cache
            clearCache();
            // The cache held every loaded file, so forgetting them all lets later calls parse
            // each file again.
            loadedCsvFiles.clear();
        } finally {
            // Closing the asset stream also frees what the reader wraps; errors while closing are
            // ignored.
            try {
                //make sure to close input stream
                if (inputStream != null)
                    inputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
