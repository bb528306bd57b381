/*
 * Shows saved multi-point cable cam shots as a grid of cards, each with a map preview, a place
 * name, a creation date and a selection checkbox. onStart picks a Realm query from the sort type
 * in the arguments (or, for the near-me sort, waits for the location client to connect) and runs
 * it asynchronously, and onChange hands the results to the adapter; onStop releases the listener,
 * the Realm and the location client. The host activity's broadcasts switch selection mode and act
 * on the shots that grid clicks collect in selectedShots. Previews come from a stored screenshot,
 * a live map view or an offline bitmap drawn from the shot's spline, and missing place names are
 * geocoded on a background thread and written back through the data helper.
 */
package com.raltatix.solo.android.browseShots;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.BrowseShotsActivity;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.geo.GeoTools;
import com.raltatix.solo.android.util.images.ImageHelper;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserQueryUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;
import com.raltatix.solo.android.util.mpcc.model.MPCCSoloSplinePoint;
import com.raltatix.solo.android.widget.AutofitRecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Must be attached to a BrowseShotsActivity, and serves as both the Realm listener for the query
 * results and the connection callback for the location client used by the near-me sort.
 */
public class BrowseShotsFragment extends BaseFragment implements RealmChangeListener, GoogleApiClient.ConnectionCallbacks {

   /**
    * Age window in milliseconds for the recent sort: 86,400,000 ms per day times 20 gives
    * 1,728,000,000, which still fits in int arithmetic before widening to long.
    */
   private static final long DEFAULT_RECENT = 24 * 60 * 60 * 1000 * 20;
   private static final long DAY_IN_MS = 24 * 60 * 60 * 1000;
   /**
    * Radius in metres passed to the near-me query around the current location.
    */
   private static final double DEFAULT_RADIUS_M = 305.8;

   /**
    * Size of the offline preview in dp. It is converted to pixels once in onViewCreated and also
    * sets the grid's column width, so cards and previews share one width.
    */
   private static final int OFFLINE_BITMAP_WIDTH_DP = 210;
   private static final int OFFLINE_BITMAP_HEIGHT_DP = 158;

   /**
    * Shared by every bind to format creation dates. Both it and the formatter are static and
    * mutable, so they are used only from the adapter's bind on the UI thread.
    */
   private static final Date DATE = new Date();
   /**
    * A single thread, so geocoding requests run one at a time in the order cells are bound. It is
    * static, so the queue is shared by every instance of this fragment.
    */
   private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
   private static final IntentFilter intentFilter = new IntentFilter();

   static {
      intentFilter.addAction("com.raltatix.solo.android.action.SELECT_BROWSE");
      intentFilter.addAction("com.raltatix.solo.android.action.DELETE_BROWSER");
      intentFilter.addAction("com.raltatix.solo.android.action.FAVORITE_BROWSER");
   }

   private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM dd h:mma");
   /**
    * Registered in onStart and unregistered in onStop, so selection, delete and favorite requests
    * only reach the grid while it is started.
    */
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         switch (intent.getAction()) {
            case "com.raltatix.solo.android.action.SELECT_BROWSE":
               final boolean browseSelected = intent.getBooleanExtra("extra_browse_selected", false);
               setSelectMode(browseSelected);
               break;

            case "com.raltatix.solo.android.action.DELETE_BROWSER":
               deleteSelectedItems();
               break;

            case "com.raltatix.solo.android.action.FAVORITE_BROWSER":
               favoriteSelectedItems();
               break;
         }
      }
   };
   private AutofitRecyclerView recyclerView;
   private ShotsGridRecyclerAdapter shotsGridAdapter;
   private Realm realm;
   private RealmResults<MPCCShot> realmResults;
   /**
    * 0 is recent, 1 is near me, 2 is favorites, and any other value lists all shots (see onStart).
    */
   private @BrowseShotsActivity.SortType
   int sortType;
   private Bitmap wpMarker;
   /**
    * Shots picked in selection mode. Membership is tested with contains and remove, so it depends
    * on MPCCShot's equality.
    */
   private List<MPCCShot> selectedShots = new ArrayList<>();
   private Paint splinePaint;
   private Drawable mapPlaceHolder;
   private int bitmapWidthPx;
   private int bitmapHeightPx;
   private GoogleApiClient googleApiClient;
   /**
    * Read on every bind and click to decide whether cells show checkboxes and whether a click
    * selects or opens a shot.
    */
   private boolean selectionMode = false;
   private BrowseShotsActivity browseShotsActivity;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_browse_shots, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      final Context context = getContext();
      final Resources res = getResources();
      // These pixel sizes must be set before any cell binds, because getOfflineMap draws into a
      // bitmap of exactly this size.
      bitmapWidthPx = (int) Utils.dpToPx(context, OFFLINE_BITMAP_WIDTH_DP);
      bitmapHeightPx = (int) Utils.dpToPx(context, OFFLINE_BITMAP_HEIGHT_DP);
      mapPlaceHolder = res.getDrawable(R.drawable.map_placeholder);
      splinePaint = new Paint();
      splinePaint.setColor(res.getColor(R.color.spline_load_color));
      splinePaint.setStrokeWidth(2f);
      wpMarker = BitmapFactory.decodeResource(res, R.drawable.cable_end_point);
      // Connected only for the near-me sort, in onStart, and disconnected in onStop.
      googleApiClient = new GoogleApiClient.Builder(getContext())
         .addConnectionCallbacks(this)
         .addApi(LocationServices.API)
         .build();

      final Bundle args = getArguments();
      if (args != null) {
         // With no arguments sortType keeps its field default of 0 (recent). With arguments but no
         // key it becomes -1, which falls to the all-shots query.
         sortType = args.getInt("sortType", -1);
      }

      recyclerView = (AutofitRecyclerView) view.findViewById(R.id.shots_grid);
      // Starts empty; the real list arrives in onChange once the asynchronous query finishes.
      shotsGridAdapter = new ShotsGridRecyclerAdapter(getContext(), Collections.<MPCCShot>emptyList(), R.layout.saved_shots_item);
      recyclerView.setAdapter(shotsGridAdapter);
      recyclerView.setColumnWidth(bitmapWidthPx);
   }

   /**
    * Entering or leaving selection mode clears the selection, so the open shot's delete and
    * favorite broadcasts find none here. Reloading shows or hides the checkboxes and unchecks every
    * visible cell.
    */
   public void setSelectMode(boolean selectMode) {
      this.selectionMode = selectMode;
      selectedShots.clear();
      shotsGridAdapter.reloadItems();
   }

   /**
    * Hands the work to the activity. Nothing happens outside selection mode or before attach,
    * since the selection is then empty or the activity is null.
    */
   public void deleteSelectedItems() {
      if (!selectedShots.isEmpty() && browseShotsActivity != null) {
         // A copy: leaving selection mode clears the selection, and the snackbar's undo keeps this list.
         browseShotsActivity.deleteItems(new ArrayList<>(selectedShots));
      }
   }

   public void favoriteSelectedItems() {
      if (!selectedShots.isEmpty()) {
         final MPCCBrowserDataUtils dataBrowser = MPCCBrowserDataUtils.getInstance(getContext());
         for (MPCCShot shot : selectedShots) {
            // Each shot's flag is flipped on its own, so a mixed selection swaps favorites with
            // non-favorites rather than making all of them favorites. The created timestamp
            // identifies the shot in storage.
            dataBrowser.updateFavorite(shot.getCreated(), !shot.getIsFavorite(), null);
         }

         if (browseShotsActivity != null) {
            // Ends selection mode once the updates are issued.
            browseShotsActivity.toggleSelectionMode();
         }
      }
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Fails fast here, so later code only has to check for null after onDetach.
      if (!(activity instanceof BrowseShotsActivity)) {
         throw new IllegalStateException("Parent activity must implement " + BrowseShotsActivity.class.getName());
      }
      browseShotsActivity = (BrowseShotsActivity) activity;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      browseShotsActivity = null;
   }

   @Override
   public void onStart() {
      super.onStart();
      // A new Realm is taken on every start and closed in onStop. realmResults and the near-me
      // query both depend on it.
      realm = MPCCBrowserDataUtils.getInstance(getContext()).getRealmInstance();
      RealmQuery<MPCCShot> realmQuery = null;
      switch (sortType) {
         case 0:
            realmQuery = MPCCBrowserQueryUtils.getRecentMultiPointCableCamShots(realm, DEFAULT_RECENT);
            break;

         case 1:
            // Results are queried once the current location is known, in onConnected().
            googleApiClient.connect();
            break;

         case 2:
            realmQuery = MPCCBrowserQueryUtils.getFavoriteMultiPointCableCamShots(realm);
            break;

         default:
            realmQuery = MPCCBrowserQueryUtils.getAllMultiPointCableCamShots(realm);
            break;
      }

      if (realmQuery != null) {
         // Sorted by created, descending, so the newest shot is first. The results load
         // asynchronously and onChange fires when they are ready.
         realmResults = realmQuery.findAllSortedAsync("created", false);
         realmResults.addChangeListener(this);
      }

      getBroadcastManager().registerReceiver(receiver, intentFilter);
   }

   @Override
   public void onStop() {
      super.onStop();
      // The order mirrors onStart: the receiver and listeners are removed before the Realm they
      // read from is closed.
      getBroadcastManager().unregisterReceiver(receiver);
      if (realmResults != null) {
         realmResults.removeChangeListeners();
      }
      realm.close();
      googleApiClient.disconnect();
   }

   @Override
   public void onChange() {
      if (realmResults != null) {
         // The adapter takes the live results list itself, so later changes are visible when the
         // grid reloads.
         shotsGridAdapter.shots = realmResults;
         shotsGridAdapter.reloadItems();
      }
   }

   @Override
   public void onConnected(Bundle bundle) {
      LatLong location = null;
      // The device's last known fix is preferred. The drone's GPS is used only when there is no
      // fix, the drone is connected and its position is valid.
      Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
      if (lastLocation != null) {
         location = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
      } else {
         final Drone drone = getDrone();
         if (drone != null && drone.isConnected()) {
            final Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
            if (droneGps.isValid()) {
               location = droneGps.getPosition();
            }
         }
      }

      // With no location from either source nothing is queried, and the grid keeps its empty list.
      if (location != null) {
         realmResults = MPCCBrowserQueryUtils.getMultiPointCableCamShotsNearMe(realm, location, DEFAULT_RADIUS_M)
            .findAllSortedAsync("created", false);
         realmResults.addChangeListener(this);
      }
   }

   @Override
   public void onConnectionSuspended(int i) {

   }

   private void loadLocation(MPCCShot shot, TextView locationText) {
      final String location = shot.getLocation();
      // Geocoding starts only for shots with no stored name and only when the network is
      // available. The cell shows the generic cable cam label until a name is stored.
      if (TextUtils.isEmpty(location) && NetworkUtils.isNetworkAvailable(getContext())) {
         EXECUTOR.execute(new GetGeoLocRunnable(getContext(), shot.getCenterLatitude(), shot.getCenterLongitude(), shot.getCreated()));
      }

      if (!TextUtils.isEmpty(location)) {
         locationText.setText(location);
      } else {
         locationText.setText(R.string.label_cable_cam);
      }
   }

   /**
    * Builds the preview used when there is no screenshot and no network. The spline is rebuilt
    * from the stored waypoints, and the view box is fitted to the waypoints alone.
    */
   private Bitmap getOfflineMap(MPCCShot shot) {
      final RealmList<MPCCSoloSplinePoint> waypoints = shot.getWayPoints();
      final List<CableCamState.SeekWp> markers = new ArrayList<>();
      for (MPCCSoloSplinePoint waypoint : waypoints) {
         markers.add(new CableCamState.SeekWp(waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getAltitude(), waypoint.getUPosition()));
      }

      final List<LatLongAlt> splinePoints = CableCamState.reloadSpline(markers);

      LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
      for (LatLong waypoint : markers) {
         boundsBuilder.include(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
      }

      // LatLngBounds.Builder.build throws IllegalStateException when nothing was included, so a
      // shot with no waypoints cannot produce a bitmap here.
      LatLngBounds bounds = boundsBuilder.build();

      // The corner-to-corner distance becomes the box size (cut to whole metres) around the same
      // center. For example, waypoints with a 150 m diagonal give a 150 m box.
      double diameter = SphericalUtil.computeDistanceBetween(bounds.southwest, bounds.northeast);
      bounds = GeoTools.createBoundingBox(bounds.getCenter(), (int) diameter);

      return generateBitmap(bounds, splinePoints, markers);
   }

   private Bitmap generateBitmap(LatLngBounds bounds, List<LatLongAlt> splinePoints, List<CableCamState.SeekWp> wps) {
      // The first distance runs north along the southwest longitude up to the northeast latitude,
      // and the second runs east along the southwest latitude to the northeast longitude. Each is
      // rounded up to whole metres.
      final double diameterWestEast = Math.ceil(SphericalUtil.computeDistanceBetween(bounds.southwest, new LatLng(bounds.northeast.latitude, bounds.southwest.longitude)));
      final double diameterSouthNorth = Math.ceil(SphericalUtil.computeDistanceBetween(bounds.southwest, new LatLng(bounds.southwest.latitude, bounds.northeast.longitude)));
      Bitmap offlineBitmap = Bitmap.createBitmap(bitmapWidthPx, bitmapHeightPx, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(offlineBitmap);

      final int bitmapWidth = offlineBitmap.getWidth();
      final int bitmapHeight = offlineBitmap.getHeight();
      // The placeholder fills the whole bitmap first, so the spline and markers draw on top of it.
      mapPlaceHolder.setBounds(0, 0, bitmapWidth, bitmapHeight);
      mapPlaceHolder.draw(canvas);

      // Pixels per metre on each axis. For example, a 420 px wide canvas over a 200 m distance
      // gives 2.1 px per metre.
      final double pixelRatioWidth = canvas.getWidth() / diameterWestEast;
      final double pixelRatioHeight = canvas.getHeight() / diameterSouthNorth;

      // -1 marks that no point has been projected yet, so the first spline point only sets the
      // start and each later point draws a segment from the one before.
      float prevX = -1.0f;
      float prevY = -1.0f;
      for (LatLong splinePoint : splinePoints) {
         final float projectedX = calculateProjectedX(pixelRatioWidth, bounds.southwest, splinePoint.getLongitude());
         final float projectedY = calculateProjectedY(bitmapHeight, pixelRatioHeight, bounds.southwest, splinePoint.getLatitude());
         if (prevX != -1) {
            canvas.drawLine(prevX, prevY, projectedX, projectedY, splinePaint);
         }

         prevX = projectedX;
         prevY = projectedY;
      }

      // Half the marker's size, from integer division, so each marker image is centered on its
      // waypoint.
      final float xPad = wpMarker.getWidth() / 2;
      final float yPad = wpMarker.getHeight() / 2;
      for (LatLong wp : wps) {
         final float projectedX = calculateProjectedX(pixelRatioWidth, bounds.southwest, wp.getLongitude());
         final float projectedY = calculateProjectedY(bitmapHeight, pixelRatioHeight, bounds.southwest, wp.getLatitude());

         canvas.drawBitmap(wpMarker, projectedX - xPad, projectedY - yPad, null);
      }

      return offlineBitmap;
   }

   /**
    * x is the distance east from the southwest corner along its latitude, times pixels per metre.
    * For example, 100 m at 2.1 px per metre gives 210.
    */
   private float calculateProjectedX(double pixelRatioWidth, LatLng southwest, double longitude) {
      return (float) (SphericalUtil.computeDistanceBetween(southwest, new LatLng(southwest.latitude, longitude)) * pixelRatioWidth);
   }

   /**
    * The y axis is flipped because canvas y grows downward. A point at the southwest latitude
    * lands at bitmapHeight (the bottom edge), and a point one box height north lands at 0.
    */
   private float calculateProjectedY(int bitmapHeight, double pixelRatioHeight, LatLng southwest, double latitude) {
      return (float) (bitmapHeight - SphericalUtil.computeDistanceBetween(southwest, new LatLng(latitude, southwest.longitude)) * pixelRatioHeight);
   }

   /**
    * Binds shots to cards. Its list is replaced in onChange, and its click handler writes
    * selectedShots and calls into the activity.
    */
   private class ShotsGridRecyclerAdapter extends RecyclerView.Adapter<ShotsGridRecyclerAdapter.ViewHolder> {

      private List<MPCCShot> shots;
      private LayoutInflater layoutInflater;
      private int itemLayout;

      public ShotsGridRecyclerAdapter(Context context, List<MPCCShot> shots, int itemLayout) {
         this.shots = shots;
         this.itemLayout = itemLayout;
         this.layoutInflater = LayoutInflater.from(context);
      }

      @Override
      public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = layoutInflater.inflate(itemLayout, parent, false);
         return new ViewHolder(view);
      }

      @Override
      public void onBindViewHolder(ViewHolder holder, final int position) {
         final MPCCShot shot = shots.get(position);
         byte[] byteScreenshot = shot.getScreenshot();
         // A stored screenshot wins. Without one, a live map view is used when the network is
         // available, and otherwise a locally drawn bitmap. Exactly one of the two image views is
         // visible.
         if (byteScreenshot == null) {
            if (NetworkUtils.isNetworkAvailable(getContext())) {
               holder.mapView.loadData(shot);
               holder.mapView.setVisibility(View.VISIBLE);
               holder.mapImage.setVisibility(View.GONE);
            } else {
               holder.mapImage.setImageBitmap(getOfflineMap(shot));
               holder.mapView.setVisibility(View.GONE);
               holder.mapImage.setVisibility(View.VISIBLE);
            }
         } else {
            holder.mapImage.setImageBitmap(ImageHelper.convertByteToBitmap(byteScreenshot));
            holder.mapView.setVisibility(View.GONE);
            holder.mapImage.setVisibility(View.VISIBLE);
         }

         // This may queue a background geocode while the cell shows a placeholder label.
         loadLocation(shot, holder.locationText);

         long createDate = shot.getCreated();
         DATE.setTime(createDate);
         holder.dateText.setText(simpleDateFormat.format(DATE));
         // The tag carries the shot itself, so other code can reach it from the view.
         holder.itemView.setTag(shot);

         holder.selectCheckbox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
         // Holders are recycled, so the checkbox is set from the selection on every bind.
         holder.selectCheckbox.setChecked(selectedShots.contains(shot));
      }

      @Override
      public int getItemCount() {
         return shots.size();
      }

      private void reloadItems() {
         notifyDataSetChanged();
      }

      public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
         private ImageView mapImage;
         private BrowseMapView mapView;
         private TextView locationText;
         private TextView dateText;
         private CheckBox selectCheckbox;
         private FrameLayout selectableLayout;

         public ViewHolder(View itemView) {
            super(itemView);
            mapImage = (ImageView) itemView.findViewById(R.id.map_image);
            mapView = (BrowseMapView) itemView.findViewById(R.id.map_view);
            locationText = (TextView) itemView.findViewById(R.id.shot_location);
            dateText = (TextView) itemView.findViewById(R.id.shot_date);
            selectCheckbox = (CheckBox) itemView.findViewById(R.id.selection_checkbox);
            selectableLayout = (FrameLayout) itemView.findViewById(R.id.selectable_item);

            // The checkbox is display-only. Clicks go to the surrounding layout, and onClick
            // changes the checked state itself.
            selectCheckbox.setEnabled(false);
            selectableLayout.setOnClickListener(this);
         }

         @Override
         public void onClick(View v) {
            // NO_POSITION is returned while the adapter is changing, and such clicks are ignored
            // rather than indexing into a stale list.
            final int currPos = getAdapterPosition();
            if (currPos != RecyclerView.NO_POSITION) {
               final MPCCShot shot = shots.get(currPos);
               if (selectionMode) {
                  // The checked state is flipped first, and the selection is then updated to match
                  // it, so the box and the list stay in step.
                  selectCheckbox.setChecked(!selectCheckbox.isChecked());
                  if (selectCheckbox.isChecked()) {
                     selectedShots.add(shot);
                  } else {
                     selectedShots.remove(shot);
                  }

                  if (browseShotsActivity != null) {
                     browseShotsActivity.updateTitle(getString(R.string.num_shots_selected, selectedShots.size()), true);
                  }
               } else if (browseShotsActivity != null) {
                  // Outside selection mode a click opens the shot, identified by its created
                  // timestamp.
                  browseShotsActivity.showLoadShotMapFragment(shot.getCreated());
               }
            }
         }
      }
   }

   /**
    * Static, and holding the context weakly, so queued work does not keep the fragment or context
    * alive. If the context is gone, the task does nothing.
    */
   private static class GetGeoLocRunnable implements Runnable {

      private WeakReference<Context> contextRef;
      private double lat;
      private double lng;
      /**
       * The shot's created timestamp, used by updateLocation to find the record to update.
       */
      private long realmIndex;

      public GetGeoLocRunnable(Context context, double lat, double lng, long realmIndex) {
         this.contextRef = new WeakReference<>(context);
         this.lat = lat;
         this.lng = lng;
         this.realmIndex = realmIndex;
      }

      @Override
      public void run() {
         final Context context = contextRef.get();
         if (context == null) {
            return;
         }
         final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
         try {
            final StringBuilder geoLocBuilder = new StringBuilder();
            // Only the first match is used. A null or empty result stores nothing.
            final List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null && !addresses.isEmpty()) {
               final Address address = addresses.get(0);

               // The name is built as "city, state" when both exist, as whichever one is present
               // otherwise, or as the feature name when neither is present.
               String city = address.getLocality();
               if (!TextUtils.isEmpty(city)) {
                  geoLocBuilder.append(city);
               }

               String state = address.getAdminArea();
               if (!TextUtils.isEmpty(state)) {
                  if (geoLocBuilder.length() > 0) {
                     geoLocBuilder.append(", ");
                  }
                  geoLocBuilder.append(state);
               }

               if (geoLocBuilder.length() == 0) {
                  final String featureName = address.getFeatureName();
                  if (!TextUtils.isEmpty(featureName)) {
                     geoLocBuilder.append(featureName);
                  }
               }

               // If every field was empty, an empty string is stored. loadLocation treats that as
               // missing and queues geocoding again on the next bind.
               final String geoLoc = geoLocBuilder.toString();
               MPCCBrowserDataUtils.getInstance(context).updateLocation(realmIndex, geoLoc);
            }
         } catch (IOException e) {
            // Geocoder failures such as network errors are only logged, and the shot keeps no
            // name.
            Timber.w(e, "Failed to geocode from %s, %s", lat, lng);
         }
      }
   }
}
