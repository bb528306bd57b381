/*
 * Shows saved shots in a four-tab pager, one list fragment per tab with the tab position as its
 * sort type, plus an overlay container that holds one single-shot map. The toolbar's select label,
 * trash and favorite buttons change with three states: plain browsing, selection mode, and an open
 * map. Delete, favorite and selection changes are sent out as broadcasts through lbm rather than
 * applied to the lists here. Public methods update the toolbar title and favorite state, open the
 * map, and soft-delete shots with a snackbar undo. Back and the home button close the map first,
 * then leave selection mode, then leave the activity.
 */
package com.raltatix.solo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.browseShots.BrowseShotsFragment;
import com.raltatix.solo.android.browseShots.LoadShotMapFragment;
import com.raltatix.solo.android.fragment.BaseMapFragment;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;
import com.raltatix.solo.android.widget.CustomSlideViewPager;

import java.util.List;

public class BrowseShotsActivity extends BaseActivity implements BaseMapFragment.Contract {

    /**
     * Argument keys: SORT_TYPE carries an int sort type to each list fragment, and SHOT_INDEX
     * carries the long index of the shot to show on the map.
     */
    public static final String SORT_TYPE = "sortType";
    public static final String SHOT_INDEX = "shotIndex";

    /**
     * Broadcast actions: only the select action carries an extra, the new selection state as a
     * boolean under EXTRA_BROWSE_SELECTED. Delete and favorite are sent with no payload.
     */
    public static final String ACTION_SELECT_BROWSE = "com.raltatix.solo.android.action.SELECT_BROWSE";
    public static final String EXTRA_BROWSE_SELECTED = "extra_browse_selected";
    public static final String ACTION_DELETE_BROWSER = "com.raltatix.solo.android.action.DELETE_BROWSER";
    public static final String ACTION_FAVORITE_BROWSER = "com.raltatix.solo.android.action.FAVORITE_BROWSER";


    /**
     * These values are the tab indexes as well as the sort types, so their order must match the
     * order of the addTab calls and the pager positions.
     */
    public static final int RECENT = 0;
    public static final int NEAR_ME = 1;
    public static final int FAVORITE = 2;
    public static final int ALL = 3;

    @IntDef({RECENT, NEAR_ME, FAVORITE, ALL})
    public  @interface SortType {}

    private TextView titleView;
    private TextView selectText;
    private ImageView trashButton;
    private ImageView favoriteButton;

    private CustomSlideViewPager viewPager;
    private TabLayout tabLayout;

    private FrameLayout loadShotContainer;
    private View browseShotView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_shots);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar_left);
        setSupportActionBar(toolbar);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        selectText = (TextView) findViewById(R.id.select_button);
        trashButton = (ImageView) findViewById(R.id.trash_button);
        favoriteButton = (ImageView) findViewById(R.id.favorite_button);
        // Trash and favorite stay hidden until selection mode or the map overlay shows them.
        trashButton.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        updateTitle(R.string.saved_shots, true);
        selectText.setText(R.string.select_label);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        browseShotView = findViewById(R.id.browse_shot_view);

        tabLayout = (TabLayout) findViewById(R.id.browse_shots_tabs);
        // Each tab is added at its sort-type index, giving four tabs at positions 0 to 3. That
        // count also sizes the pager adapter below.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.recent_label), RECENT);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.near_me_label), NEAR_ME);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.favorites_label), FAVORITE);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.all_label), ALL);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The listener reads viewPager when a tab is chosen, not now, so the assignment further
        // down is in place before any tap can reach it.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager = (CustomSlideViewPager) findViewById(R.id.browse_shots_pager);
        BrowseShotAdapter adapter = new BrowseShotAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // Swipes move the tab indicator, and the tab listener above moves the pager, so the two
        // stay in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectionMode();
            }
        });

        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data changes here. The broadcast only announces the delete, and whoever acts
                // on the current selection must be listening for it.
                lbm.sendBroadcast(new Intent(ACTION_DELETE_BROWSER));
            }
        });

        // The title can be edited only while a map is in the overlay. Returning false otherwise
        // leaves the long press unconsumed.
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean showing = false;
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.load_shots_container);
                if (fragment instanceof LoadShotMapFragment) {
                    ((LoadShotMapFragment) fragment).editTitle();
                    showing = true;
                }
                return showing;
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lbm.sendBroadcast(new Intent(ACTION_FAVORITE_BROWSER));
            }
        });

        // The overlay container is looked up last, so showLoadShotMapFragment and
        // removeMapFragment work only after onCreate has finished.
        loadShotContainer = (FrameLayout) findViewById(R.id.load_shots_container);
    }

    /**
     * Opens the overlay for one shot. Using replace keeps at most one map in the container.
     * commitAllowingStateLoss lets this run even after state has been saved, but such a commit can
     * be lost on restore. Select is hidden while trash and favorite are shown.
     */
    public void showLoadShotMapFragment(long shotIndex) {
        loadShotContainer.setVisibility(View.VISIBLE);

        LoadShotMapFragment loadShotMapFragment = new LoadShotMapFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(SHOT_INDEX, shotIndex);
        loadShotMapFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.load_shots_container, loadShotMapFragment).commitAllowingStateLoss();

        selectText.setVisibility(View.GONE);
        trashButton.setVisibility(View.VISIBLE);
        favoriteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when a map was in the overlay. In that case it removes the map, hides the
     * container and restores the plain-browsing toolbar. It does not change the select label's
     * selected flag.
     */
    private boolean removeMapFragment() {
        boolean removed = false;

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.load_shots_container);
        if (fragment instanceof LoadShotMapFragment) {
            removed = true;
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            loadShotContainer.setVisibility(View.GONE);
            updateTitle(R.string.saved_shots, true);

            selectText.setVisibility(View.VISIBLE);
            selectText.setText(R.string.select_label);
            trashButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        }
        return removed;
    }

    /**
     * The null guard covers calls made before onCreate has assigned titleView.
     */
    public void updateTitle(int title, boolean allCaps) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setAllCaps(allCaps);
        }
    }

    public void updateTitle(String title, boolean allCaps) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setAllCaps(allCaps);
        }
    }

    /**
     * The select label's selected flag is the only record of selection mode. Turning it on
     * disables paging so a swipe cannot switch lists, hides the tabs, relabels select as cancel
     * and sets the title to a count of 0. Turning it off reverses each of these. The new state is
     * then broadcast, for example true on the first tap.
     */
    public void toggleSelectionMode() {
        boolean selected = !selectText.isSelected();
        selectText.setSelected(selected);

        selected = selectText.isSelected();
        viewPager.setPagingEnabled(!selected);

        if (selected) {
            selectText.setText(R.string.cancel);
            trashButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.GONE);
            favoriteButton.setSelected(false);
            updateTitle(getString(R.string.num_shots_selected, 0), true);
            tabLayout.setVisibility(View.GONE);
        } else {
            selectText.setText(R.string.select_label);
            trashButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            updateTitle(R.string.saved_shots, true);
            tabLayout.setVisibility(View.VISIBLE);
        }

        lbm.sendBroadcast(new Intent(ACTION_SELECT_BROWSE).putExtra(EXTRA_BROWSE_SELECTED, selected));
    }

    /**
     * Null-guarded like updateTitle. In contrast, updateFavoriteToggle below assumes onCreate has
     * already run.
     */
    public void setFavorite(boolean favorite) {
        if (favoriteButton != null) {
            favoriteButton.setSelected(favorite);
        }
    }

    /**
     * This is a soft delete. Each shot is marked deleted by its creation value, which the undo
     * action reverses. If a map was open, it is closed. Otherwise toggleSelectionMode is called,
     * which flips selection mode off when it was on.
     */
    public void deleteItems(final List<MPCCShot> selectedShots) {
        MPCCBrowserDataUtils dataBrowser = MPCCBrowserDataUtils.getInstance(getApplicationContext());
        for (MPCCShot shot : selectedShots) {
            dataBrowser.markShotAsDeleted(shot.getCreated(), true, null);
        }

        if (!removeMapFragment()) {
            toggleSelectionMode();
        }
        showSnackBar(selectedShots);
    }

    /**
     * The message count is the list size. The undo listener keeps a reference to selectedShots and
     * walks it only when tapped, so the caller must not change that list afterwards.
     */
    private void showSnackBar(final List<MPCCShot> selectedShots) {
        Snackbar snackbar = Snackbar.make(browseShotView, getString(R.string
                .num_shots_deleted, selectedShots.size()), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPCCBrowserDataUtils dataBrowser = MPCCBrowserDataUtils.getInstance(getApplicationContext());
                for (MPCCShot shot : selectedShots) {
                    dataBrowser.markShotAsDeleted(shot.getCreated(), false,null);
                }
            }
        });
        snackbar.show();
    }

    /**
     * Both download callbacks are required by BaseMapFragment.Contract and do nothing here.
     */
    @Override
    public void onMapDownloadStarted() {

    }

    @Override
    public void onMapDownloadCompleted() {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open single-shot map, then leaves selection mode, and only then
        // leaves the activity. The && short-circuits, so exitSelectMode runs only when no map was
        // removed.
        if (!removeMapFragment() && !exitSelectMode()) {
            super.onBackPressed();
        }
    }

    private boolean exitSelectMode() {
        // Switches selection mode off if it is on, and tells whether it was.
        boolean selectMode = selectText.isSelected();
        if (selectMode) {
            toggleSelectionMode();
        }
        return selectMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home (up) button goes through onBackPressed, so it follows the same order: close
            // the map, then leave selection mode, then leave the activity.
            case android.R.id.home:
                result = true;
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void updateFavoriteToggle(boolean selected) {
        favoriteButton.setSelected(selected);
    }


    /**
     * Creates a new list fragment each time the pager asks for a position. The page count is fixed
     * when the adapter is constructed.
     */
    private static class BrowseShotAdapter extends FragmentStatePagerAdapter {

        private int numTabs;

        public BrowseShotAdapter(FragmentManager fm, int numTabs) {
            super(fm);
            this.numTabs = numTabs;
        }

        @Override
        public BrowseShotsFragment getItem(int position) {
            BrowseShotsFragment fragment = new BrowseShotsFragment();
            Bundle bundle = new Bundle();
            // setArguments keeps this same Bundle object, so the putInt below still reaches the
            // fragment's arguments.
            fragment.setArguments(bundle);

            // The tab position doubles as the sort type
            bundle.putInt(SORT_TYPE, position);

            return fragment;
        }

        @Override
        public int getCount() {
            return numTabs;
        }
    }
}
