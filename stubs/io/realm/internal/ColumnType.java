/*
 * Stand-in for Realm's ColumnType (io.realm.internal), written from the calls of the checked-in
 * io.realm.AirmapDownloadInfoRealmProxy: the storage type of a table column.
 */
package io.realm.internal;

public enum ColumnType {
    INTEGER, DOUBLE, STRING
}
