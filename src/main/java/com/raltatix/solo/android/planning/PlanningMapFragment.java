/*
 * Draws safety areas from a local Realm store as GeoJSON polygon layers on the map, and reports
 * which area the user tapped. Camera moves and the data-updated broadcast schedule a delayed fetch
 * request on the main-thread handler. A background thread takes requests from a queue, queries the
 * store, filters and de-overlaps the areas, and fills shared maps of layers to add and remove. It
 * then posts processLayers, which updates the map on the handler's thread and notifies the
 * listener. Tap lookups use the same queue and thread, which runs from onStart to onStop.
 */
package com.raltatix.solo.android.planning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonGeometry;
import com.google.maps.android.geojson.GeoJsonLayer;
import com.google.maps.android.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.geojson.GeoJsonPolygon;
import com.raltatix.solo.android.fragment.BaseMapFragment;
import com.raltatix.solo.android.util.airmap.AirmapDataLoader;
import com.raltatix.solo.android.util.airmap.AirmapDataUtils;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;
import com.raltatix.solo.android.util.geo.GeoTools;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import timber.log.Timber;

public class PlanningMapFragment extends BaseMapFragment {
    /**
     * Matches only the data-updated action; the receiver is registered with it in startDataThread
     * and unregistered in stopDataThread.
     */
    private static final IntentFilter filter = new IntentFilter("com.raltatix.solo.android.action.AIRMAP_DATA_UPDATED");

    /**
     * The host gets the areas found in the current view, a copy of the tapped area, and the say on
     * whether the download button shows.
     */
    public interface PlanningMapListener {
        void onAreasUpdated(Collection<SafetyArea> areas);
        void onAreaClicked(SafetyArea area);
        boolean showDownloadButton();
    }

    /**
     * Set in onAttach, preferring the parent fragment over the activity; stays null if neither
     * implements the interface, and every caller checks for null.
     */
    private PlanningMapFragment.PlanningMapListener planningMapListener;

    /**
     * A store update takes the same delayed path as a camera move, so new data is redrawn for the
     * current view.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){
                case "com.raltatix.solo.android.action.AIRMAP_DATA_UPDATED":
                    updateSafetyAreas();
                    break;
            }
        }
    };

    /**
     * Loop condition of the data thread: set true just before the thread starts and false in
     * stopDataThread.
     */
    private final AtomicBoolean isFetching = new AtomicBoolean(false);
    /**
     * Unbounded queue: the main thread offers requests and the data thread blocks on take, so
     * requests are handled one at a time in arrival order.
     */
    private final LinkedBlockingQueue<DataFetcherRequest> mapsQueue = new LinkedBlockingQueue<>();

    /**
     * Every area that passes the filters in the latest fetch, including ones whose polygon is
     * hidden by occlusion; cleared at the start of each fetch.
     */
    private final ConcurrentHashMap<String, SafetyArea> areasWithinBoundingBox = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap lets the main thread iterate these while the data thread changes them,
     * without ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, GeoJsonLayer> layersToAdd = new ConcurrentHashMap<>();
    /**
     * Holds the previous pass's layers until reused; whatever is still here when processLayers
     * runs is taken off the map.
     */
    private final ConcurrentHashMap<String, GeoJsonLayer> layersToRemove = new ConcurrentHashMap<>();

    /**
     * Marker type for queue items; the fetcher picks its branch with instanceof.
     */
    private interface DataFetcherRequest {

    }

    private static class FetchSafetyAreasOnMap implements DataFetcherRequest {
        private final LatLngBounds mapBounds;
        /**
         * Square meters, from getMinSurfaceArea at the time of the request.
         */
        private final double minSurfaceArea;

        private FetchSafetyAreasOnMap(LatLngBounds mapBounds, double minSurfaceArea) {
            this.mapBounds = mapBounds;
            this.minSurfaceArea = minSurfaceArea;
        }
    }

    private static class CheckClickLocation implements DataFetcherRequest {
        private final LatLng clickLoc;

        private CheckClickLocation(LatLng clickLoc) {
            this.clickLoc = clickLoc;
        }
    }

    /**
     * Body of the data thread: owns its Realm instance and layer cache, and uses both only from
     * that thread.
     */
    private final Runnable dataFetcher = new Runnable() {
        // Areas of this type are shown if they pass the filters but take no part in occlusion:
        // they are never hidden and never hide others.
        private static final String EXCLUDED_SAFETY_AREA_TYPE = "national_parks";
        // Cap on kept areas per fetch; an area dropped by occlusion frees its slot again.
        private static final int MAX_AREA_ON_MAP = 100;

        // Generated layers by area id, at most 100, shared by fetch and tap lookups so the GeoJSON
        // is not rebuilt each time.
        private final LruCache<String, GeoJsonLayer> layersCache = new LruCache<>(100);

        // Tests only the first ring, the outer boundary, so holes are ignored; a polygon with no
        // rings never matches.
        private boolean isPointInPolygon(LatLng pointLocation, GeoJsonPolygon polygon) {
            final List<? extends List<LatLng>> polygonPoints = polygon.getCoordinates();
            if (polygonPoints.isEmpty())
                return false;

            List<LatLng> bounds = polygonPoints.get(0);
            return GeoTools.pointInPolygon(pointLocation, bounds);
        }

        @Override
        public void run() {
            // If the fragment has no context when the thread starts, the thread ends at once
            // without taking any request.
            final Context context = getContext();
            if(context == null)
                return;

            // Realm instances are bound to the thread that opened them, so this one is opened here
            // and closed in the finally block on the same thread.
            final Realm realm = AirmapDataLoader.getInstance(context).getRealmInstance();
            try {
                while (isFetching.get()) {
                    final Resources res;
                    try {
                        res = getResources();
                    }catch(IllegalArgumentException e){
                        //Fragment is not attached to its parent activity.
                        continue;
                    }

                    // Blocks until a request arrives; an interrupt from stopDataThread or
                    // startDataThread ends the wait with InterruptedException, which leaves the
                    // loop.
                    final DataFetcherRequest fetchRequest = mapsQueue.take();

                    if(fetchRequest instanceof FetchSafetyAreasOnMap){
                        final double minSurfaceArea = ((FetchSafetyAreasOnMap) fetchRequest).minSurfaceArea;
                        final LatLngBounds mapBounds = ((FetchSafetyAreasOnMap) fetchRequest).mapBounds;

                        // Brings this thread's Realm up to date so the query sees data written
                        // elsewhere since the last request.
                        realm.refresh();
                        final RealmQuery<SafetyArea> realmQuery = AirmapDataUtils.getSafetyZonesForBoundingBoxQuery(realm, mapBounds, minSurfaceArea);
                        // With no query the request is dropped, and the shared maps and the map
                        // itself stay as they were.
                        if(realmQuery == null){
                            continue;
                        }

                        final AirmapDataLoader dataLoader = AirmapDataLoader.getInstance(context);
                        // Reset to false in addPolygonsCb once layers are on the map;
                        // processLayers is posted even when nothing is found, so the reset still
                        // happens.
                        dataLoader.setLoadingDataFromDb(true);
                        // Largest areas first: a kept area is then usually the larger one, so a
                        // later, smaller area is tested for being enclosed by it.
                        final RealmResults<SafetyArea> results = realmQuery.findAllSorted("surfaceArea", false);
                        final int safetyAreasCount = results.size();
                        Timber.i("Detected %d safety areas.", safetyAreasCount);

                        //Setup the data cache
                        layersToRemove.putAll(layersToAdd);
                        // Previous layers now sit in layersToRemove; each one reused below is
                        // taken back out, so only stale layers are left there for processLayers.
                        layersToAdd.clear();
                        // Cleared so the listener only gets areas from this request.
                        areasWithinBoundingBox.clear();

                        //Lookup the available safety areas within the view.
                        if(safetyAreasCount > 0){
                            final long startTime = System.currentTimeMillis();
                            final Map<SafetyArea, GeoJsonLayer> nonOccludedAreas = new ArrayMap<>(safetyAreasCount);
                            int areaCount = 0;

                            // One instant for the whole pass, so every area's active check uses
                            // the same time.
                            final Date nowDate = new Date();
                            for(SafetyArea safetyArea: results){
                                // Once 100 areas are kept, the remaining smaller areas are
                                // skipped.
                                if(areaCount >= MAX_AREA_ON_MAP) {
                                    break;
                                }

                                if(!AirmapDataUtils.isActive(safetyArea.getEffectiveDate(), safetyArea.getExpireDate(), nowDate))
                                    continue;

                                // Areas smaller than about 10 by 10 pixels at the current zoom are
                                // not drawn.
                                if(safetyArea.getSurfaceArea() < minSurfaceArea)
                                    continue;

                                final SafetyZoneClassification classification = safetyArea.getClassification();
                                if(classification == null || !classification.getEnabled())
                                    continue;

                                try {
                                    final String safetyAreaId = safetyArea.getId();
                                    // Recorded before the occlusion test, so the listener's list
                                    // also names areas whose polygons end up hidden.
                                    areasWithinBoundingBox.put(safetyAreaId, SafetyArea.createSafetyArea(safetyArea));

                                    final String areaLevel = classification.getLevel();

                                    //Process occlusion for every layer that isn't part of the excluded types
                                    final boolean excludedType = EXCLUDED_SAFETY_AREA_TYPE.equalsIgnoreCase(safetyArea.getType());
                                    if(!excludedType) {
                                        boolean isOccluded = false;
                                        // An explicit iterator allows it.remove during the walk.
                                        // Example: kept area A encloses new area B and A's level
                                        // compares at least as high, so B is skipped; if B
                                        // encloses A with B's level at least as high, A is dropped
                                        // and B is kept; if neither encloses the other, both stay.
                                        for (Iterator<SafetyArea> it = nonOccludedAreas.keySet().iterator(); it.hasNext(); ) {
                                            final SafetyArea nonOccludedArea = it.next();
                                            final String nonOccludeAreaLevel = nonOccludedArea.getClassification().getLevel();
                                            if (isEnclosing(nonOccludedArea, safetyArea)) {
                                                if (SafetyZoneClassification.compareSafetyLevel(nonOccludeAreaLevel, areaLevel) >= 0) {
                                                    isOccluded = true;
                                                    break;
                                                }
                                            } else if (isEnclosing(safetyArea, nonOccludedArea)) {
                                                if (SafetyZoneClassification.compareSafetyLevel(areaLevel, nonOccludeAreaLevel) >= 0) {
                                                    it.remove();
                                                    // The dropped area's slot under the cap is given
                                                    // back.
                                                    --areaCount;
                                                }
                                            }
                                        }

                                        if (isOccluded)
                                            continue;
                                    }

                                    // Reuse order: a layer from the last pass, which is likely
                                    // already on the map and now will not be removed, then the
                                    // cache, then a freshly generated layer.
                                    GeoJsonLayer polygonForArea = layersToRemove.remove(safetyAreaId);
                                    if(polygonForArea == null){
                                        polygonForArea = layersCache.get(safetyAreaId);
                                        if(polygonForArea == null){
                                            polygonForArea = SafetyArea.generateGeoJsonLayer(res, safetyArea);
                                        }
                                    }
                                    // Put even on a cache hit, which marks the entry as recently
                                    // used in the LRU cache.
                                    layersCache.put(safetyAreaId, polygonForArea);

                                    if(excludedType) {
                                        // Excluded types go straight to the add set, since
                                        // occlusion can never remove them.
                                        layersToAdd.put(safetyAreaId, polygonForArea);
                                    }
                                    else{
                                        nonOccludedAreas.put(safetyArea, polygonForArea);
                                    }

                                    ++areaCount;

                                } catch (JSONException e) {
                                    Timber.e(e, e.getMessage());
                                }
                            }

                            // Survivors are copied after the loop because entries can still be
                            // removed while it runs.
                            for(Map.Entry<SafetyArea, GeoJsonLayer> safetyAreaLayer : nonOccludedAreas.entrySet()){
                                layersToAdd.put(safetyAreaLayer.getKey().getId(), safetyAreaLayer.getValue());
                            }

                            Timber.i("Displaying %d safety areas.", layersToAdd.size());
                            Timber.i("Polygons processing took %d milliseconds.", System.currentTimeMillis() - startTime);
                        }

                        // Posted even with no results, so stale layers are cleared and the loading
                        // flag is reset.
                        handler.post(processLayers);
                    }
                    else if(fetchRequest instanceof CheckClickLocation){
                        final LatLng latLng = ((CheckClickLocation) fetchRequest).clickLoc;
                        realm.refresh();
                        final RealmQuery<SafetyArea> realmQuery = AirmapDataUtils.getSurroundingSafetyZones(realm, latLng);
                        if(realmQuery == null){
                            continue;
                        }

                        // Smallest area first, so the first one whose polygon holds the point is
                        // the innermost match.
                        final RealmResults<SafetyArea> results = realmQuery.findAllSorted("surfaceArea", true);
                        if(results.isEmpty())
                            continue;

                        //Pick the first (and smallest) geofence encompassing this click location.
                        SafetyArea target = null;
                        for(SafetyArea area: results) {
                            if (target != null) {
                                break;
                            }

                            try {
                                final SafetyZoneClassification classification = area.getClassification();
                                if(classification == null || !classification.getEnabled())
                                    continue;

                                final String areaId = area.getId();
                                // Same cache as the fetch path, so a shown area's layer is usually
                                // reused here.
                                GeoJsonLayer layer = layersCache.get(areaId);
                                if(layer == null){
                                    layer = SafetyArea.generateGeoJsonLayer(res, area);
                                    layersCache.put(areaId, layer);
                                }

                                final Iterable<GeoJsonFeature> features = layer.getFeatures();
                                for(GeoJsonFeature feature: features){
                                    if(target != null)
                                        break;

                                    if(!feature.hasGeometry())
                                        continue;

                                    GeoJsonGeometry geoJsonGeometry = feature.getGeometry();
                                    // Only Polygon and MultiPolygon geometries are tested; any
                                    // other geometry type never matches.
                                    if(geoJsonGeometry instanceof GeoJsonPolygon){
                                        if(isPointInPolygon(latLng, (GeoJsonPolygon) geoJsonGeometry)){
                                            target = area;
                                            break;
                                        }
                                    }
                                    else if(geoJsonGeometry instanceof GeoJsonMultiPolygon){
                                        for(GeoJsonPolygon polygon: ((GeoJsonMultiPolygon) geoJsonGeometry).getPolygons()){
                                            if(isPointInPolygon(latLng, polygon)){
                                                target = area;
                                                // This break only leaves the polygon loop; the
                                                // feature loop then stops on its target check.
                                                break;
                                            }
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                Timber.e(e, e.getMessage());
                            }
                        }

                        if(planningMapListener != null && target != null) {
                            // The copy is made on the data thread; the listener is then called on
                            // the handler's thread and checked again there.
                            final SafetyArea targetCopy = SafetyArea.createSafetyArea(target);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (planningMapListener != null) {
                                        planningMapListener.onAreaClicked(targetCopy);
                                    }
                                }
                            });
                        }
                    }
                }
            }catch(InterruptedException e){
                // Reached when an interrupt ends take; the loop, and with it the thread, ends
                // here.
                Timber.e(e, e.getMessage());
            } finally{
                realm.close();
            }
        }

        // Approximates containment with bounding boxes: true when the target's center and its
        // north-east and south-west corners all lie in the candidate's box. Example: a candidate
        // box of lat 0 to 10, lng 0 to 10 encloses a target box of 2 to 4 on both axes, but not
        // one that reaches lng 12.
        private boolean isEnclosing(SafetyArea candidateArea, SafetyArea targetArea) {
            final LatLngBounds candidateAreaLatLngBounds = new LatLngBounds(new LatLng(candidateArea.getLatitudeSouthWestBound(),
                    candidateArea.getLongitudeSouthWestBound()), new LatLng(candidateArea.getLatitudeNorthEastBound(),
                    candidateArea.getLongitudeNorthEastBound()));

            final LatLng centerPoint = new LatLng(targetArea.getLatitudeCenter(), targetArea.getLongitudeCenter());
            final LatLng northEast = new LatLng(targetArea.getLatitudeNorthEastBound(), targetArea.getLongitudeNorthEastBound());
            final LatLng southWest = new LatLng(targetArea.getLatitudeSouthWestBound(), targetArea.getLongitudeSouthWestBound());
            final LatLng[] checkPoints = {centerPoint, northEast, southWest};

            for (LatLng point : checkPoints) {
                if (!candidateAreaLatLngBounds.contains(point)) {
                    return false;
                }
            }

            return true;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Use the parent fragment as listener if it implements the callback interface,
        // otherwise fall back to the container activity.
        final Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof PlanningMapListener){
            planningMapListener = (PlanningMapListener) parentFragment;
        }
        else if(activity instanceof PlanningMapListener){
            planningMapListener = (PlanningMapListener) activity;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tap handler can only be set once the map is ready.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Taps are ignored without a listener, since the lookup result would have
                        // nowhere to go.
                        final PlanningMapListener activityListener = planningMapListener;
                        if(activityListener != null) {
                            mapsQueue.offer(new CheckClickLocation(latLng));
                        }
                    }
                });
            }
        });
    }

    /**
     * Created with the fragment, so posts run on the looper of the thread that built it; both
     * processLayers and the debounce use it.
     */
    private final Handler handler = new Handler();
    /**
     * Main-thread half of a fetch: removes stale layers first, then adds new ones once the map is
     * ready.
     */
    private final Runnable processLayers = new Runnable() {

        // Layers reused from the last pass are already on the map and are skipped by the
        // isLayerOnMap check.
        public final OnMapReadyCallback addPolygonsCb = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                final long startTime = System.currentTimeMillis();
                final Collection<GeoJsonLayer> polygons = layersToAdd.values();
                for (GeoJsonLayer polygon : polygons) {
                    if(!polygon.isLayerOnMap()) {
                        polygon.setMap(googleMap);
                        polygon.addLayerToMap();
                    }
                }

                Timber.d("Adding polygons took %d milliseconds", System.currentTimeMillis() - startTime);

                AirmapDataLoader.getInstance(getContext()).setLoadingDataFromDb(false);
            }
        };

        @Override
        public void run() {
            final long startTime = System.currentTimeMillis();
            // Removing entries while iterating is allowed by ConcurrentHashMap; entries the data
            // thread adds meanwhile may or may not be seen.
            final Set<Map.Entry<String, GeoJsonLayer>> toRemove = layersToRemove.entrySet();
            for (Map.Entry<String, GeoJsonLayer> entry : toRemove) {
                final GeoJsonLayer layer = entry.getValue();
                layer.removeLayerFromMap();

                //Remove the geofence from the pending removals
                layersToRemove.remove(entry.getKey());
            }

            Timber.d("Removing polygons took %d milliseconds", System.currentTimeMillis() - startTime);

            // Queued after the removals, so stale layers leave before new ones are added.
            getMapAsync(addPolygonsCb);

            if(planningMapListener != null){
                // values() is a live view of the map, so it reflects later changes made by the
                // data thread.
                planningMapListener.onAreasUpdated(areasWithinBoundingBox.values());
            }
        }
    };

    /**
     * Ground meters per screen pixel: the constant is scaled by the cosine of latitude and halved
     * for each zoom level. Example: at the equator at zoom 11, 156543.03392 / 2048 is about 76.4.
     */
    private static double computeScale(LatLng position, float zoomLevel) {
        return 156543.03392 * Math.cos(position.latitude * Math.PI / 180.0) / Math.pow(2.0, zoomLevel);
    }

    /**
     * Example: at the equator at zoom 11, a scale of about 76.4 gives (764.4)^2, about 584,000
     * square meters.
     */
    private static double getMinSurfaceArea(GoogleMap map) {
        final VisibleRegion region = map.getProjection().getVisibleRegion();
        final LatLng boundsCenter = region.latLngBounds.getCenter();

        final float currentZoomLevel = map.getCameraPosition().zoom;

        final double scale = computeScale(boundsCenter, currentZoomLevel);

        //minimum surface area seen on the map is 10 (pixels) squared in meter squared units
        return Math.pow(10 * scale, 2);
    }

    /**
     * Runs once the delay expires; removeCallbacks drops any other pending copy so only one
     * request comes from a burst.
     */
    private final Runnable prepSafetyAreasLoader = new Runnable() {
        @Override
        public void run() {
            getMapAsync(kickStartDataFetch);
            handler.removeCallbacks(this);
        }
    };

    /**
     * Reads the bounds when the map is ready, so the request uses the view at that moment.
     */
    private final OnMapReadyCallback kickStartDataFetch = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
            final VisibleRegion region = map.getProjection().getVisibleRegion();
            mapsQueue.offer(new FetchSafetyAreasOnMap(region.latLngBounds, getMinSurfaceArea(map)));
        }
    };

    /**
     * Each call cancels the pending loader and posts it again, so calls less than 33 ms apart
     * produce a single fetch request.
     */
    private void updateSafetyAreas() {
        handler.removeCallbacks(prepSafetyAreasLoader);

        handler.postDelayed(prepSafetyAreasLoader, 33); //30 fps update rate
    }

    @Override
    protected boolean showDownloadButton() {
        // Falls back to the base class when there is no listener.
        return planningMapListener != null ? planningMapListener.showDownloadButton() : super.showDownloadButton();
    }

    @Override
    protected void onMapCameraChange(CameraPosition cameraPosition) {
        super.onMapCameraChange(cameraPosition);
        refreshAirmapData();
        updateSafetyAreas();
    }

    private void refreshAirmapData() {
        getMapAsync(refreshAirmapDataTask);
    }

    private final OnMapReadyCallback refreshAirmapDataTask = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Uses the visible bounds at the time the map callback runs, not at the time of the
            // camera event.
            final AirmapDataLoader airmapDataLoader = AirmapDataLoader.getInstance(getContext());
            airmapDataLoader.pullSafetyAreasFromAirMap(googleMap.getProjection().getVisibleRegion().latLngBounds);
        }
    };

    @Override
    protected float getDefaultZoomLevel() {
        return 11f;
    }

    @Override
    protected float getUserZoomLevel() {
        return 14f;
    }

    /**
     * Touched only from lifecycle callbacks; at most one data thread is kept in this field.
     */
    private Thread dataThread;

    @Override
    public void onStart() {
        super.onStart();

        startDataThread();
    }

    /**
     * A leftover thread is interrupted and ends at its next blocking take; the queue is a field,
     * so requests still queued carry over to the new thread.
     */
    private void startDataThread() {
        getBroadcastManager().registerReceiver(receiver, filter);

        if(dataThread != null){
            dataThread.interrupt();
            dataThread = null;
        }

        isFetching.set(true);

        dataThread = new Thread(dataFetcher);
        dataThread.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        stopDataThread();
    }

    private void stopDataThread() {
        getBroadcastManager().unregisterReceiver(receiver);

        // Cleared first so the loop ends even if the interrupt lands while the thread is not
        // blocked in take.
        isFetching.set(false);

        if(dataThread != null){
            dataThread.interrupt();
            dataThread = null;
        }
    }
}
