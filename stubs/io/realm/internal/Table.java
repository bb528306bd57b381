/*
 * Stand-in for Realm's Table (io.realm.internal), written from the calls of the checked-in
 * io.realm.AirmapDownloadInfoRealmProxy: typed columns and rows held in memory.
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Table {

    private final String name;
    private final List<String> columnNames = new ArrayList<>();
    private final List<ColumnType> columnTypes = new ArrayList<>();
    private final List<Boolean> nullable = new ArrayList<>();
    private final List<Row> rows = new CopyOnWriteArrayList<>();
    private String primaryKey = "";
    private long nextRowIndex;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String columnName, boolean isNullable) {
        columnNames.add(columnName);
        columnTypes.add(type);
        nullable.add(isNullable);
        return columnNames.size() - 1;
    }

    /** An empty name means no primary key. */
    public void setPrimaryKey(String columnName) {
        primaryKey = columnName;
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public ColumnType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    public boolean isColumnNullable(long columnIndex) {
        return nullable.get((int) columnIndex);
    }

    /** The column's index, or -1 when the table has no such column. */
    public long getColumnIndex(String columnName) {
        return columnNames.indexOf(columnName);
    }

    /** A new row holding each column's default: 0, 0.0, and "" (null where the column allows it). */
    public synchronized Row addEmptyRow() {
        Object[] values = new Object[columnNames.size()];
        for (int i = 0; i < values.length; i++) {
            switch (columnTypes.get(i)) {
                case INTEGER:
                    values[i] = 0L;
                    break;
                case DOUBLE:
                    values[i] = 0.0;
                    break;
                default:
                    values[i] = nullable.get(i) ? null : "";
            }
        }
        Row row = new Row(this, nextRowIndex++, values);
        rows.add(row);
        return row;
    }

    public void remove(Row row) {
        rows.remove(row);
        row.attached = false;
    }

    /** Puts a removed row back, as when a write is cancelled. */
    public void restore(Row row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
        row.attached = true;
    }

    public List<Row> getRows() {
        return rows;
    }
}
