/*
 * Stand-in for Realm's Row (io.realm.internal), written from the calls of the checked-in
 * io.realm.AirmapDownloadInfoRealmProxy: one row of a Table held in memory.
 */
package io.realm.internal;

public class Row {

    private final Table table;
    private final long index;
    private final Object[] values;
    boolean attached = true;

    Row(Table table, long index, Object[] values) {
        this.table = table;
        this.index = index;
        this.values = values;
    }

    public Table getTable() {
        return table;
    }

    /**
     * The index is fixed when the row is made and never shifts in this stub, unlike Realm, where a
     * row's index follows its current place in the table and can change when other rows are
     * removed.
     */
    public long getIndex() {
        return index;
    }

    public boolean isAttached() {
        return attached;
    }

    public Object getValue(long columnIndex) {
        return values[(int) columnIndex];
    }

    public long getLong(long columnIndex) {
        return (Long) values[(int) columnIndex];
    }

    public void setLong(long columnIndex, long value) {
        values[(int) columnIndex] = value;
    }

    public double getDouble(long columnIndex) {
        return (Double) values[(int) columnIndex];
    }

    public void setDouble(long columnIndex, double value) {
        values[(int) columnIndex] = value;
    }

    public String getString(long columnIndex) {
        return (String) values[(int) columnIndex];
    }

    public void setString(long columnIndex, String value) {
        values[(int) columnIndex] = value;
    }

    public void setNull(long columnIndex) {
        if (!table.isColumnNullable(columnIndex)) {
            throw new IllegalArgumentException("Column " + table.getColumnName(columnIndex) + " is not nullable.");
        }
        values[(int) columnIndex] = null;
    }
}
