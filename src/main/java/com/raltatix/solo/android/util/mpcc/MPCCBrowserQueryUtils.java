/*
 * Static builders of Realm queries over stored cable cam shots. The queries are returned
 * unexecuted, so callers can add sorting or more conditions before running them. Each listing
 * query starts from a base that drops shots marked deleted, then filters by where the shot's
 * centre lies, by creation time or by the favorite flag. The lookup by index matches the created
 * timestamp and does not filter out deleted shots.
 */
package com.raltatix.solo.android.util.mpcc;

import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;

import io.realm.Realm;
import io.realm.RealmQuery;

public class MPCCBrowserQueryUtils {

    private MPCCBrowserQueryUtils() {}

    /**
     * Builds a box by offsetting the user position by searchRadius in both directions;
     * MathUtils.addDistance sets the units. A box that crosses the antimeridian gives a minimum
     * longitude above the maximum, for example 179.9 and -179.9. That becomes "centre >= 179.9 or
     * centre <= -179.9" instead of an empty range.
     */
    public static RealmQuery<MPCCShot> getMultiPointCableCamShotsNearMe(Realm realm, LatLong userLatLong, double searchRadius) {
        final LatLong minLatLong = MathUtils.addDistance(userLatLong, -searchRadius, -searchRadius);
        final LatLong maxLatLong = MathUtils.addDistance(userLatLong, searchRadius, searchRadius);
        RealmQuery<MPCCShot> query = getBasicQuery(realm)
                .between("centerLatitude", minLatLong.getLatitude(), maxLatLong.getLatitude());

        if (minLatLong.getLongitude() <= maxLatLong.getLongitude()) {
            // The longitude bounds are sensible, do an 'and' query
            query = query.between("centerLongitude", minLatLong.getLongitude(), maxLatLong.getLongitude());
        } else {
            // Longitude wraps, so do an 'or' query
            query = query.beginGroup()
                         .greaterThanOrEqualTo("centerLongitude", minLatLong.getLongitude())
                         .or()
                         .lessThanOrEqualTo("centerLongitude", maxLatLong.getLongitude())
                         .endGroup();
        }

        return query;
    }

    /**
     * Keeps shots created strictly after now minus timeInterval, with both values in system-clock
     * milliseconds. For example, a timeInterval of 3600000 at now 10000000 gives a cutoff of
     * 6400000.
     */
    public static RealmQuery<MPCCShot> getRecentMultiPointCableCamShots(Realm realm, long timeInterval) {
        long timeCutoff = System.currentTimeMillis() - timeInterval;
        return getBasicQuery(realm)
                .greaterThan("created", timeCutoff);
    }

    public static RealmQuery<MPCCShot> getFavoriteMultiPointCableCamShots(Realm realm) {
        return getBasicQuery(realm)
                .equalTo("isFavorite", true);
    }

    public static RealmQuery<MPCCShot> getAllMultiPointCableCamShots(Realm realm) {
        return getBasicQuery(realm);
    }

    /**
     * Matches on created, so a shot's creation time serves as its index. Deleted shots are
     * included because this skips getBasicQuery.
     */
    public static RealmQuery<MPCCShot> getMultiPointCableCamByIndex(Realm realm, long index) {
        return realm.where(MPCCShot.class)
                    .equalTo("created", index);
    }

    /**
     * Every listing query starts here, so shots with isDeleted true never appear in their results.
     */
    private static RealmQuery<MPCCShot> getBasicQuery(Realm realm) {
        return realm.where(MPCCShot.class)
                    .equalTo("isDeleted", false);
    }
}
