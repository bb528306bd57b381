/*
 * Process-wide singleton that opens a Realm database of multi-point cable cam shots and writes to
 * it. It adds a shot with its spline waypoints, edits a shot's screenshot, location, favorite or
 * deleted flag, or removes a shot; each existing shot is found by its created timestamp through
 * MPCCBrowserQueryUtils. Each write that gets past its input check opens its own Realm from the
 * shared configuration and closes it when the transaction ends. All but one write report the
 * outcome through MPCCDBUpdateCallback; the callback-free updateLocation runs directly and closes
 * the Realm in a finally block.
 */
package com.raltatix.solo.android.util.mpcc;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.geo.GeoTools;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;
import com.raltatix.solo.android.util.mpcc.model.MPCCSoloSplinePoint;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import timber.log.Timber;

public class MPCCBrowserDataUtils {

    /**
     * Raising this number makes Realm delete the shot database and recreate it on the next open,
     * because the configuration deletes instead of migrating. All stored shots are then lost.
     */
    public static final int REALM_SCHEMA_VERSION = 2;
    protected static final String SHOTMANAGER_REALM = "shotmanager.realm";

    private static MPCCBrowserDataUtils instance;

    /**
     * Synchronized lazy creation, so concurrent first calls build only one instance. Only the
     * context from the first call is used; later contexts are ignored.
     */
    public static synchronized MPCCBrowserDataUtils getInstance(final Context context) {
        if (instance == null) {
            instance = new MPCCBrowserDataUtils(context);
        }
        return instance;
    }

    /**
     * Built once in the constructor and reused by every getRealmInstance call, so all Realms here
     * share the same file name and schema version.
     */
    private RealmConfiguration realmConfig;

    protected MPCCBrowserDataUtils(final Context context) {
        // Discard the stored realm whenever its schema would need a migration.
        realmConfig = new RealmConfiguration.Builder(context)
                .name(SHOTMANAGER_REALM)
                .schemaVersion(REALM_SCHEMA_VERSION)
                .deleteRealmIfMigrationNeeded()
                .build();

        // Update the stored schema version
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Runs on each construction, which with the singleton means once per process. The
        // preference therefore always holds the current REALM_SCHEMA_VERSION.
        prefs.setShotManagerDataRealmVersion(REALM_SCHEMA_VERSION);
    }

    /**
     * Each call returns a Realm that the caller must close. The write methods below close theirs
     * in their callbacks or in a finally block.
     */
    public Realm getRealmInstance() {
        return Realm.getInstance(realmConfig);
    }

    public void addMultiPointCableCamShot(final List<SoloSplinePoint> waypoints, final long created,
                                          final byte[] screenshot, final String location, final boolean isFavorite,
                                          final MPCCDBUpdateCallback mpccdbUpdateCallback) {
        // A shot needs at least two waypoints. Null, empty and one-point lists are rejected before
        // any Realm is opened, and the callback receives false.
        if (waypoints == null || waypoints.size() < 2) {
            if (mpccdbUpdateCallback != null) {
                mpccdbUpdateCallback.mpccShotUpdated(false);
            }
            return;
        }

        // Opened here and closed only inside onSuccess or onError, so this Realm stays open until
        // the transaction reports back.
        final Realm realm = getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The transaction's realm parameter shadows the captured outer one. All objects
                // are created through the parameter.
                MPCCShot mpccShot = realm.createObject(MPCCShot.class);
                mpccShot.setCreated(created);
                mpccShot.setIsFavorite(isFavorite);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // Waypoints are appended in list order, so the stored list keeps the caller's
                // order. Each point also widens the bounds used for the shot centre.
                for (SoloSplinePoint p : waypoints) {
                    MPCCSoloSplinePoint mpccSoloSplinePoint = realm.createObject(MPCCSoloSplinePoint.class);
                    mpccSoloSplinePoint.setVersion(p.getVersion());
                    mpccSoloSplinePoint.setAbsAltReference(p.getAbsAltReference());
                    mpccSoloSplinePoint.setAltitude(p.getCoordinate().getAltitude());
                    mpccSoloSplinePoint.setLatitude(p.getCoordinate().getLatitude());
                    mpccSoloSplinePoint.setLongitude(p.getCoordinate().getLongitude());
                    mpccSoloSplinePoint.setUPosition(p.getUPosition());
                    mpccSoloSplinePoint.setIndex(p.getIndex());
                    mpccSoloSplinePoint.setStatus(p.getStatus());
                    mpccSoloSplinePoint.setYaw(p.getYaw());
                    mpccSoloSplinePoint.setPitch(p.getPitch());
                    mpccShot.getWayPoints().add(mpccSoloSplinePoint);
                    builder.include(GeoTools.LatLongToLatLng(p.getCoordinate()));
                }

                mpccShot.setLocation(location);
                mpccShot.setScreenshot(screenshot);

                // The centre is the middle of the bounding box, not the mean of the points. For
                // example, waypoints at latitudes 10, 10 and 20 give a centre latitude of 15.
                LatLngBounds latLngBounds = builder.build();
                mpccShot.setCenterLatitude(latLngBounds.getCenter().latitude);
                mpccShot.setCenterLongitude(latLngBounds.getCenter().longitude);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                // This is the outer Realm from getRealmInstance, captured as final. Closing it
                // releases this call's hold on the database.
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(true);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Error in updating Realm with MPCC shot data.");
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(false);
                }
            }
        });
    }

    /**
     * index is the shot's created timestamp, which getMultiPointCableCamByIndex matches. The same
     * lookup serves every update and the removal below.
     */
    public void updateScreenshot(final long index, final byte[] screenshot, final MPCCDBUpdateCallback mpccdbUpdateCallback) {
        final Realm realm = getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // If several shots share a created value, only the first match is changed.
                MPCCShot shot = getMultiPointCableCamByIndex(realm, index);
                shot.setScreenshot(screenshot);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(true);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Error in updating Realm with MPCC shot data.");
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(false);
                }
            }
        });
    }

    /**
     * Overload without a callback: the transaction runs before executeTransaction returns. The
     * finally block closes the Realm whether or not the transaction throws.
     */
    public void updateLocation(final long index, final String location) {
        final Realm realm = getRealmInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    MPCCShot shot = getMultiPointCableCamByIndex(realm, index);
                    shot.setLocation(location);
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Makes the same change as the two-argument overload but reports through mpccdbUpdateCallback.
     * Here the Realm is closed in the callback instead of a finally block.
     */
    public void updateLocation(final long index, final String location, final MPCCDBUpdateCallback mpccdbUpdateCallback) {
        final Realm realm = getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MPCCShot shot = getMultiPointCableCamByIndex(realm, index);
                shot.setLocation(location);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(true);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Error in updating Realm with MPCC shot data.");
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(false);
                }
            }
        });
    }

    /**
     * Changes only the isFavorite flag, which getFavoriteMultiPointCableCamShots filters on.
     */
    public void updateFavorite(final long index, final boolean favorite, final MPCCDBUpdateCallback mpccdbUpdateCallback) {
        final Realm realm = getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MPCCShot shot = getMultiPointCableCamByIndex(realm, index);
                shot.setIsFavorite(favorite);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(true);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Error in updating Realm with MPCC shot data.");
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(false);
                }
            }
        });
    }

    /**
     * Soft delete: the shot stays stored, but every query built on the basic query skips it while
     * the flag is true. Passing false brings it back. Lookup by index still finds a deleted shot.
     */
    public void markShotAsDeleted(final long index, final boolean deleted, final MPCCDBUpdateCallback mpccdbUpdateCallback) {
        final Realm realm = getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MPCCShot shot = getMultiPointCableCamByIndex(realm, index);
                shot.setIsDeleted(deleted);
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(true);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Error in updating Realm with MPCC shot data.");
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(false);
                }
            }
        });
    }

    /**
     * Unlike markShotAsDeleted, this removes the shot object from the database, so it cannot be
     * restored by clearing a flag.
     */
    public void removeMultiPointCableCamShot(final long index, final MPCCDBUpdateCallback mpccdbUpdateCallback) {
        final Realm realm = getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MPCCShot shot = getMultiPointCableCamByIndex(realm, index);
                shot.removeFromRealm();
            }
        }, new Realm.Transaction.Callback() {
            @Override
            public void onSuccess() {
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(true);
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e, "Error in updating Realm with MPCC shot data.");
                if (realm != null) {
                    realm.close();
                }
                if (mpccdbUpdateCallback != null) {
                    mpccdbUpdateCallback.mpccShotUpdated(false);
                }
            }
        });
    }

    /**
     * Delegates to the shared query, so the rule that index means the created timestamp lives in
     * one place. It returns the first match, including shots marked deleted.
     */
    private MPCCShot getMultiPointCableCamByIndex(final Realm realm, final long index) {
        return MPCCBrowserQueryUtils.getMultiPointCableCamByIndex(realm, index).findFirst();
    }

    /**
     * Each write that takes this callback reports to it from its early rejection, onSuccess or
     * onError path. A null callback just skips the report.
     */
    public interface MPCCDBUpdateCallback {

        /**
         * true when the transaction committed. false on error or rejected input.
         */
        void mpccShotUpdated(boolean success);
    }
}
