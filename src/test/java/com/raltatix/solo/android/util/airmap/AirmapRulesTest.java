/*
 * Runs AirmapDataLoader and AirmapDataUtils against the loader's own Realm under Robolectric.
 * setUp empties the stored areas and advisories before each test, so counts and lookups see only
 * what that test stores. Writes go through offMainThread, because the loader returns -1 for a
 * write on the main thread. realm.refresh() after each write lets this thread's Realm see the
 * commit. area() builds each test area as a square GeoJSON polygon around a centre point.
 */
package com.raltatix.solo.android.util.airmap;

import android.app.Application;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.raltatix.solo.android.util.airmap.model.SafetyAdvisory;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the planning map rests on: which stored areas a view or a tap finds, how new areas get
 * their classification, advisories stored with their area or not at all, level order and dates.
 */
@RunWith(RobolectricTestRunner.class)
public class AirmapRulesTest {

    /**
     * Loader singleton for the application; every write in these tests goes through it.
     */
    private AirmapDataLoader loader;
    /**
     * The loader's Realm, used on the test thread for reads, cleanup and refresh.
     */
    private Realm realm;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        loader = AirmapDataLoader.getInstance(app);
        realm = loader.getRealmInstance();
        // Both deletions run inside one transaction, so they commit together or not at all.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (SafetyArea area : realm.where(SafetyArea.class).findAll())
                    area.removeFromRealm();
                for (SafetyAdvisory advisory : realm.where(SafetyAdvisory.class).findAll())
                    advisory.removeFromRealm();
            }
        });
    }

    @Test
    public void viewFindsAreasWithCentreOrCornerInside() throws Exception {
        // Half-widths set each box: inside spans 9.99–10.01; cornerIn spans 10.08–10.12, so its
        // centre lies outside the view but its corner (10.08, 20.08) lies inside; outside lies
        // entirely beyond; around spans 9–11, and its centre lies inside.
        store(new JSONArray()
                .put(area("inside", "airport", 10.00, 20.00, 0.01))
                .put(area("cornerIn", "airport", 10.10, 20.10, 0.02))
                .put(area("outside", "airport", 11.00, 21.00, 0.01))
                .put(area("around", "airport", 10.00, 20.00, 1.00)));
        LatLngBounds view = new LatLngBounds(new LatLng(9.9, 19.9), new LatLng(10.095, 20.095));
        // Descending surfaceArea puts around (2° wide) first, then cornerIn (0.04°), then inside
        // (0.02°); outside is not found.
        assertEquals("[around, cornerIn, inside]", ids(AirmapDataUtils.getSafetyZonesForBoundingBoxQuery(realm, view, 0).findAllSorted("surfaceArea", false)));

        // The tap (10.005, 20.005) lies within inside's box (up to 10.01) and around's box, but
        // not cornerIn's, which starts at 10.08.
        assertEquals("a tap finds the areas whose box holds it, smallest first", "[inside, around]",
                ids(AirmapDataUtils.getSurroundingSafetyZones(realm, new LatLng(10.005, 20.005)).findAllSorted("surfaceArea", true)));
    }

    @Test
    public void newAreasTakeTheClassificationOfTheirType() throws Exception {
        // Both areas are written, so the count is 2 even for the unknown type "volcano", which
        // gets no classification; a heliport is classed as Airports.
        assertEquals(2, store(new JSONArray().put(area("a", "heliport", 1, 1, 0.01)).put(area("b", "volcano", 2, 2, 0.01))));
        assertEquals("Airports", find("a").getClassification().getName());
        assertNull(find("b").getClassification());

        // Same id, new type: storing it again keeps the old row and its classification, and adds
        // no second row.
        JSONObject renamed = area("a", "schools", 1, 1, 0.01);
        store(new JSONArray().put(renamed));
        assertEquals("a stored area is kept as it is", "Airports", find("a").getClassification().getName());
        assertEquals(2, realm.where(SafetyArea.class).findAll().size());
        // Called on the test's own main thread, so the call returns -1 and area c is never
        // written.
        assertEquals("no write on the main thread", -1, loader.addSafetyAreas(new JSONArray().put(area("c", "airport", 3, 3, 0.01)).toString()));
    }

    @Test
    public void advisoryIsStoredWithItsAreaOrNothingIs() throws Exception {
        // Each key is an advisory's JSON and each value is the JSON text of its areas; here the
        // advisory id matches its area's id.
        final Map<JSONObject, String> advisories = new ArrayMap<>();
        advisories.put(new JSONObject().put("id", "tfr1").put("type", "tfr"), new JSONArray().put(area("tfr1", "tfr", 5, 5, 0.01)).toString());
        // A tfr-type area gets the Restricted Airspace classification and is reachable through the
        // stored advisory.
        assertEquals(1, (int) offMainThread(new Callable<Integer>() {
            @Override
            public Integer call() {
                return loader.addAdvisoryAndAssociatedSafetyAreas(advisories);
            }
        }));
        realm.refresh();
        SafetyAdvisory stored = realm.where(SafetyAdvisory.class).equalTo("id", "tfr1").findFirst();
        assertEquals("Restricted Airspace", stored.getArea().getClassification().getName());

        advisories.clear();
        // The advisory id "lost" has no area with that id in its list (only "other"), and the
        // whole call returns -1.
        advisories.put(new JSONObject().put("id", "lost"), new JSONArray().put(area("other", "tfr", 6, 6, 0.01)).toString());
        assertEquals(-1, (int) offMainThread(new Callable<Integer>() {
            @Override
            public Integer call() {
                return loader.addAdvisoryAndAssociatedSafetyAreas(advisories);
            }
        }));
        realm.refresh();
        assertNull("the batch's areas are undone too", find("other"));
    }

    @Test
    public void levelsAndDates() {
        // Levels order info below caution below warning, and equal levels compare as 0.
        assertTrue(SafetyZoneClassification.compareSafetyLevel("info", "caution") < 0);
        assertTrue(SafetyZoneClassification.compareSafetyLevel("warning", "caution") > 0);
        assertEquals(0, SafetyZoneClassification.compareSafetyLevel("caution", "caution"));

        Date now = new Date(1700000000000L); // 2023-11-14T22:13:20Z
        // The first window runs from before now to after it, so it is active; the second window
        // starts after now, so it is not.
        assertTrue(AirmapDataUtils.isActive("2023-11-14T00:00:00.000Z", "2023-11-15T00:00:00.000Z", now));
        assertFalse(AirmapDataUtils.isActive("2023-11-15T00:00:00.000Z", "2023-11-16T00:00:00.000Z", now));
        assertTrue("no dates: always active", AirmapDataUtils.isActive("", "", now));
    }

    /**
     * Runs addSafetyAreas off the main thread, then refreshes so find() and later queries see the
     * committed rows; returns the loader's count.
     */
    private int store(final JSONArray areas) throws Exception {
        int count = offMainThread(new Callable<Integer>() {
            @Override
            public Integer call() {
                return loader.addSafetyAreas(areas.toString());
            }
        });
        realm.refresh();
        return count;
    }

    private SafetyArea find(String id) {
        return realm.where(SafetyArea.class).equalTo("id", id).findFirst();
    }

    /**
     * Runs the callable on a new thread and waits for it; task.get returns its result, or throws
     * ExecutionException if the callable threw.
     */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        return task.get();
    }

    /**
     * List.toString gives text like "[a, b]" in list order, so the assertions check order as well
     * as membership.
     */
    private static String ids(List<SafetyArea> areas) {
        List<String> ids = new ArrayList<>();
        for (SafetyArea area : areas)
            ids.add(area.getId());
        return ids.toString();
    }

    /**
     * A square with sides 2 × half degrees, with points in GeoJSON [lng, lat] order. For example,
     * centre (10, 20) with half 0.01 spans lng 19.99–20.01 and lat 9.99–10.01. The same polygon
     * serves as both geometry and bounds.
     */
    private static JSONObject area(String id, String type, double lat, double lng, double half) throws Exception {
        JSONArray ring = new JSONArray()
                .put(new JSONArray().put(lng - half).put(lat - half))
                .put(new JSONArray().put(lng + half).put(lat - half))
                .put(new JSONArray().put(lng + half).put(lat + half))
                .put(new JSONArray().put(lng - half).put(lat + half));
        JSONObject polygon = new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring));
        return new JSONObject().put("id", id).put("name", id).put("type", type).put("geometry", polygon).put("bounds", polygon);
    }
}
