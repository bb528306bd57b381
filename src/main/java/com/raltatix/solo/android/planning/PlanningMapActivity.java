/*
 * Runs the flight-planning map screen: a map fragment, a toolbar and bottom bar that slide out of
 * view while the right-hand drawer opens, a slide-up list of safety areas, and a drawer that holds
 * either a filter pane or the details of one area. Broadcasts marking the start and end of a data
 * refresh show and hide a loading notice through one shared Handler, and the hide waits
 * LOADING_NOTIFICATION_DELAY. Callbacks from the map fragment fill the area list and hide the
 * bottom bar while a map download runs. The list's height is measured on the first layout and is
 * then used as its offscreen offset. Back and Up close an open list before leaving the screen.
 */
package com.raltatix.solo.android.planning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.BaseActivity;
import com.raltatix.solo.android.fragment.BaseMapFragment;
import com.raltatix.solo.android.fragment.TitleUpdater;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class PlanningMapActivity extends BaseActivity implements BaseMapFragment.Contract, TitleUpdater, PlanningMapFragment.PlanningMapListener {

    /**
     * Marks the place-search result in onActivityResult; results with any other request code go to
     * the superclass.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 101;

    /**
     * Milliseconds the loading notice stays up after a refresh completes; a refresh that starts
     * within this window cancels the queued hide, so the notice does not flicker off and on.
     */
    private static final long LOADING_NOTIFICATION_DELAY = 1500l;

    /**
     * Built once in the static block and shared by all instances; it holds the two actions the
     * receiver switches on.
     */
    private static final IntentFilter filter;
    static {
        filter = new IntentFilter();
        filter.addAction("com.raltatix.solo.android.action.AIRMAP_DATA_REFRESH_STARTED");
        filter.addAction("com.raltatix.solo.android.action.AIRMAP_DATA_REFRESH_COMPLETED");
    }

    /**
     * A start cancels any pending hide and posts the show; a completion cancels any pending show
     * and posts a delayed hide. Example: refresh A completes at t=0 and queues a hide for t=1500,
     * then refresh B starts at t=1000, so the hide is removed and the notice stays visible.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()){
                case "com.raltatix.solo.android.action.AIRMAP_DATA_REFRESH_STARTED":
                    handler.removeCallbacks(hideLoadingNotification);
                    handler.post(showLoadingNotification);
                    break;

                case "com.raltatix.solo.android.action.AIRMAP_DATA_REFRESH_COMPLETED":
                    handler.removeCallbacks(showLoadingNotification);
                    handler.postDelayed(hideLoadingNotification, LOADING_NOTIFICATION_DELAY);
                    break;
            }
        }
    };

    private TextView airmapLoadingNotification;

    private DrawerLayout planningMapDrawer;
    private PlanningMapFragment mapFragment;

    private SafetyAreaAdapter areaAdapter;
    /**
     * Height of the list container in pixels, stored once by the global-layout listener and used
     * as the translationY that pushes the list fully below its resting place; it is 0 until that
     * listener runs.
     */
    private float areasListHeight;

    private View areasListContainer;
    private View bottomBar;
    private View bottomBarShadow;
    private Toolbar toolbar;
    private View toolbarShadow;
    private TextView titleView;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so the posted runnables may touch views.
     */
    private final Handler handler = new Handler();

    private final Runnable showLoadingNotification = new Runnable(){
        @Override
        public void run(){
            if(airmapLoadingNotification != null)
                airmapLoadingNotification.setVisibility(View.VISIBLE);
            // Removing this runnable drops any other queued copy, so a burst of posts makes the
            // notice change only once.
            handler.removeCallbacks(this);
        }
    };

    private final Runnable hideLoadingNotification = new Runnable(){
        @Override
        public void run(){
            if(airmapLoadingNotification != null)
                airmapLoadingNotification.setVisibility(View.GONE);
            handler.removeCallbacks(this);
        }
    };

    /**
     * Start actions make a bar visible before it slides in, and end actions hide it after it
     * slides out. A shadow is hidden when hiding starts and shown only after showing finishes, so
     * it never floats apart from its bar during a slide.
     */
    private final Runnable startToolbarShowing = new Runnable() {
        @Override
        public void run() {
            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable finishToolbarShowing = new Runnable() {
        @Override
        public void run() {
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable startToolbarHiding = new Runnable() {
        @Override
        public void run() {
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable finishToolbarHiding = new Runnable() {
        @Override
        public void run() {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable startBottomBarHiding = new Runnable() {
        @Override
        public void run() {
            if (bottomBarShadow != null) {
                bottomBarShadow.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable finishBottomBarHiding = new Runnable() {
        @Override
        public void run() {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    };

    private final Runnable finishBottomBarShowing = new Runnable() {
        @Override
        public void run() {
            if (bottomBarShadow != null) {
                bottomBarShadow.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable startBottomBarShowing = new Runnable() {
        @Override
        public void run() {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable startAreasListShowing = new Runnable() {
        @Override
        public void run() {
            if(areasListContainer != null){
                areasListContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    private final Runnable finishAreasListHiding = new Runnable() {
        @Override
        public void run() {
            if (areasListContainer != null) {
                // INVISIBLE keeps the container in the layout so its measured height stays valid,
                // and it makes isAreasListOpened report false.
                areasListContainer.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the place-search result is handled here: RESULT_OK moves the map, RESULT_ERROR is
        // logged, and a cancelled search is ignored.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                onPlaceSelected(place);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Timber.e("Error while retrieving the search location: %s", status.getStatusMessage());
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planning_map);

        // Show the airmap warning until the user has agreed to it for this version.
        final AppPreferences appPreferences = AppPreferences.getInstance(getApplicationContext());
        // The warning shows while the stored value is below this constant. Agreeing stores the
        // same constant, so later launches skip the dialog, while cancelling closes the screen.
        if(appPreferences.getLastAirmapWarningVersion() < 204008){

            final String message = getString(R.string.label_airmap_warning_message);

            OkDialog callDialog = OkDialog.newInstance(getString(R.string.label_airmap_caution), message, false,
                    getString(R.string.label_agree), new OkDialog.Listener() {
                        @Override
                        public void onOk() {
                            appPreferences.setLastAirmapWarningVersion(204008);
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }

                        @Override
                        public void onDismiss() {
                        }
                    });

            callDialog.show(getSupportFragmentManager(), "Airmap warning dialog");
        }

        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar_centered_title);
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        // The toolbar has to be installed as the action bar before getSupportActionBar returns it;
        // the built-in title is switched off because the centered titleView shows the title.
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleView = (TextView) findViewById(R.id.toolbar_title);
        // titleView must be assigned first, or updateTitle's null check skips the text.
        updateTitle(R.string.label_planning);

        airmapLoadingNotification = (TextView) findViewById(R.id.airmap_data_loading_notice);

        planningMapDrawer = (DrawerLayout) findViewById(R.id.planning_map_drawer);
        planningMapDrawer.setFocusableInTouchMode(false);
        // Locked closed, the drawer cannot be swiped open; it opens only through the openDrawer
        // calls for the filter menu item and for a clicked area.
        planningMapDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        planningMapDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Last slide offset, compared with the next one to tell whether the drawer is opening
            // or closing.
            private float previousOffset = 0f;
            private final AtomicBoolean openingState = new AtomicBoolean(false);

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Toggle the frames only when the slide direction changes.
                boolean opening = slideOffset > previousOffset;
                // The flag changes only when the direction changes. Example: offsets 0.1, 0.3, 0.6
                // hide the frames once at 0.1, because later calls fail compareAndSet(false,
                // true); a following 0.4 succeeds with compareAndSet(true, false) and shows them
                // again.
                if (openingState.compareAndSet(!opening, opening)) {
                    if (opening) {
                        hideFrames();
                        hideAreasList();
                    } else {
                        showFrames();
                    }
                }

                previousOffset = slideOffset;
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The map fragment is declared in the layout and is looked up by its id, not added here.
        mapFragment = (PlanningMapFragment) getSupportFragmentManager().findFragmentById(R.id.planning_map_frame);

        bottomBar = findViewById(R.id.planning_map_bottom_bar);
        bottomBarShadow = findViewById(R.id.bottom_bar_shadow);

        final View returnToUserLoc = findViewById(R.id.return_to_user_location);
        returnToUserLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapFragment != null)
                    mapFragment.goToUserLocation();
            }
        });

        final View searchLocation = findViewById(R.id.search_location);
        searchLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Biasing toward the visible map box ranks suggestions near the shown area
                    // first.
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .setBoundsBias(mapFragment.getBoundingBox())
                            .build(PlanningMapActivity.this);
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    Timber.e(e, e.getMessage());
                }
            }
        });

        areaAdapter = new SafetyAreaAdapter(this);
        final ExpandableListView areasList = (ExpandableListView) findViewById(R.id.safety_areas_list);
        areasList.setAdapter(areaAdapter);
        areasList.setEmptyView(findViewById(R.id.areas_list_empty_view));

        areasListContainer = findViewById(R.id.areas_list_container);
        // The container's height is 0 before the first layout, so the listener waits for a
        // positive height, stores it, removes itself so it runs once, and then slides the list off
        // screen.
        areasListContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (areasListContainer.getHeight() > 0) {
                    areasListHeight = areasListContainer.getHeight();
                    areasListContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    hideAreasList();
                }
            }
        });

        final View listRestrictedLocations = findViewById(R.id.show_restricted_locations);
        listRestrictedLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreasList();
            }
        });

        // The filter pane is loaded up front so the drawer already has content the first time it
        // opens.
        loadFilterWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the loading notice reacts to
        // broadcasts only while the activity is started.
        lbm.registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        lbm.unregisterReceiver(receiver);
    }

    /**
     * Returns null when the view is null, which is why every caller checks before start(). The
     * animation runs on a hardware layer; the start action runs before the movement and the end
     * action after it.
     */
    private ViewPropertyAnimator translateView(View view, float translationY, Runnable startAction, Runnable endAction){
        ViewPropertyAnimator viewAnimator = null;
        if (view != null) {
            viewAnimator = view.animate()
                    .translationY(translationY)
                    .withLayer();

            if (startAction != null) {
                viewAnimator = viewAnimator.withStartAction(startAction);
            }

            if(endAction != null){
                viewAnimator = viewAnimator.withEndAction(endAction);
            }
        }

        return viewAnimator;
    }

    private void showAreasList(){
        // Translation 0 is the list's resting place; the start action makes it visible first so
        // the slide-up can be seen.
        ViewPropertyAnimator showAreasListAnimator = translateView(areasListContainer, 0f, startAreasListShowing, null);
        if(showAreasListAnimator != null){
            showAreasListAnimator.start();
        }
    }

    private void hideAreasList(){
        // Slides the list down by its measured height and marks it invisible only after the slide
        // ends.
        ViewPropertyAnimator hideAreasListAnimator = translateView(areasListContainer, areasListHeight, null, finishAreasListHiding);
        if(hideAreasListAnimator != null){
            hideAreasListAnimator.start();
        }
    }

    private void hideBottomBar(){
        // The bottom bar moves down by its own height, while hideToolbar moves the toolbar up by a
        // negative height, so each leaves through its own screen edge.
        float bottomBarHeight = getResources().getDimension(R.dimen.bottomBarHeight);
        ViewPropertyAnimator hideBottomBarAnimator = translateView(bottomBar, bottomBarHeight, startBottomBarHiding, finishBottomBarHiding);
        if(hideBottomBarAnimator != null){
            hideBottomBarAnimator.start();
        }
    }

    private void showBottomBar(){
        ViewPropertyAnimator showBottomBarAnimator = translateView(bottomBar, 0f, startBottomBarShowing, finishBottomBarShowing);
        if(showBottomBarAnimator != null){
            showBottomBarAnimator.start();
        }
    }

    private void hideToolbar(){
        float toolbarHeight = getResources().getDimension(R.dimen.actionBarHeight);
        ViewPropertyAnimator hideToolbarAnimator = translateView(toolbar, -toolbarHeight, startToolbarHiding, finishToolbarHiding);
        if(hideToolbarAnimator != null){
            hideToolbarAnimator.start();
        }
    }

    private void showToolbar(){
        ViewPropertyAnimator showToolbarAnimator = translateView(toolbar, 0f, startToolbarShowing, finishToolbarShowing);
        if(showToolbarAnimator != null){
            showToolbarAnimator.start();
        }
    }

    @Override
    public void onMapDownloadStarted() {
        // The bottom bar is hidden for the length of a map download and comes back in
        // onMapDownloadCompleted.
        hideBottomBar();
    }

    @Override
    public void onMapDownloadCompleted() {
        showBottomBar();
    }

    @Override
    public void updateTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void updateTitle(@StringRes int titleResId) {
        if (titleView != null) {
            titleView.setText(titleResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_planning_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the two items handled here; any other item takes the superclass
        // result.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes an open area list first and leaves the screen only when the list is
                // already hidden.
                if(isAreasListOpened()){
                    hideAreasList();
                }
                else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                break;

            case R.id.menu_planning_map_filter:
                // The filter pane is put back first because the drawer may still show the details
                // of an area.
                loadFilterWindow();
                planningMapDrawer.openDrawer(Gravity.END);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private boolean isAreasListOpened(){
        // The list counts as open throughout the hide animation, because INVISIBLE is set only
        // when that animation ends.
        return areasListContainer != null && areasListContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        if(isAreasListOpened()){
            hideAreasList();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean showDownloadButton() {
        // Always true, so the map fragment is told through its contract to offer the download
        // button here.
        return true;
    }

    private void hideFrames() {
        hideToolbar();
        hideBottomBar();
    }

    private void showFrames() {
        showToolbar();
        showBottomBar();
    }

    private void loadFilterWindow() {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment filterWindow = fm.findFragmentById(R.id.planning_map_details);
        // The pane is replaced only when it holds another kind of fragment, which keeps an
        // existing filter pane and its state. commitAllowingStateLoss does not throw when called
        // after the state is saved, but the change may be lost on restore.
        if (!(filterWindow instanceof FilterWindowFragment)) {
            filterWindow = new FilterWindowFragment();
            fm.beginTransaction()
                    .replace(R.id.planning_map_details, filterWindow)
                    .commitAllowingStateLoss();
        }
    }

    private void loadSafetyAreaDetail(SafetyArea area) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment detailWindow = fm.findFragmentById(R.id.planning_map_details);
        // An existing detail fragment is reused, and the clicked area is passed to it on every
        // call.
        if (!(detailWindow instanceof SafetyAreaDetailFragment)) {
            detailWindow = new SafetyAreaDetailFragment();
            fm.beginTransaction()
                    .replace(R.id.planning_map_details, detailWindow)
                    .commitAllowingStateLoss();
        }

        ((SafetyAreaDetailFragment) detailWindow).updateSafetyArea(area);
    }

    @Override
    public void onAreaClicked(SafetyArea area) {
        // Centers the map on the area, closes the list, loads its details and opens the drawer,
        // whose slide listener then hides the toolbar and bottom bar.
        mapFragment.goTo(new LatLng(area.getLatitudeCenter(), area.getLongitudeCenter()));
        hideAreasList();
        loadSafetyAreaDetail(area);
        planningMapDrawer.openDrawer(Gravity.END);
    }

    private void onPlaceSelected(Place place){
        // A search result only moves the map and closes the list; unlike a clicked area, it opens
        // no drawer.
        mapFragment.goTo(place.getLatLng());
        hideAreasList();
    }

    @Override
    public void onAreasUpdated(Collection<SafetyArea> areaList) {
        // The map fragment's latest areas replace the adapter's data; the list shows its empty
        // view while the adapter has no items.
        areaAdapter.updateAreasData(areaList);
    }
}
