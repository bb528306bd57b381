package com.raltatix.solo.android.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShotError;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.browseShots.BrowseShotsFragment;
import com.raltatix.solo.android.browseShots.LoadShotMapFragment;
import com.raltatix.solo.android.service.DroneServiceBinding;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved-shots browser opened from the home screen: a cable cam shot recorded with the stand-in
 * vehicle, the sort tabs, rename, favourite, delete with undo, and loading a shot onto the vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseShotsActivityTest {

    /**
     * Creation times are spaced by whole days so each tab's sort order is fixed and easy to state.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private Application app;
    private StandInVehicle vehicle;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so HomeActivity reads these values when each test
        // starts it.
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        // Lets the app read the fixes that tests push through the LocationManager shadow, which
        // the near-me tab is checked against.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The returned vehicle is the one the screens see, so the tests drive the app through it
        // directly.
        vehicle = DroneServiceBinding.bind();

        // Stored shots outlive a test: start from none.
        Realm realm = MPCCBrowserDataUtils.getInstance(app).getRealmInstance();
        // Realm only allows deletions inside a write transaction.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (MPCCShot shot : realm.where(MPCCShot.class).findAll())
                    shot.removeFromRealm();
            }
        });
        // Closes the instance taken above; the data utils hand out a new one on each call.
        realm.close();
    }

    @Test
    public void recordedShotAppearsWithItsThumbnail() {
        // Home is built before the vehicle connects and moves, so the shot manager follows the
        // vehicle's changes as they happen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        vehicle.connect();
        vehicle.setFlying(true);
        vehicle.moveTo(37.8700, -122.2700, 20);
        idle();
        home.getShotManager().setCurrentShot(6);
        idle();
        // The cast holds only if the shot set just above is the cable cam, and its state records
        // the vehicle's current position.
        CableCamState cable = (CableCamState) home.getShotManager().getCurrentShotState();
        // The first point is taken at 37.8700, -122.2700, 20 m, and the second after the move to
        // 37.8710, -122.2690, 25 m. save() stores the same two points.
        cable.recordLocation(false);
        vehicle.moveTo(37.8710, -122.2690, 25);
        idle();
        cable.recordLocation(true);
        idle();

        BrowseShotsActivity browse = openBrowseFromHome(home);
        RecyclerView recent = grid(browse, BrowseShotsActivity.RECENT);
        assertEquals(1, recent.getAdapter().getItemCount());
        // A shot without a given name is labelled with the cable cam string.
        assertEquals(app.getString(R.string.label_cable_cam), ((TextView) recent.getChildAt(0).findViewById(R.id.shot_location)).getText().toString());
        // A further drain is needed before the thumbnail is checked, because it is stored only
        // after the grid has shown the shot.
        idle();
        assertNotNull("the map thumbnail is kept as the shot's screenshot", onlyShot().getScreenshot());
    }

    @Test
    public void tabsSortAndFilterShots() {
        long now = System.currentTimeMillis();
        // The 30-day-old favourite and the one-day-old shot are at the same place, and the
        // two-day-old shot is 0.03° away in both directions.
        save(now - 30 * DAY, 37.8700, -122.2700, true);
        save(now - 2 * DAY, 37.9000, -122.3000, false);
        save(now - DAY, 37.8700, -122.2700, false);
        // My fix is 0.0001° from the two shots at 37.8700, -122.2700, and about 0.03° from the
        // third.
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(37.8701);
        me.setLongitude(-122.2701);
        me.setTime(now);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);

        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // Recent drops the 30-day-old shot, which All still shows, and lists the newest first.
        assertEquals(Arrays.asList(now - DAY, now - 2 * DAY), created(browse, BrowseShotsActivity.RECENT));
        // Near me keeps both shots next to the fix, newest first, and drops the shot 0.03° away.
        assertEquals(Arrays.asList(now - DAY, now - 30 * DAY), onTab(browse, BrowseShotsActivity.NEAR_ME));
        assertEquals(Arrays.asList(now - 30 * DAY), onTab(browse, BrowseShotsActivity.FAVORITE));
        assertEquals(Arrays.asList(now - DAY, now - 2 * DAY, now - 30 * DAY), onTab(browse, BrowseShotsActivity.ALL));
    }

    @Test
    public void nearMeAcrossTheDateLineKeepsToTheBox() {
        long now = System.currentTimeMillis();
        // Both shots lie 0.0015° of longitude from the fix, across the ±180° line. The second shot
        // is 50° further south, so only the first may appear: the wrapped longitude range must
        // still keep to the latitude bound.
        save(now - DAY, 10.0, -179.9995, false);
        save(now, -40.0, -179.9995, false);
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(10.0);
        me.setLongitude(179.999);
        me.setTime(now);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);

        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(Arrays.asList(now - DAY), onTab(browse, BrowseShotsActivity.NEAR_ME));
    }

    private List<Long> onTab(BrowseShotsActivity browse, int tab) {
        ((TabLayout) browse.findViewById(R.id.browse_shots_tabs)).getTabAt(tab).select();
        idle();
        return created(browse, tab);
    }

    @Test
    public void openedShotIsRenamedAndFavourited() {
        save(System.currentTimeMillis(), 37.8700, -122.2700, false);
        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        LoadShotMapFragment shotScreen = openFirstShot(browse);

        // A long press on the title opens the rename dialog, which the shot screen holds as a
        // DialogFragment tagged "Edit title".
        browse.findViewById(R.id.toolbar_title).performLongClick();
        idle();
        AlertDialog edit = (AlertDialog) ((android.support.v4.app.DialogFragment) shotScreen.getChildFragmentManager()
                .findFragmentByTag("Edit title")).getDialog();
        // The field is found by walking the dialog's views, which needs no id for it.
        findEditText(edit.getWindow().getDecorView()).setText("Pier");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Pier", onlyShot().getLocation());
        // After renaming, the title reads as the cable cam label, " - ", then the new name.
        assertEquals(app.getString(R.string.label_cable_cam) + " - Pier", ((TextView) browse.findViewById(R.id.toolbar_title)).getText().toString());

        browse.findViewById(R.id.favorite_button).performClick();
        idle();
        assertTrue(onlyShot().getIsFavorite());
        assertTrue(browse.findViewById(R.id.favorite_button).isSelected());
    }

    @Test
    public void selectedShotsAreDeletedUntilUndone() {
        long now = System.currentTimeMillis();
        save(now - DAY, 37.8700, -122.2700, false);
        save(now, 37.8700, -122.2700, false);
        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());

        // Enters selection mode, in which a cell click selects instead of opening.
        browse.findViewById(R.id.select_button).performClick();
        idle();
        RecyclerView recent = grid(browse, BrowseShotsActivity.RECENT);
        // Cell 1 is the older shot, since recent lists the newest first, so the trash must leave
        // only now.
        recent.getChildAt(1).findViewById(R.id.selectable_item).performClick();
        assertEquals(app.getString(R.string.num_shots_selected, 1), ((TextView) browse.findViewById(R.id.toolbar_title)).getText().toString());
        browse.findViewById(R.id.trash_button).performClick();
        idle();
        assertEquals(Arrays.asList(now), created(browse, BrowseShotsActivity.RECENT));

        // The snackbar's action is the undo, and the restored shot returns to its place in the
        // order.
        browse.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList(now, now - DAY), created(browse, BrowseShotsActivity.RECENT));
    }

    @Test
    public void aSelectedShotStaysSelectedWhenTheGridIsRedrawn() {
        long now = System.currentTimeMillis();
        save(now, 37.8700, -122.2700, false);
        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        browse.findViewById(R.id.select_button).performClick();
        idle();
        grid(browse, BrowseShotsActivity.RECENT).getChildAt(0).findViewById(R.id.selectable_item).performClick();

        // Another shot is stored meanwhile, so the grid binds its cells again.
        save(now - DAY, 37.8700, -122.2700, false);
        // The shot saved at 546 is older, so the shot selected before stays in cell 0 after the
        // rebind.
        View cell = grid(browse, BrowseShotsActivity.RECENT).getChildAt(0);
        assertTrue(((Checkable) cell.findViewById(R.id.selection_checkbox)).isChecked());
        // Clicking again brings the count to 0, which shows the kept selection is toggled off
        // rather than added a second time.
        cell.findViewById(R.id.selectable_item).performClick();
        assertEquals(app.getString(R.string.num_shots_selected, 0), ((TextView) browse.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void openShotsButtonsLeaveAnEarlierSelectionAlone() {
        long now = System.currentTimeMillis();
        save(now - DAY, 37.8700, -122.2700, false);
        save(now, 37.8700, -122.2700, false);
        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        browse.findViewById(R.id.select_button).performClick();
        idle();
        grid(browse, BrowseShotsActivity.RECENT).getChildAt(0).findViewById(R.id.selectable_item).performClick();
        // The second press of the select button comes before clicks that open a shot. The
        // assertions below check that favourite and delete act only on the opened older shot,
        // never on the newer one selected here.
        browse.findViewById(R.id.select_button).performClick();
        idle();

        grid(browse, BrowseShotsActivity.RECENT).getChildAt(1).findViewById(R.id.selectable_item).performClick();
        idle();
        browse.findViewById(R.id.favorite_button).performClick();
        idle();
        browse.onBackPressed();
        idle();
        assertEquals(Arrays.asList(now - DAY), onTab(browse, BrowseShotsActivity.FAVORITE));
        // Leaving the shot screen with back shows the tabs again.
        assertEquals(View.VISIBLE, browse.findViewById(R.id.browse_shots_tabs).getVisibility());

        ((TabLayout) browse.findViewById(R.id.browse_shots_tabs)).getTabAt(BrowseShotsActivity.RECENT).select();
        idle();
        grid(browse, BrowseShotsActivity.RECENT).getChildAt(1).findViewById(R.id.selectable_item).performClick();
        idle();
        browse.findViewById(R.id.trash_button).performClick();
        idle();
        assertEquals(Arrays.asList(now), created(browse, BrowseShotsActivity.RECENT));
        browse.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList(now, now - DAY), created(browse, BrowseShotsActivity.RECENT));
        assertEquals(View.VISIBLE, browse.findViewById(R.id.browse_shots_tabs).getVisibility());
    }

    @Test
    public void loadedShotIsSentToTheVehicle() {
        save(System.currentTimeMillis(), 37.8700, -122.2700, false);
        vehicle.connect();
        vehicle.setFlying(true);
        // The vehicle starts about 0.01° from the shot's first point, so the shot screen asks to
        // fly to the start.
        vehicle.moveTo(37.8800, -122.2800, 30);
        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        openFirstShot(browse);
        assertEquals(app.getString(R.string.fly_to_start), ((TextView) browse.findViewById(R.id.instruction_text)).getText().toString());

        // These are the coordinates of save()'s first point, which brings up the load control.
        vehicle.moveTo(37.8700, -122.2700, 20);
        idle();
        View load = browse.findViewById(R.id.load_text);
        assertEquals(View.VISIBLE, load.getVisibility());
        load.performClick();
        idle();

        // Keeps only the spline points the vehicle received, in the order they arrived.
        List<double[]> sent = new ArrayList<>();
        for (TLVPacket message : vehicle.getReceivedMessages()) {
            if (message instanceof SoloSplinePoint) {
                LatLongAlt c = ((SoloSplinePoint) message).getCoordinate();
                sent.add(new double[]{c.getLatitude(), c.getLongitude(), c.getAltitude()});
            }
        }
        assertEquals(2, sent.size());
        // The expected values are save()'s two points: 37.8700 + 0.001 = 37.8710 and -122.2700 +
        // 0.001 = -122.2690, with altitudes 20 and 25.
        assertArrayEquals(new double[]{37.8700, -122.2700, 20}, sent.get(0), 1e-9);
        assertArrayEquals(new double[]{37.8710, -122.2690, 25}, sent.get(1), 1e-9);
        assertTrue("the browser closes once the points are reloaded", browse.isFinishing());
    }

    @Test
    public void shotErrorWhileLoadingIsShown() {
        save(System.currentTimeMillis(), 37.8700, -122.2700, false);
        vehicle.connect();
        BrowseShotsActivity browse = openBrowseFromHome(Robolectric.buildActivity(HomeActivity.class).setup().get());
        LoadShotMapFragment shotScreen = openFirstShot(browse);

        // The error arrives from the vehicle while the shot screen is open, and that screen must
        // show it as a dialog.
        vehicle.sendMessage(new SoloMessageShotError());
        idle();
        assertNotNull(shotScreen.getChildFragmentManager().findFragmentByTag("Cable Cam Error"));
    }

    private BrowseShotsActivity openBrowseFromHome(HomeActivity home) {
        idle();
        home.findViewById(R.id.activity_home_saved_shots_button).performClick();
        // Home may start other activities before the browser. getNextStartedActivity takes them in
        // order, so the loop skips ahead, and it fails on null if the browser was never started.
        Intent next = shadowOf(home).getNextStartedActivity();
        while (!BrowseShotsActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(home).getNextStartedActivity();
        // Building from the recorded intent carries over whatever extras home put in it.
        BrowseShotsActivity browse = Robolectric.buildActivity(BrowseShotsActivity.class, next).setup().get();
        idle();
        return browse;
    }

    private LoadShotMapFragment openFirstShot(BrowseShotsActivity browse) {
        // Clicking a cell outside selection mode loads that shot's screen into
        // load_shots_container.
        grid(browse, BrowseShotsActivity.RECENT).getChildAt(0).findViewById(R.id.selectable_item).performClick();
        idle();
        return (LoadShotMapFragment) browse.getSupportFragmentManager().findFragmentById(R.id.load_shots_container);
    }

    /** A shot as a recorded cable cam stores it: two spline points starting at the given place. */
    private void save(long created, double lat, double lng, boolean favorite) {
        // The second point lies 0.001° north and east of the first and 5 m higher, like the shot
        // recorded in the first test.
        List<SoloSplinePoint> points = Arrays.asList(
                new SoloSplinePoint(0, 0, 0, new LatLongAlt(lat, lng, 20), 0f, 0f, 0f, 0),
                new SoloSplinePoint(0, 0, 1, new LatLongAlt(lat + 0.001, lng + 0.001, 25), 0f, 0f, 1f, 0));
        MPCCBrowserDataUtils.getInstance(app).addMultiPointCableCamShot(points, created, null, null, favorite, null);
        // Lets the stored change reach any open grid before the test goes on, which the redraw
        // test depends on.
        idle();
    }

    private MPCCShot onlyShot() {
        Realm realm = MPCCBrowserDataUtils.getInstance(app).getRealmInstance();
        // Used only in tests that store exactly one shot, so the first shot is that shot.
        MPCCShot shot = realm.where(MPCCShot.class).findFirst();
        realm.close();
        return shot;
    }

    private static RecyclerView grid(BrowseShotsActivity browse, int sortType) {
        for (Fragment page : browse.getSupportFragmentManager().getFragments()) {
            // Every tab's page is a BrowseShotsFragment carrying its sort type in its arguments,
            // and the matching page is chosen by that type.
            if (page instanceof BrowseShotsFragment && page.getArguments().getInt(BrowseShotsActivity.SORT_TYPE) == sortType) {
                RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.shots_grid);
                // Nothing lays views out under Robolectric. A fixed 480 × 1600 layout makes the
                // RecyclerView create its cells as children.
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 1600);
                return grid;
            }
        }
        // Reached when no page for that sort type has been created yet.
        throw new AssertionError("no page for sort type " + sortType);
    }

    private List<Long> created(BrowseShotsActivity browse, int sortType) {
        RecyclerView grid = grid(browse, sortType);
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            out.add(((MPCCShot) grid.getChildAt(i).getTag()).getCreated());
        return out;
    }

    /**
     * Searches depth first and returns the first EditText found, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void idle() {
        // Runs every task due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
