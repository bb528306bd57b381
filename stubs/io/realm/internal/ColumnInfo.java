/*
 * Stand-in for Realm's ColumnInfo (io.realm.internal), written from the calls of the checked-in
 * io.realm.AirmapDownloadInfoRealmProxy: the column indices of one model class.
 */
package io.realm.internal;

import io.realm.exceptions.RealmMigrationNeededException;

import java.util.Map;

public abstract class ColumnInfo {

    private Map<String, Long> indicesMap;

    protected final long getValidColumnIndex(String realmPath, Table table, String className,
                                             String columnName) {
        long index = table.getColumnIndex(columnName);
        if (index < 0) {
            throw new RealmMigrationNeededException(realmPath,
                    "Field '" + columnName + "' not found for type " + className);
        }
        return index;
    }

    protected final void setIndicesMap(Map<String, Long> indicesMap) {
        this.indicesMap = indicesMap;
    }
}
