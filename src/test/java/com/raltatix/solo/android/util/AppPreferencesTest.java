/*
 * Robolectric tests of AppPreferences on the running application context. One test checks that
 * setting the camera model stores it and announces it through LocalBroadcastManager, with the
 * preference key as the intent action. The other checks that a stored bitmap reads back with its
 * size and pixels, and that setting null clears it.
 */
package com.raltatix.solo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatix.solo.android.util.gopro.constants.CameraModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance(context);

    @Test
    public void aChangedSettingIsBroadcastUnderItsKey() {
        // Only actions matching "pref_camera_model" reach this list, so a size of 1 means one
        // broadcast for one set call.
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("pref_camera_model"));

        // Precondition: no model is stored yet, so the later read proves the set call wrote it.
        assertNull(prefs.getGoproCameraModel());
        prefs.setGoproCameraModel(CameraModel.GOPRO_HERO4_BLACK);
        // Runs whatever is queued on the main looper, so a broadcast posted through
        // LocalBroadcastManager is delivered before the count is read.
        ShadowLooper.idleMainLooper();

        assertEquals(CameraModel.GOPRO_HERO4_BLACK, prefs.getGoproCameraModel());
        assertEquals(1, heard.size());
    }

    @Test
    public void userPictureIsKeptUntilCleared() {
        // A 4×3 red picture; the width and the pixel at (2, 1), inside those bounds, check that
        // both size and content survive storage.
        final Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);

        prefs.setUserPicture(picture);
        final Bitmap stored = prefs.getUserPicture();
        assertEquals(4, stored.getWidth());
        assertEquals(Color.RED, stored.getPixel(2, 1));

        // Null clears the picture: the getter then returns null instead of the earlier bitmap.
        prefs.setUserPicture(null);
        assertNull(prefs.getUserPicture());
    }
}
