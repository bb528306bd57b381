/*
 * Stand-in for Realm's RealmChangeListener (io.realm), written from the app's calls.
 */
package io.realm;

public interface RealmChangeListener {
    void onChange();
}
