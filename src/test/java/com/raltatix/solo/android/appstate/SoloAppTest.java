/*
 * Runs the app under Robolectric and checks it against the real SoloApp in three ways. The
 * manifest's launcher leads through HomeActivity to IntroductionActivity, back to HomeActivity,
 * and on to LoginActivity. Parse saves an installation once ParseServerStandIn is installed. The
 * file log rotates so that the first file becomes the previous log. Every test shares the one app
 * instance from RuntimeEnvironment, and nextStarted takes each activity's started intents one at a
 * time, in order.
 */
package com.raltatix.solo.android.appstate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.parse.ParseInstallation;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.HomeActivity;
import com.raltatix.solo.android.activity.IntroductionActivity;
import com.raltatix.solo.android.activity.LoginActivity;
import com.raltatix.solo.android.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import parseserver.ParseServerStandIn;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: SoloApp from the manifest, then its launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SoloAppTest {

    /**
     * The cast fails when the test class is built if the manifest's application is not SoloApp, so
     * every test here also checks that.
     */
    private final SoloApp app = (SoloApp) RuntimeEnvironment.getApplication();

    @Test
    public void firstRunGoesThroughIntroThenLogin() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The intent is limited to the app's own package so activities from other packages can't
        // match, and only the first resolved activity is checked.
        final ResolveInfo launcherInfo = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(HomeActivity.class.getName(), launcherInfo.activityInfo.name);

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity finishes itself during setup and hands on to the introduction. The intent
        // it started is passed to buildActivity so the introduction gets the same extras.
        assertTrue(home.isFinishing());
        final Intent intro = nextStarted(home, IntroductionActivity.class);

        final IntroductionActivity introduction = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
        introduction.findViewById(R.id.get_started_button).performClick();
        introduction.findViewById(R.id.allow_location_button).performClick();
        // After both buttons are clicked, getPrefFirstRun() is expected to be true, and the
        // HomeActivity that the introduction starts next is expected to go on to LoginActivity.
        assertTrue(AppPreferences.getInstance(app).getPrefFirstRun());

        final HomeActivity secondHome = Robolectric.buildActivity(HomeActivity.class,
                nextStarted(introduction, HomeActivity.class)).setup().get();
        nextStarted(secondHome, LoginActivity.class);
    }

    @Test
    public void parseIsSetUpOnTheHostSetting() throws Exception {
        ParseServerStandIn.install();
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // save() blocks until it is done, so the object id can be checked right after it; a
        // non-null id shows the save got an id back.
        installation.save();
        assertNotNull(installation.getObjectId());
    }

    @Test
    public void appLogGoesToItsFileAndTheNextRunKeepsItAsPrevious() throws Exception {
        // The current log file the app reports must match the one kept in AppPreferences.
        final String firstLog = app.getCurrentLogFile();
        assertEquals(firstLog, AppPreferences.getInstance(app).getCurrentLogFile());

        Timber.i("Logged to file");
        // The line is logged before the rotation, so it must land in the first file. Rotation
        // moves that file name to getPreviousLogFile and starts a new current file.
        app.createFileStartLogging();
        assertEquals(firstLog, app.getPreviousLogFile());
        assertNotEquals(firstLog, app.getCurrentLogFile());

        app.closeLogFile();
        // Polls the first file every 20 ms for up to 5 seconds, because the line may reach the
        // disk some time after closeLogFile returns. The assertion message prints whatever was
        // read last.
        final long end = System.currentTimeMillis() + 5000;
        String content = "";
        while (!content.contains("Logged to file") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            content = new String(Files.readAllBytes(new File(firstLog).toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(content, content.contains("Logged to file"));
    }

    /**
     * Takes the next intent from the activity's queue of started activities, so each call uses up
     * one, and asserts its target class. Returning the intent lets the caller build the next
     * activity from it.
     */
    private static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
