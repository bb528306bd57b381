/*
 * Opens PlanningMapActivity through HomeActivity's planning widget, with AirMapServer serving
 * hand-built GeoJSON areas. It checks the polygons, the grouped area list, the filter drawer, the
 * detail shown on a tap, place search and the caution dialog. setUp sets the preferences and the
 * location permission, binds DroneService through the application shadow, installs three square
 * areas, deletes stored areas from Realm and turns every category back on. openPlanningWithAreas
 * then simulates the user's location and keeps running the BackgroundRunnerService intents the app
 * starts until the map shows the expected number of polygons. Because that work crosses threads,
 * checks that depend on it go through waitFor rather than a single idle.
 */
package com.raltatix.solo.android.planning;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.HomeActivity;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.service.DroneService;
import com.raltatix.solo.android.service.update.BackgroundRunnerService;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.airmap.AirmapDataLoader;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import airmapserver.AirMapServer;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The planning map opened from the home screen's planning widget: areas the AirMap stand-in knows
 * around the user, the filter drawer, the area detail, place search and the caution agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningMapActivityTest {

    /**
     * The user's simulated position; every area is placed relative to it.
     */
    private static final double LAT = 37.8700;
    private static final double LNG = -122.2700;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        // 204008 is the value that agreeing to the caution stores (see cautionMustBeAgreedTo), so
        // with it set the other tests open the map without that dialog.
        prefs.setLastAirmapWarningVersion(204008);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is created directly and its binder registered for its component, so a
        // bindService call to DroneService gets this instance.
        DroneService service = Robolectric.setupService(DroneService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DroneService.class), service.onBind(null));

        // Three squares are served. The airport is centred 0.002 degrees north with a half side of
        // 0.004, so it spans LAT-0.002 to LAT+0.006 and covers the user; the other two lie to the
        // south-east and to the west.
        AirMapServer.install(new JSONArray()
                .put(area("a1", "Test Airport", "airport", "555-0100", LAT + 0.002, LNG, 0.004))
                .put(area("c1", "Bay Class B", "controlled_airspace", "", LAT - 0.008, LNG + 0.006, 0.002))
                .put(area("s1", "Test School", "schools", "", LAT, LNG - 0.008, 0.001)));

        // The stored data outlives a test: start from no areas and every category shown.
        Realm realm = AirmapDataLoader.getInstance(app).getRealmInstance();
        // Deletes every stored SafetyArea and enables each classification in one transaction.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (SafetyArea area : realm.where(SafetyArea.class).findAll())
                    area.removeFromRealm();
                for (SafetyZoneClassification classification : realm.where(SafetyZoneClassification.class).findAll())
                    classification.setEnabled(true);
            }
        });
        realm.close();
    }

    @Test
    public void areasAroundUserShowOnMapAndList() {
        final PlanningMapActivity planning = openPlanningWithAreas();
        // One polygon is expected for each served area.
        assertEquals(3, map(planning).getPolygons().size());

        planning.findViewById(R.id.show_restricted_locations).performClick();
        idle();
        assertEquals(View.VISIBLE, planning.findViewById(R.id.areas_list_container).getVisibility());
        ExpandableListView list = (ExpandableListView) planning.findViewById(R.id.safety_areas_list);
        // The list groups areas under category labels, in this order.
        assertEquals("[Airports: Test Airport, Controlled Airspace: Bay Class B, Sensitive Areas: Test School]",
                listed(list.getExpandableListAdapter()).toString());
    }

    @Test
    public void filterHidesACategory() {
        final PlanningMapActivity planning = openPlanningWithAreas();
        shadowOf(planning).clickMenuItem(R.id.menu_planning_map_filter);
        idle();

        ListView categories = (ListView) planning.findViewById(R.id.safety_zone_classification_list);
        for (int i = 0; i < categories.getCount(); i++) {
            // Each row is built fresh with no convert view, and only the Airports row's toggle is
            // clicked. The polygon count is then awaited with waitFor rather than read after one
            // idle.
            View row = categories.getAdapter().getView(i, null, categories);
            if ("Airports".equals(((TextView) row.findViewById(R.id.category_toggle)).getText().toString()))
                row.findViewById(R.id.category_toggle).performClick();
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map(planning).getPolygons().size() == 2;
            }
        });
        ExpandableListView list = (ExpandableListView) planning.findViewById(R.id.safety_areas_list);
        assertEquals("[Controlled Airspace: Bay Class B, Sensitive Areas: Test School]",
                listed(list.getExpandableListAdapter()).toString());
    }

    @Test
    public void openMapFollowsTheFilterMapType() {
        PlanningMapActivity planning = openPlanningWithAreas();
        shadowOf(planning).clickMenuItem(R.id.menu_planning_map_filter);
        idle();
        // The satellite choice in the filter drawer must switch the open map's type.
        planning.findViewById(R.id.map_type_satellite).performClick();
        idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(planning).getMapType());
    }

    @Test
    public void tapOnAreaShowsItsDetail() {
        final PlanningMapActivity planning = openPlanningWithAreas();
        View mapView = planning.getSupportFragmentManager().findFragmentById(R.id.planning_map_frame).getView();
        // The airport's centre is projected to screen pixels, and a down and an up at the same
        // time and point make a tap there.
        Point inAirport = map(planning).getProjection().toScreenLocation(new LatLng(LAT + 0.002, LNG));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, inAirport.x, inAirport.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, inAirport.x, inAirport.y, 0));

        // The detail view may not exist until the tap is handled, hence the null check inside the
        // wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View name = planning.findViewById(R.id.detail_area_name);
                return name != null && "Test Airport".equals(((TextView) name).getText().toString());
            }
        });
        assertEquals("Airports", text(planning, R.id.detail_area_type));
        assertEquals("Contact: 555-0100", text(planning, R.id.detail_contact_info));
        // The camera must also centre on the tapped point.
        assertEquals(new LatLng(LAT + 0.002, LNG), map(planning).getCameraPosition().target);
    }

    @Test
    public void searchedPlaceMovesTheMap() {
        PlanningMapActivity planning = openPlanningWithAreas();
        planning.findViewById(R.id.search_location).performClick();
        // The search button starts PlaceAutocomplete. receiveResult hands back a place as if the
        // user had picked it, and the camera must move there.
        Intent search = shadowOf(planning).getNextStartedActivity();
        assertEquals(PlaceAutocomplete.ACTION_AUTOCOMPLETE, search.getAction());

        LatLng place = new LatLng(37.80, -122.40);
        shadowOf(planning).receiveResult(search, PlanningMapActivity.RESULT_OK,
                new Intent().putExtra(PlaceAutocomplete.EXTRA_LAT_LNG, place));
        idle();
        assertEquals(place, map(planning).getCameraPosition().target);
    }

    @Test
    public void cautionMustBeAgreedTo() {
        AppPreferences prefs = AppPreferences.getInstance(app);
        // A stored version of 0 brings up the caution dialog. Agreeing must store 204008 and keep
        // the activity open.
        prefs.setLastAirmapWarningVersion(0);
        PlanningMapActivity planning = Robolectric.buildActivity(PlanningMapActivity.class).setup().get();
        idle();
        OkDialog caution = (OkDialog) planning.getSupportFragmentManager().findFragmentByTag("Airmap warning dialog");
        ((AlertDialog) caution.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(204008, prefs.getLastAirmapWarningVersion());
        assertFalse(planning.isFinishing());

        // The version is reset to 0 for a second activity, where cancelling the dialog must finish
        // it.
        prefs.setLastAirmapWarningVersion(0);
        PlanningMapActivity refused = Robolectric.buildActivity(PlanningMapActivity.class).setup().get();
        idle();
        ((OkDialog) refused.getSupportFragmentManager().findFragmentByTag("Airmap warning dialog")).getDialog().cancel();
        idle();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void areaOverTwoKeptAreasHidesBoth() throws Exception {
        // Coordinates go longitude first. The heliport ring has three corners plus the closing
        // point: four points, against five in every square from area(), so a four-point polygon
        // can only be the heliport. The two airports are 0.001 degrees apart and overlap.
        JSONArray ring = new JSONArray()
                .put(new JSONArray().put(LNG - 0.005).put(LAT - 0.005))
                .put(new JSONArray().put(LNG + 0.005).put(LAT - 0.005))
                .put(new JSONArray().put(LNG - 0.005).put(LAT + 0.005))
                .put(new JSONArray().put(LNG - 0.005).put(LAT - 0.005));
        JSONObject triangle = new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring));
        AirMapServer.install(new JSONArray()
                .put(area("a1", "North Airport", "airport", "", LAT + 0.0005, LNG, 0.004))
                .put(area("a2", "South Airport", "airport", "", LAT - 0.0005, LNG, 0.004))
                .put(new JSONObject().put("id", "h1").put("name", "Heliport").put("type", "heliport")
                        .put("geometry", triangle).put("bounds", triangle)));

        // Only one polygon is expected on the map once loading settles.
        PlanningMapActivity planning = openPlanningWithAreas(1);
        assertEquals(4, map(planning).getPolygons().get(0).getPoints().size());
    }

    private PlanningMapActivity openPlanningWithAreas() {
        return openPlanningWithAreas(3);
    }

    /** Home, then the planning widget, with the user at LAT/LNG; runs the AirMap fetches it asks for until the map shows the given number of polygons. */
    private PlanningMapActivity openPlanningWithAreas(final int polygons) {
        // Intents started by HomeActivity are skipped until the one for PlanningMapActivity, which
        // is then built from that intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.planning_widget).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (next != null && !PlanningMapActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(home).getNextStartedActivity();
        final PlanningMapActivity planning = Robolectric.buildActivity(PlanningMapActivity.class, next).setup().get();

        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(LAT);
        me.setLongitude(LNG);
        // The fix carries the current time and goes through the LocationManager shadow to the
        // app's location listeners.
        me.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent fetch;
                // Each poll drains the queue of started services and runs each
                // BackgroundRunnerService intent by creating the service and delivering one start
                // command; any other started service is dropped. The wait ends once the polygon
                // count matches.
                while ((fetch = shadowOf(app).getNextStartedService()) != null) {
                    if (BackgroundRunnerService.class.getName().equals(fetch.getComponent().getClassName()))
                        Robolectric.buildService(BackgroundRunnerService.class, fetch).create().startCommand(0, 1);
                }
                return map(planning).getPolygons().size() == polygons;
            }
        });
        return planning;
    }

    private static JSONObject area(String id, String name, String type, String phone, double lat, double lng, double half) throws Exception {
        // Builds a closed GeoJSON square, longitude first, with five points, the last repeating
        // the first. half is half the side in degrees, so 0.004 gives a square 0.008 degrees
        // across. The same polygon serves as both geometry and bounds.
        JSONArray ring = new JSONArray()
                .put(new JSONArray().put(lng - half).put(lat - half))
                .put(new JSONArray().put(lng + half).put(lat - half))
                .put(new JSONArray().put(lng + half).put(lat + half))
                .put(new JSONArray().put(lng - half).put(lat + half))
                .put(new JSONArray().put(lng - half).put(lat - half));
        JSONObject polygon = new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring));
        return new JSONObject().put("id", id).put("name", name).put("type", type).put("phone", phone)
                .put("geometry", polygon).put("bounds", polygon);
    }

    private static List<String> listed(ExpandableListAdapter adapter) {
        List<String> out = new ArrayList<>();
        // Writes the group label and the area name for every child, group by group, casting each
        // child to SafetyArea.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                out.add(adapter.getGroup(g) + ": " + ((SafetyArea) adapter.getChild(g, c)).getName());
        return out;
    }

    private static String text(PlanningMapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(PlanningMapActivity planning) {
        // Reads the map through getMapAsync's callback and takes the first result, so it throws if
        // the callback has not yet run.
        final List<GoogleMap> maps = new ArrayList<>();
        ((PlanningMapFragment) planning.getSupportFragmentManager().findFragmentById(R.id.planning_map_frame))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        maps.add(googleMap);
                    }
                });
        return maps.get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // Each round moves the main looper's clock 50 ms, checks the condition, then sleeps 20
            // ms of real time so other threads can progress, and fails after 10 seconds of wall
            // time. Exceptions from the condition are wrapped in AssertionError; the timeout's own
            // AssertionError is not an Exception, so it passes through the catch unchanged.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("condition not met in time");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
