/*
 * Stand-in for Realm's ImplicitTransaction (io.realm.internal), written from the calls of the
 * checked-in io.realm.AirmapDownloadInfoRealmProxy: the named tables of one stored Realm.
 */
package io.realm.internal;

import java.util.Map;

public class ImplicitTransaction {

    private final String path;
    private final Map<String, Table> tables;

    public ImplicitTransaction(String path, Map<String, Table> tables) {
        this.path = path;
        this.tables = tables;
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** The named table, created empty when absent. */
    public Table getTable(String name) {
        synchronized (tables) {
            Table table = tables.get(name);
            if (table == null) {
                table = new Table(name);
                tables.put(name, table);
            }
            return table;
        }
    }

    public String getPath() {
        return path;
    }
}
