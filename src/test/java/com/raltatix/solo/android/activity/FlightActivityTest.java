package com.raltatix.solo.android.activity;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloReturnHomeLocationMessage;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.Start;
import com.raltatix.solo.android.fragment.FlightMapFragment;
import com.raltatix.solo.android.fragment.dialogs.GoProAlertDialogFragment;
import com.raltatix.solo.android.fragment.settings.general.MapProviderFragment;
import com.raltatix.solo.android.service.DroneService;
import com.raltatix.solo.android.service.ReturnHomeManager;
import com.raltatix.solo.android.util.AppPreferences;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mapboxserver.MapboxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fly screen from the home screen's fly button: its map follows the stand-in vehicle, and the
 * user's fix becomes the vehicle's home when the return location is "me".
 */
@RunWith(RobolectricTestRunner.class)
public class FlightActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric doesn't start services on bind. Registering this service's binder makes each
        // bindService for DroneService connect to it.
        DroneService service = Robolectric.setupService(DroneService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DroneService.class), service.onBind(null));
    }

    @Test
    public void flyButtonOpensFlightScreen() {
        FlightActivity flight = openFlightFromHome();
        assertNotNull(flight.getSupportFragmentManager().findFragmentById(R.id.flight_map_container));
        assertNotNull(flight.getSupportFragmentManager().findFragmentById(R.id.shot_control_container));
    }

    @Test
    public void mapShowsVehiclePositionHomeAndPath() {
        FlightActivity flight = openFlightFromHome();
        StandInVehicle vehicle = StandInVehicle.get();
        vehicle.connect();
        // Each move is followed by a drain, so the two positions arrive as separate updates and
        // each adds one vertex to the path.
        vehicle.setHome(37.8700, -122.2700, 0);
        vehicle.moveTo(37.8710, -122.2710, 20);
        idle();
        vehicle.moveTo(37.8720, -122.2720, 25);
        idle();

        GoogleMap map = map(flight);
        Marker home = markerWithIcon(map, R.drawable.map_home_icon);
        assertEquals(new LatLng(37.8700, -122.2700), home.getPosition());
        assertNotNull(markerAt(map, new LatLng(37.8720, -122.2720)));
        // No marker is left at the first position, because the existing marker is moved.
        assertNull("the drone marker moves rather than multiplies", markerAt(map, new LatLng(37.8710, -122.2710)));

        // The first polyline is the flight path, holding the two moved-to positions and not the
        // home position.
        List<LatLng> path = map.getPolylines().get(0).getPoints();
        assertEquals(2, path.size());
        assertEquals(new LatLng(37.8710, -122.2710), path.get(0));
        assertEquals(new LatLng(37.8720, -122.2720), path.get(1));
        assertEquals("the camera follows the drone", new LatLng(37.8720, -122.2720), map.getCameraPosition().target);

        vehicle.setYaw(90);
        idle();
        // The marker's rotation is the vehicle's yaw in degrees.
        assertEquals(90f, markerAt(map, new LatLng(37.8720, -122.2720)).getRotation(), 0f);
        assertEquals("a turn on the spot adds no vertex", 2, map.getPolylines().get(0).getPoints().size());

        // A new home moves the existing home marker, found again here by its icon.
        vehicle.setHome(37.8705, -122.2705, 0);
        idle();
        assertEquals(new LatLng(37.8705, -122.2705), markerWithIcon(map, R.drawable.map_home_icon).getPosition());
    }

    @Test
    public void touchStopsFollowingUntilRecenter() {
        FlightActivity flight = openFlightFromHome();
        StandInVehicle vehicle = StandInVehicle.get();
        vehicle.connect();
        vehicle.moveTo(37.8710, -122.2710, 20);
        idle();
        View mapView = flight.findViewById(R.id.map_view);
        View recenter = flight.findViewById(R.id.recenter_button);

        // A touch on the map stops the camera following the vehicle and enables the recenter
        // button.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(recenter.isEnabled());
        vehicle.moveTo(37.8800, -122.2800, 20);
        idle();
        // The camera stays on the earlier position even though the vehicle moved on.
        assertEquals(new LatLng(37.8710, -122.2710), map(flight).getCameraPosition().target);

        // Recenter resumes following, so the next move carries the camera with it.
        recenter.performClick();
        vehicle.moveTo(37.8810, -122.2810, 20);
        idle();
        assertEquals(new LatLng(37.8810, -122.2810), map(flight).getCameraPosition().target);
    }

    @Test
    public void dragUpExpandsTheMapOnTheDroneAndDragDownHidesIt() {
        FlightActivity flight = openFlightFromHome();
        StandInVehicle vehicle = StandInVehicle.get();
        vehicle.connect();
        vehicle.moveTo(37.8710, -122.2710, 20);
        idle();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) flight.findViewById(R.id.flight_sliding_panel);
        View mapView = flight.findViewById(R.id.map_view);
        View border = flight.findViewById(R.id.map_view_border);
        assertEquals("the fly screen opens collapsed, its map hidden", View.INVISIBLE, mapView.getVisibility());
        // The camera is moved away first, so the check after expanding shows the expanded map
        // returns to the drone.
        map(flight).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.9, -122.3)));

        View root = flight.getWindow().getDecorView();
        // Drags from 20 px above the bottom to 20 px below the top, then lets one second of looper
        // time pass for the panel to settle.
        Start.drag(root, root.getHeight() - 20, 20);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(View.GONE, border.getVisibility());
        // The expanded map's middle sits at the middle of the screen: its top on screen plus half
        // its height equals half the window height.
        assertEquals(root.getHeight() / 2, mapCentreOnScreen(mapView));
        assertEquals(new LatLng(37.8710, -122.2710), map(flight).getCameraPosition().target);

        Start.drag(root, 20, root.getHeight() - 20);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertEquals(View.INVISIBLE, mapView.getVisibility());
        assertEquals(View.VISIBLE, border.getVisibility());
    }

    private static int mapCentreOnScreen(View mapView) {
        int[] at = new int[2];
        mapView.getLocationOnScreen(at);
        return at[1] + mapView.getHeight() / 2;
    }

    @Test
    public void savedReturnToMeSendsUserLocationAsHomeOnceLinked() {
        AppPreferences.getInstance(app).setReturnLocation(ReturnHomeManager.RETURN_TO_ME);
        setUp(); // the app starts again; the fly screen opens before the link
        FlightActivity flight = openFlightFromHome();

        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(37.8600);
        me.setLongitude(-122.2600);
        me.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(me);
        StandInVehicle vehicle = StandInVehicle.get();
        vehicle.connect();
        // Advances the main looper by 11 seconds, so timed work posted within that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        SoloReturnHomeLocationMessage sent = null;
        int count = 0;
        for (TLVPacket message : vehicle.getReceivedMessages())
            if (message instanceof SoloReturnHomeLocationMessage) {
                sent = (SoloReturnHomeLocationMessage) message;
                count++;
            }
        // Two return-home messages are expected, and the last one carries the user's fix.
        assertEquals(2, count);
        assertEquals(37.8600, sent.getCoordinate().getLatitude(), 1e-9);
        assertEquals(-122.2600, sent.getCoordinate().getLongitude(), 1e-9);
        assertNotNull("the user is on the map", markerAt(map(flight), new LatLng(37.8600, -122.2600)));
    }

    @Test
    public void downloadFillsTheOfflineDatabaseAndTheLinkedMapDrawsFromIt() throws Exception {
        MapboxServer tileServer = MapboxServer.install();
        AppPreferences.getInstance(app).setMapProvider(MapProviderFragment.MAP_BOX);
        FlightActivity flight = openFlightFromHome();
        map(flight).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.8700, -122.2700), 15));

        flight.findViewById(R.id.download_map_button).performClick();
        ProgressBar bar = (ProgressBar) flight.findViewById(R.id.download_map_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The download finishes off the main thread. The loop polls up to 500 times, 10 ms apart
        // (about 5 s), and drains the looper each time so posted progress is applied.
        for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, bar.getVisibility());
        // The bar's maximum is the tile count, which the database row count must also equal.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(View.VISIBLE, flight.findViewById(R.id.download_map_button).getVisibility());

        // The fly screen's map is a satellite map: its tiles went to that map's database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mapuser.n56ffjoo").getPath(), null, 0);
        // Each downloaded tile is one row.
        assertEquals(bar.getMax(), db.compileStatement("SELECT COUNT(*) FROM tiles").simpleQueryForLong());
        // One zoom-15 tile's x and y are kept to request later from the map's tile layer.
        Cursor tile = db.rawQuery("SELECT x, y FROM tiles WHERE zoom = 15", null);
        assertTrue(tile.moveToFirst());
        int x = tile.getInt(0), y = tile.getInt(1);
        tile.close();
        db.close();

        tileServer.setOnline(false);
        // With the server offline and no vehicle linked, the tile layer has no bitmap for that
        // tile.
        assertNull(tiles(map(flight)).getTileBitmap(x, y, 15));
        StandInVehicle.get().connect();
        idle();
        assertNotNull("the linked map draws from the database", tiles(map(flight)).getTileBitmap(x, y, 15));
    }

    /** The map's one tile layer, drawn in place of its own tiles. */
    private static TileOverlay tiles(GoogleMap map) {
        // With map type none, the map draws only the overlay's tiles.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        return map.getTileOverlays().get(0);
    }

    @Test
    public void goProAlertShowsOncePerRun() {
        FlightActivity flight = openFlightFromHome();
        assertTrue(flight.getSupportFragmentManager().findFragmentByTag("GoPro alert") instanceof GoProAlertDialogFragment);

        // A second fly screen in the same run must not show the alert again.
        FlightActivity again = Robolectric.buildActivity(FlightActivity.class).setup().get();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("GoPro alert"));
    }

    private FlightActivity openFlightFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.fly_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Unlike the browser, the fly button's first started activity must be FlightActivity.
        assertEquals(FlightActivity.class.getName(), next.getComponent().getClassName());
        FlightActivity flight = Robolectric.buildActivity(FlightActivity.class, next).setup().get();
        idle();
        return flight;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(FlightActivity flight) {
        FlightMapFragment fragment = (FlightMapFragment) flight.getSupportFragmentManager().findFragmentById(R.id.flight_map_container);
        final List<GoogleMap> maps = new ArrayList<>();
        // The callback must run before getMapAsync returns; otherwise the list is empty and get(0)
        // throws.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                maps.add(googleMap);
            }
        });
        return maps.get(0);
    }

    private static Marker markerWithIcon(GoogleMap map, int icon) {
        for (Marker marker : map.getMarkers())
            if (marker.getIcon() != null && marker.getIcon().getResourceId() == icon)
                return marker;
        return null;
    }

    private static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers())
            if (position.equals(marker.getPosition()))
                return marker;
        return null;
    }
}
