/*
 * Exercises GoproCache, which parseGoproCameraSettingsCSV fills one video mode at a time from CSV
 * assets. Lookups narrow step by step from model to resolution, video mode, fps and field of view,
 * ending in a GoProCameraSettings. The returned maps keep the CSV row order. The second test makes
 * one asset read fail and checks that parsing both modes again restores what the failure cleared.
 */
package com.raltatix.solo.android.util.gopro;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.raltatix.solo.android.util.gopro.constants.CameraFOV;
import com.raltatix.solo.android.util.gopro.constants.CameraFPS;
import com.raltatix.solo.android.util.gopro.constants.CameraModel;
import com.raltatix.solo.android.util.gopro.constants.CameraResolution;
import com.raltatix.solo.android.util.gopro.constants.CameraVideoMode;
import com.raltatix.solo.android.util.gopro.model.GoProCameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Lookups in the GoPro settings cache filled from the app's CSV assets.
 */
@RunWith(RobolectricTestRunner.class)
public class GoproCacheTest {

    @Test
    public void lookupsFollowTheCsvRowsOfEachModelAndVideoMode() {
        final GoproCache cache = new GoproCache(RuntimeEnvironment.getApplication());
        // Before any parse, a known model gives an empty map, not null; compare CameraModel.OTHER
        // below, which gives null.
        assertTrue(cache.getResolutionSettings(CameraModel.GOPRO_HERO4_BLACK).isEmpty());

        // Each video mode comes from its own file, so both must be parsed before NTSC and PAL
        // lookups can succeed.
        cache.parseGoproCameraSettingsCSV(CameraVideoMode.NTSC);
        cache.parseGoproCameraSettingsCSV(CameraVideoMode.PAL);

        // Resolutions come in declaration order, 4k first.
        assertEquals(CameraResolution.RESOLUTION_4K_16_9,
                cache.getResolutionSettings(CameraModel.GOPRO_HERO4_SILVER).keySet().iterator().next());
        // Blank resolution and fps cells repeat the row above: 1080p 60 has three fields of view.
        assertEquals(Arrays.asList(CameraFOV.FOV_MEDIUM, CameraFOV.FOV_WIDE, CameraFOV.FOV_NARROW),
                new ArrayList<>(cache.getFOVSettings(CameraModel.GOPRO_HERO4_BLACK, CameraResolution.RESOLUTION_1080p,
                        CameraVideoMode.NTSC, CameraFPS.FPS_60).keySet()));
        // The keys are compared as a list, so the PAL fps map must keep the CSV's row order: 100,
        // 50, 25.
        assertEquals(Arrays.asList(CameraFPS.FPS_100, CameraFPS.FPS_50, CameraFPS.FPS_25),
                new ArrayList<>(cache.getFPSSettings(CameraModel.GOPRO_HERO4_BLACK, CameraResolution.RESOLUTION_1080p,
                        CameraVideoMode.PAL).keySet()));

        // The NTSC 1080p 30 fps narrow row has both low light and ProTune turned on.
        final GoProCameraSettings lowLight = cache.getCameraSettings(CameraModel.GOPRO_HERO4_BLACK,
                CameraResolution.RESOLUTION_1080p, CameraVideoMode.NTSC, CameraFPS.FPS_30, CameraFOV.FOV_NARROW);
        assertTrue(lowLight.isLowLightEnabled());
        assertTrue(lowLight.isProTuneEnabled());
        // The Hero3+ 1080p 60 wide row has low light off, so the flag is read per row and not per
        // resolution.
        assertFalse(cache.getCameraSettings(CameraModel.GOPRO_HERO3PLUS_BLACK, CameraResolution.RESOLUTION_1080p,
                CameraVideoMode.NTSC, CameraFPS.FPS_60, CameraFOV.FOV_WIDE).isLowLightEnabled());

        // A combination the camera lacks, OTHER and no model give nothing.
        assertNull(cache.getFPSSettings(CameraModel.GOPRO_HERO3PLUS_BLACK, CameraResolution.RESOLUTION_4K_17_9, CameraVideoMode.NTSC));
        assertNull(cache.getResolutionSettings(CameraModel.OTHER));
        assertNull(cache.getVideoModeSettings(null, CameraResolution.RESOLUTION_1080p));
    }

    @Test
    public void aVideoModeFileThatFailsLeavesTheLoadedOneToLoadAgain() {
        // reads counts calls to getAssets; one call per parse makes the PAL parse the second call.
        final GoproCache cache = new GoproCache(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            private int reads;

            @Override
            public AssetManager getAssets() {
                // The second file read finds no assets.
                return ++reads == 2 ? new AssetManager() : super.getAssets();
            }
        });
        cache.parseGoproCameraSettingsCSV(CameraVideoMode.NTSC);
        cache.parseGoproCameraSettingsCSV(CameraVideoMode.PAL);
        // The failed PAL parse leaves no PAL fps map; per the comment below, it also cleared the
        // NTSC data.
        assertNull(cache.getFPSSettings(CameraModel.GOPRO_HERO4_BLACK, CameraResolution.RESOLUTION_1080p, CameraVideoMode.PAL));

        // Both again, as the GoPro settings open: the NTSC settings the failure wiped come back.
        cache.parseGoproCameraSettingsCSV(CameraVideoMode.NTSC);
        cache.parseGoproCameraSettingsCSV(CameraVideoMode.PAL);
        // The counter is now past 2, so both reads see the real assets and both modes load.
        assertNotNull(cache.getFPSSettings(CameraModel.GOPRO_HERO4_BLACK, CameraResolution.RESOLUTION_1080p, CameraVideoMode.NTSC));
        assertNotNull(cache.getFPSSettings(CameraModel.GOPRO_HERO4_BLACK, CameraResolution.RESOLUTION_1080p, CameraVideoMode.PAL));
    }
}
