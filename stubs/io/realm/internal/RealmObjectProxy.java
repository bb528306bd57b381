/*
 * Stand-in for Realm's RealmObjectProxy marker (io.realm.internal), written from the calls of the
 * checked-in io.realm.AirmapDownloadInfoRealmProxy.
 */
package io.realm.internal;

public interface RealmObjectProxy {
}
