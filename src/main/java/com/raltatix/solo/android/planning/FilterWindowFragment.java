/*
 * Settings pane with two parts. The first is a radio group that reads the map type from
 * AppPreferences and writes it back. The second is a list of safety zone classifications, each
 * with a switch that stores its enabled flag in Realm. The Realm instance and an async query exist
 * only between onStart and onStop; the fragment listens for changes on the results and refreshes
 * the adapter when they load or change. Flipping a switch runs an async Realm transaction keyed by
 * id and, on success, sends a local broadcast that the data changed. onViewCreated must run before
 * onStart, which uses the adapter created there.
 */
package com.raltatix.solo.android.planning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.airmap.AirmapDataLoader;
import com.raltatix.solo.android.util.airmap.AirmapDataUtils;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Hosts the settings associated with the map type, and the airmap filter settings.
 */
public class FilterWindowFragment extends BaseFragment implements RealmChangeListener {

    /**
     * Created in onViewCreated; onStart, onStop and onChange all reach it without checking for
     * null, except onChange.
     */
    private SafetyZoneClassificationAdapter categoriesAdapter;

    /**
     * Opened in onStart and closed in onStop; the adapter gets the same instance for its writes.
     */
    private Realm realm;
    /**
     * Async results that start empty and fill in once the query completes, which triggers
     * onChange. Kept as a field so onStop can detach the listener.
     */
    private RealmResults<SafetyZoneClassification> allZoneTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_planning_filter_window, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //App settings
        final AppPreferences appPrefs = AppPreferences.getInstance(getContext());

        // Standard is the fallback: a stored normal value, or any value besides satellite and
        // hybrid, selects it.
        int checkedId = R.id.map_type_standard;
        final int mapType = appPrefs.getMapType();
        // Map type values: 1 = normal, 2 = satellite, 4 = hybrid
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                checkedId = R.id.map_type_satellite;
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                checkedId = R.id.map_type_hybrid;
                break;

            default:
                break;
        }

        final RadioGroup mapTypeSelector = (RadioGroup) view.findViewById(R.id.map_type_selector);
        // The selection is set before the listener is attached, so restoring it does not write the
        // preference back.
        mapTypeSelector.check(checkedId);
        mapTypeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio id stores the matching map constant at once; any other id leaves the
                // preference unchanged.
                switch (checkedId) {
                    case R.id.map_type_standard:
                        appPrefs.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case R.id.map_type_satellite:
                        appPrefs.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case R.id.map_type_hybrid:
                        appPrefs.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;

                    default:
                        break;
                }
            }
        });

        //AirMap settings
        categoriesAdapter = new SafetyZoneClassificationAdapter(getActivity());
        final ListView safetyZoneClassificationList = (ListView) view.findViewById(R.id.safety_zone_classification_list);
        safetyZoneClassificationList.setAdapter(categoriesAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        realm = AirmapDataLoader.getInstance(getContext()).getRealmInstance();
        // Passed before the results so that toggles made on the first rows can write.
        categoriesAdapter.setRealm(realm);

        allZoneTypes = AirmapDataUtils.getSafetyZoneClassificationsQuery(realm).findAllAsync();
        // The adapter keeps this results list itself, so a later notifyDataSetChanged shows rows
        // loaded by the async query without passing the list again.
        categoriesAdapter.updateCategories(allZoneTypes);
        allZoneTypes.addChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // With an empty list and a null Realm, the adapter shows no rows and its toggle handler
        // skips writes, since the Realm is about to close.
        categoriesAdapter.updateCategories(Collections.EMPTY_LIST);
        categoriesAdapter.setRealm(null);

        allZoneTypes.removeChangeListener(this);
        allZoneTypes = null;

        // Closed last, after the results listener is removed and the adapter has let go of the
        // instance.
        realm.close();
    }

    @Override
    public void onChange() {
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves rows from its own categories list rather than ArrayAdapter storage, which is why the
     * resource id passed to super is 0 and getView inflates the row layout itself.
     */
    private static class SafetyZoneClassificationAdapter extends ArrayAdapter<SafetyZoneClassification> {

        private final LocalBroadcastManager lbm;
        private final LayoutInflater inflater;

        /**
         * Starts empty, so getCount is 0 until updateCategories is first called.
         */
        private List<SafetyZoneClassification> categories = Collections.emptyList();

        /**
         * Null while the fragment is stopped; switch changes made then are not stored.
         */
        private Realm realm;

        public SafetyZoneClassificationAdapter(Context context) {
            super(context, 0);
            lbm = LocalBroadcastManager.getInstance(context);
            inflater = LayoutInflater.from(context);
        }

        public void setRealm(Realm realm) {
            this.realm = realm;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public SafetyZoneClassification getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_airmap_category, parent, false);

                ViewHolder vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) convertView.getTag();
            final SafetyZoneClassification category = getItem(position);
            // The id is captured instead of the object because the async transaction runs with its
            // own Realm and must look up the row again.
            final String categoryId = category.getId();
            vh.categoryToggle.setText(category.getName());
            // The old listener is removed before setChecked, so a recycled row does not fire the
            // previous row's handler and store a value under the wrong id.
            vh.categoryToggle.setOnCheckedChangeListener(null);
            vh.categoryToggle.setChecked(category.getEnabled());
            vh.categoryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    if (realm != null) {
                        // The write runs asynchronously; the callback reports whether it was
                        // committed.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                final SafetyZoneClassification classification = realm.where(SafetyZoneClassification.class).equalTo("id", categoryId).findFirst();
                                classification.setEnabled(isChecked);
                            }
                        }, new Realm.Transaction.Callback() {
                            @Override
                            public void onSuccess() {
                                Timber.i("Transaction completed.");
                                // The broadcast is sent only after the new enabled flag is
                                // committed.
                                lbm.sendBroadcast(new Intent("com.raltatix.solo.android.action.AIRMAP_DATA_UPDATED"));
                            }

                            @Override
                            public void onError(Exception e) {
                                Timber.w(e, "Transaction failed.");
                            }
                        });
                    }
                }
            });

            return convertView;
        }

        public void updateCategories(List<SafetyZoneClassification> allZoneTypes) {
            // Stores the given list reference and redraws; onStop passes an empty list to clear
            // the rows.
            this.categories = allZoneTypes;
            notifyDataSetChanged();
        }

        /**
         * Caches the switch lookup so that recycled rows skip findViewById.
         */
        private static class ViewHolder {
            SwitchCompat categoryToggle;

            ViewHolder(View convertView) {
                categoryToggle = (SwitchCompat) convertView.findViewById(R.id.category_toggle);
            }
        }

    }
}
