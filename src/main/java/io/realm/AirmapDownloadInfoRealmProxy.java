/*
 * Maps the AirmapDownloadInfo model onto a Realm table named class_AirmapDownloadInfo with ten
 * columns. initTable creates the table when it is absent. validateTable checks an existing table's
 * column count, names, types and nullability, then returns a column-index holder. The proxy's
 * accessors read and write the current row through those indices. The JSON factories and copy each
 * create a new row with realm.createObject and fill it through the same setters. Equality and
 * hashing use Realm path, table name and row index, never field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of the model whose accessors go to a database row instead of Java fields. The realm and
 * row fields it uses are inherited, not declared here, and every accessor dereferences both.
 */
public class AirmapDownloadInfoRealmProxy extends AirmapDownloadInfo
        implements RealmObjectProxy {
    /**
     * Column indices resolved for this table, so each accessor indexes the row by number instead
     * of looking a column up by name.
     */
    private final AirmapDownloadInfoColumnInfo columnInfo;

    /**
     * Narrows the generic ColumnInfo at construction. Passing any other ColumnInfo subclass fails
     * here with ClassCastException rather than later inside an accessor.
     */
    AirmapDownloadInfoRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (AirmapDownloadInfoColumnInfo) columnInfo;
    }

    /**
     * The int field lives in an INTEGER column, which is read as long and narrowed with (int). A
     * stored value beyond int range therefore wraps: 4294967301 (2^32 + 5) comes back as 5.
     */
    @Override
    @SuppressWarnings("cast")
    public int getSearchRadius() {
        // Every accessor in this class calls checkIfValid before touching row, so the check runs
        // ahead of each single read or write.
        realm.checkIfValid();
        return (int) row.getLong(columnInfo.searchRadiusIndex);
    }

    @Override
    public void setSearchRadius(int value) {
        realm.checkIfValid();
        // Widening int to long loses nothing; only the getter's narrowing can change a value.
        row.setLong(columnInfo.searchRadiusIndex, (long) value);
    }

    /**
     * Coordinates are stored in DOUBLE columns unchanged. The (double) casts here and in the other
     * coordinate accessors do not alter the value.
     */
    @Override
    public double getLatitudeCenter() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.latitudeCenterIndex);
    }

    @Override
    public void setLatitudeCenter(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.latitudeCenterIndex, (double) value);
    }

    @Override
    public double getLongitudeCenter() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.longitudeCenterIndex);
    }

    @Override
    public void setLongitudeCenter(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.longitudeCenterIndex, (double) value);
    }

    /**
     * The four bound accessors follow the center pattern, each tied to its own index in
     * columnInfo. All six coordinate columns are DOUBLE, so a swapped index would read the wrong
     * coordinate without any error.
     */
    @Override
    public double getLatitudeNorthEastBound() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.latitudeNorthEastBoundIndex);
    }

    @Override
    public void setLatitudeNorthEastBound(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.latitudeNorthEastBoundIndex, (double) value);
    }

    @Override
    public double getLongitudeNorthEastBound() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.longitudeNorthEastBoundIndex);
    }

    @Override
    public void setLongitudeNorthEastBound(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.longitudeNorthEastBoundIndex, (double) value);
    }

    @Override
    public double getLatitudeSouthWestBound() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.latitudeSouthWestBoundIndex);
    }

    @Override
    public void setLatitudeSouthWestBound(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.latitudeSouthWestBoundIndex, (double) value);
    }

    @Override
    public double getLongitudeSouthWestBound() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.longitudeSouthWestBoundIndex);
    }

    @Override
    public void setLongitudeSouthWestBound(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.longitudeSouthWestBoundIndex, (double) value);
    }

    /**
     * Same narrowing as searchRadius: the long from the INTEGER column is cut to int, so only
     * values inside int range round-trip exactly.
     */
    @Override
    @SuppressWarnings("cast")
    public int getDataCount() {
        realm.checkIfValid();
        return (int) row.getLong(columnInfo.dataCountIndex);
    }

    @Override
    public void setDataCount(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.dataCountIndex, (long) value);
    }

    /**
     * downloadTimestamp uses the full long range of its INTEGER column, so unlike the two int
     * fields no narrowing happens on read.
     */
    @Override
    public long getDownloadTimestamp() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.downloadTimestampIndex);
    }

    @Override
    public void setDownloadTimestamp(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.downloadTimestampIndex, (long) value);
    }

    /**
     * dataType is the only nullable column. toString guards the value returned here against null.
     */
    @Override
    public String getDataType() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.dataTypeIndex);
    }

    @Override
    public void setDataType(String value) {
        realm.checkIfValid();
        // Null has to go through setNull rather than setString. That works because initTable
        // creates this column nullable and validateTable insists it stays nullable.
        if (value == null) {
            row.setNull(columnInfo.dataTypeIndex);
            return;
        }
        row.setString(columnInfo.dataTypeIndex, (String) value);
    }

    /**
     * Builds the table with all ten columns only when it does not exist yet. Otherwise it returns
     * the existing table without checking its shape, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_AirmapDownloadInfo")) {
            Table table = transaction.getTable("class_AirmapDownloadInfo");
            // The third argument is nullability: false for the nine primitive-backed columns and
            // true only for dataType, matching validateTable. The order of these calls matches the
            // order of FIELD_NAMES.
            table.addColumn(ColumnType.INTEGER, "searchRadius", false);
            table.addColumn(ColumnType.DOUBLE, "latitudeCenter", false);
            table.addColumn(ColumnType.DOUBLE, "longitudeCenter", false);
            table.addColumn(ColumnType.DOUBLE, "latitudeNorthEastBound", false);
            table.addColumn(ColumnType.DOUBLE, "longitudeNorthEastBound", false);
            table.addColumn(ColumnType.DOUBLE, "latitudeSouthWestBound", false);
            table.addColumn(ColumnType.DOUBLE, "longitudeSouthWestBound", false);
            table.addColumn(ColumnType.INTEGER, "dataCount", false);
            table.addColumn(ColumnType.INTEGER, "downloadTimestamp", false);
            table.addColumn(ColumnType.STRING, "dataType", true);
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is returned as is, so an older table with different columns passes
        // through here and is caught only by validateTable.
        return transaction.getTable("class_AirmapDownloadInfo");
    }

    /**
     * Stops at the first mismatch with a RealmMigrationNeededException carrying the file path. On
     * success it returns the index holder that the proxy constructor takes. It checks table
     * existence, then column count, then presence, type and nullability for each field in turn.
     */
    public static AirmapDownloadInfoColumnInfo validateTable(
            ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_AirmapDownloadInfo")) {
            throw new RealmMigrationNeededException(transaction.getPath(),
                    "The AirmapDownloadInfo class is missing from the schema "
                            + "for this Realm.");
        }
        Table table = transaction.getTable("class_AirmapDownloadInfo");
        // The count must match exactly, so an extra column rejects the file just as a missing one
        // does. A table with 11 columns fails here before any name is examined.
        final long columnCount = 10;
        if (table.getColumnCount() != columnCount) {
            throw new RealmMigrationNeededException(transaction.getPath(),
                    "Field count does not match - expected 10 but was "
                            + table.getColumnCount());
        }
        // Name-to-type map built once from every column, used for the presence and type checks
        // below.
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long index = 0; index < columnCount; index++) {
            columnTypes.put(table.getColumnName(index), table
                    .getColumnType(index));
        }

        // The indices for the nullability checks come from this object, which resolves them by
        // column name. They stay correct even if the columns sit in a different order than
        // initTable created them.
        final AirmapDownloadInfoColumnInfo columnInfo = new AirmapDownloadInfoColumnInfo(
                transaction.getPath(), table);

        // Each field gets three checks in this order: present, correct ColumnType, correct
        // nullability. Presence comes first because get on an absent name returns null, which
        // would otherwise surface as a misleading type error.
        if (!columnTypes.containsKey("searchRadius")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'searchRadius' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("searchRadius") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'int' for field 'searchRadius' in existing Realm file.");
        }
        // For primitive-backed fields a nullable column is rejected, since an int or double getter
        // has no way to return null.
        if (table.isColumnNullable(columnInfo.searchRadiusIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'searchRadius' does support null values in the existing Realm file. "
                            + "Use corresponding boxed type for field 'searchRadius' or migrate "
                            + "using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("latitudeCenter")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'latitudeCenter' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        // Exactly DOUBLE is required; any other ColumnType for a coordinate fails here.
        if (columnTypes.get("latitudeCenter") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'double' for field 'latitudeCenter' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.latitudeCenterIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'latitudeCenter' does support null values in the existing Realm file. "
                            + "Use corresponding boxed type for field 'latitudeCenter' or migrate "
                            + "using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("longitudeCenter")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'longitudeCenter' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("longitudeCenter") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'double' for field 'longitudeCenter' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.longitudeCenterIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'longitudeCenter' does support null values in the existing Realm file. "
                            + "Use corresponding boxed type for field 'longitudeCenter' or migrate "
                            + "using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("latitudeNorthEastBound")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'latitudeNorthEastBound' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("latitudeNorthEastBound") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'double' for field 'latitudeNorthEastBound' in existing "
                            + "Realm file.");
        }
        if (table.isColumnNullable(columnInfo.latitudeNorthEastBoundIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'latitudeNorthEastBound' does support null values in the existing "
                            + "Realm file. "
                            + "Use corresponding boxed type for field 'latitudeNorthEastBound' or "
                            + "migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("longitudeNorthEastBound")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'longitudeNorthEastBound' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("longitudeNorthEastBound") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'double' for field 'longitudeNorthEastBound' in existing "
                            + "Realm file.");
        }
        if (table.isColumnNullable(columnInfo.longitudeNorthEastBoundIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'longitudeNorthEastBound' does support null values in the existing "
                            + "Realm file. "
                            + "Use corresponding boxed type for field 'longitudeNorthEastBound' or "
                            + "migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("latitudeSouthWestBound")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'latitudeSouthWestBound' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("latitudeSouthWestBound") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'double' for field 'latitudeSouthWestBound' in existing "
                            + "Realm file.");
        }
        if (table.isColumnNullable(columnInfo.latitudeSouthWestBoundIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'latitudeSouthWestBound' does support null values in the existing "
                            + "Realm file. "
                            + "Use corresponding boxed type for field 'latitudeSouthWestBound' or "
                            + "migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("longitudeSouthWestBound")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'longitudeSouthWestBound' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("longitudeSouthWestBound") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'double' for field 'longitudeSouthWestBound' in existing "
                            + "Realm file.");
        }
        if (table.isColumnNullable(columnInfo.longitudeSouthWestBoundIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'longitudeSouthWestBound' does support null values in the existing "
                            + "Realm file. "
                            + "Use corresponding boxed type for field 'longitudeSouthWestBound' or "
                            + "migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("dataCount")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'dataCount' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        // dataCount is checked like searchRadius: an INTEGER column that is not nullable.
        if (columnTypes.get("dataCount") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'int' for field 'dataCount' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.dataCountIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'dataCount' does support null values in the existing Realm file. "
                            + "Use corresponding boxed type for field 'dataCount' or migrate "
                            + "using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("downloadTimestamp")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'downloadTimestamp' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        // Java int and long fields both map to ColumnType.INTEGER, and only the message wording
        // differs. A column created for an int field therefore also passes this check for the long
        // timestamp.
        if (columnTypes.get("downloadTimestamp") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'long' for field 'downloadTimestamp' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.downloadTimestampIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'downloadTimestamp' does support null values in the existing Realm file."
                            + " Use corresponding boxed type for field 'downloadTimestamp' or "
                            + "migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("dataType")) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Missing field 'dataType' in existing Realm file. "
                            + "Either remove field or migrate using "
                            + "io.realm.internal.Table.addColumn().");
        }
        // STRING is the only type accepted for dataType.
        if (columnTypes.get("dataType") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Invalid type 'String' for field 'dataType' in existing Realm file.");
        }
        // This is the inverse of the other nullability checks: dataType must be nullable. A
        // non-nullable string column is rejected here.
        if (!table.isColumnNullable(columnInfo.dataTypeIndex)) {
            throw new RealmMigrationNeededException(
                    transaction.getPath(),
                    "Field 'dataType' is required. Either set @Required to field 'dataType' "
                            + "or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        // Reached only when all ten fields passed every check. The same index holder built above
        // is returned for the proxy to use.
        return columnInfo;
    }

    /**
     * The same literal appears in initTable and validateTable. Changing one without the others
     * would make them address different tables.
     */
    public static String getTableName() {
        return "class_AirmapDownloadInfo";
    }

    /**
     * Field names in the same order as the columns in initTable. The list is wrapped unmodifiable,
     * so callers of getFieldNames cannot change the shared list.
     */
    private final static List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("searchRadius");
        fieldNames.add("latitudeCenter");
        fieldNames.add("longitudeCenter");
        fieldNames.add("latitudeNorthEastBound");
        fieldNames.add("longitudeNorthEastBound");
        fieldNames.add("latitudeSouthWestBound");
        fieldNames.add("longitudeSouthWestBound");
        fieldNames.add("dataCount");
        fieldNames.add("downloadTimestamp");
        fieldNames.add("dataType");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Returns the same shared unmodifiable list on every call; no copy is made.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Always inserts a new row through createObject, then writes each recognised key that is
     * present. Keys missing from the JSON are left unwritten, and other keys are ignored. Because
     * the row exists before any key is read, an exception midway leaves a row holding only the
     * keys written before the failure.
     */
    @SuppressWarnings("cast")
    public static AirmapDownloadInfo createOrUpdateUsingJsonObject(Realm realm,
            JSONObject json, boolean update) throws JSONException {
        final com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo obj = realm
                .createObject(com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo.class);
        // has and isNull together separate three cases. An absent key is skipped, an explicit null
        // on a non-nullable field is rejected, and a value is converted with getInt, getDouble or
        // getLong.
        if (json.has("searchRadius")) {
            if (json.isNull("searchRadius")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field searchRadius to null.");
            } else {
                // org.json's getInt converts a numeric value to int and drops any fraction, so
                // 12.9 sets 12.
                obj.setSearchRadius((int) json.getInt("searchRadius"));
            }
        }
        if (json.has("latitudeCenter")) {
            if (json.isNull("latitudeCenter")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field latitudeCenter to null.");
            } else {
                // getDouble accepts any JSON number, so an integer such as 47 is stored as 47.0.
                obj.setLatitudeCenter((double) json.getDouble("latitudeCenter"));
            }
        }
        if (json.has("longitudeCenter")) {
            if (json.isNull("longitudeCenter")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field longitudeCenter to null.");
            } else {
                obj.setLongitudeCenter((double) json.getDouble("longitudeCenter"));
            }
        }
        if (json.has("latitudeNorthEastBound")) {
            if (json.isNull("latitudeNorthEastBound")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field latitudeNorthEastBound to null.");
            } else {
                obj.setLatitudeNorthEastBound((double) json
                        .getDouble("latitudeNorthEastBound"));
            }
        }
        if (json.has("longitudeNorthEastBound")) {
            if (json.isNull("longitudeNorthEastBound")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field longitudeNorthEastBound to null.");
            } else {
                obj.setLongitudeNorthEastBound((double) json
                        .getDouble("longitudeNorthEastBound"));
            }
        }
        if (json.has("latitudeSouthWestBound")) {
            if (json.isNull("latitudeSouthWestBound")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field latitudeSouthWestBound to null.");
            } else {
                obj.setLatitudeSouthWestBound((double) json
                        .getDouble("latitudeSouthWestBound"));
            }
        }
        if (json.has("longitudeSouthWestBound")) {
            if (json.isNull("longitudeSouthWestBound")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field longitudeSouthWestBound to null.");
            } else {
                obj.setLongitudeSouthWestBound((double) json
                        .getDouble("longitudeSouthWestBound"));
            }
        }
        if (json.has("dataCount")) {
            if (json.isNull("dataCount")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field dataCount to null.");
            } else {
                obj.setDataCount((int) json.getInt("dataCount"));
            }
        }
        if (json.has("downloadTimestamp")) {
            if (json.isNull("downloadTimestamp")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field downloadTimestamp to null.");
            } else {
                // getLong keeps the timestamp's full 64-bit range, unlike the getInt calls used
                // for the two int fields.
                obj.setDownloadTimestamp((long) json.getLong("downloadTimestamp"));
            }
        }
        // dataType alone accepts an explicit null, which clears the column through setDataType's
        // setNull branch.
        if (json.has("dataType")) {
            if (json.isNull("dataType")) {
                obj.setDataType(null);
            } else {
                obj.setDataType((String) json.getString("dataType"));
            }
        }
        return obj;
    }

    /**
     * Streams one JSON object into a new row. The reader must be positioned at the object's
     * opening brace, and on normal return it has consumed the closing brace. Keys are handled in
     * arrival order, so a repeated key overwrites the earlier value: two searchRadius entries of 3
     * and 8 leave 8.
     */
    @SuppressWarnings("cast")
    public static com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo createUsingJsonStream(
            Realm realm, JsonReader reader) throws IOException {
        final com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo obj = realm
                .createObject(com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo.class);
        // As in the JSONObject variant, the row is created before beginObject, so a malformed
        // stream still leaves the new row behind.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("searchRadius")) {
                // peek detects an explicit null before any read. skipValue consumes that null, so
                // the reader sits past it when the exception propagates.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field searchRadius to null.");
                } else {
                    obj.setSearchRadius((int) reader.nextInt());
                }
            } else if (name.equals("latitudeCenter")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field latitudeCenter to null.");
                } else {
                    obj.setLatitudeCenter((double) reader.nextDouble());
                }
            } else if (name.equals("longitudeCenter")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field longitudeCenter to null.");
                } else {
                    obj.setLongitudeCenter((double) reader.nextDouble());
                }
            } else if (name.equals("latitudeNorthEastBound")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field latitudeNorthEastBound to null.");
                } else {
                    obj.setLatitudeNorthEastBound((double) reader.nextDouble());
                }
            } else if (name.equals("longitudeNorthEastBound")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field longitudeNorthEastBound to null.");
                } else {
                    obj.setLongitudeNorthEastBound((double) reader.nextDouble());
                }
            } else if (name.equals("latitudeSouthWestBound")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field latitudeSouthWestBound to null.");
                } else {
                    obj.setLatitudeSouthWestBound((double) reader.nextDouble());
                }
            } else if (name.equals("longitudeSouthWestBound")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field longitudeSouthWestBound to null.");
                } else {
                    obj.setLongitudeSouthWestBound((double) reader.nextDouble());
                }
            } else if (name.equals("dataCount")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field dataCount to null.");
                } else {
                    obj.setDataCount((int) reader.nextInt());
                }
            } else if (name.equals("downloadTimestamp")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field downloadTimestamp to null.");
                } else {
                    obj.setDownloadTimestamp((long) reader.nextLong());
                }
            } else if (name.equals("dataType")) {
                // Same null handling as the other fields, except that dataType stores the null
                // instead of throwing.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setDataType(null);
                } else {
                    obj.setDataType((String) reader.nextString());
                }
            } else {
                // Names not listed have their whole value skipped, nested objects and arrays
                // included, so extra keys in the stream do not break parsing.
                reader.skipValue();
            }
        }
        // Matches beginObject; without it the reader would stay inside the object for the caller.
        reader.endObject();
        return obj;
    }

    /**
     * Returns the argument itself when it already belongs to a Realm with the same file path, so
     * no duplicate row is created. An object with no realm, or one from another file, is copied
     * into a new row.
     */
    public static AirmapDownloadInfo copyOrUpdate(Realm realm,
            AirmapDownloadInfo object, boolean update,
            Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Creates a new row and copies all ten values through the source's getters. Nullable dataType
     * passes through setDataType, so a null source value becomes a null column.
     */
    public static AirmapDownloadInfo copy(Realm realm, AirmapDownloadInfo newObject,
            boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo realmObject = realm
                .createObject(com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo.class);
        // The cache entry is recorded before any field is copied. The cast relies on createObject
        // returning an object that implements RealmObjectProxy, as this class does.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setSearchRadius(newObject.getSearchRadius());
        realmObject.setLatitudeCenter(newObject.getLatitudeCenter());
        realmObject.setLongitudeCenter(newObject.getLongitudeCenter());
        realmObject.setLatitudeNorthEastBound(newObject.getLatitudeNorthEastBound());
        realmObject.setLongitudeNorthEastBound(newObject.getLongitudeNorthEastBound());
        realmObject.setLatitudeSouthWestBound(newObject.getLatitudeSouthWestBound());
        realmObject.setLongitudeSouthWestBound(newObject.getLongitudeSouthWestBound());
        realmObject.setDataCount(newObject.getDataCount());
        realmObject.setDownloadTimestamp(newObject.getDownloadTimestamp());
        realmObject.setDataType(newObject.getDataType());
        return realmObject;
    }

    /**
     * Produces a single line such as AirmapDownloadInfo =
     * [{searchRadius:5},{latitudeCenter:1.5},...,{dataType:null}].
     */
    @Override
    public String toString() {
        // Tested first so that an invalid object yields the fixed text without any getter touching
        // its row.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("AirmapDownloadInfo = [");
        stringBuilder.append("{searchRadius:");
        stringBuilder.append(getSearchRadius());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitudeCenter:");
        stringBuilder.append(getLatitudeCenter());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitudeCenter:");
        stringBuilder.append(getLongitudeCenter());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitudeNorthEastBound:");
        stringBuilder.append(getLatitudeNorthEastBound());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitudeNorthEastBound:");
        stringBuilder.append(getLongitudeNorthEastBound());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitudeSouthWestBound:");
        stringBuilder.append(getLatitudeSouthWestBound());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitudeSouthWestBound:");
        stringBuilder.append(getLongitudeSouthWestBound());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dataCount:");
        stringBuilder.append(getDataCount());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{downloadTimestamp:");
        stringBuilder.append(getDownloadTimestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dataType:");
        // The one nullable column, printed as the text null when empty.
        stringBuilder.append(getDataType() != null ? getDataType() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes identity, not content. It combines Realm path, table name and row index with the
     * 17/31 scheme, so two proxies for the same row hash alike and editing a field does not change
     * the hash.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XOR of its halves. Index 5 contributes 5, and
        // index 2^32 + 5 contributes 5 XOR 1 = 4.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Consistent with hashCode: proxies are equal when they share class, Realm path, table name
     * and row index. Field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses a getClass comparison rather than instanceof, so a plain AirmapDownloadInfo that is
        // not a proxy is never equal to one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AirmapDownloadInfoRealmProxy aAirmapDownloadInfo = (AirmapDownloadInfoRealmProxy) o;

        String path = realm.getPath();
        String otherPath = aAirmapDownloadInfo.realm.getPath();
        // Null-tolerant comparison in which two null paths count as equal; the same pattern is
        // applied to table names below.
        if (path != null ? !path.equals(otherPath) : otherPath != null) {
            return false;
        }

        String tableName = row.getTable().getName();
        String otherTableName = aAirmapDownloadInfo.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) {
            return false;
        }

        // Same Realm and table but a different row index means a different record, even if every
        // field value matches.
        if (row.getIndex() != aAirmapDownloadInfo.row.getIndex()) {
            return false;
        }

        return true;
    }

    /**
     * Holds the ten column indices, resolved once per table so accessors need no name lookups.
     * Each index is final and fixed for the life of this object.
     */
    static final class AirmapDownloadInfoColumnInfo extends ColumnInfo {
        public final long searchRadiusIndex;
        public final long latitudeCenterIndex;
        public final long longitudeCenterIndex;
        public final long latitudeNorthEastBoundIndex;
        public final long longitudeNorthEastBoundIndex;
        public final long latitudeSouthWestBoundIndex;
        public final long longitudeSouthWestBoundIndex;
        public final long dataCountIndex;
        public final long downloadTimestampIndex;
        public final long dataTypeIndex;

        AirmapDownloadInfoColumnInfo(String path, Table table) {
            // Capacity 10 matches the field count. Besides filling the typed fields the proxy
            // reads directly, this map of name to index is passed to the base class through
            // setIndicesMap.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(10);
            searchRadiusIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "searchRadius");
            indicesMap.put("searchRadius", searchRadiusIndex);
            latitudeCenterIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "latitudeCenter");
            indicesMap.put("latitudeCenter", latitudeCenterIndex);
            longitudeCenterIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "longitudeCenter");
            indicesMap.put("longitudeCenter", longitudeCenterIndex);
            latitudeNorthEastBoundIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "latitudeNorthEastBound");
            indicesMap.put("latitudeNorthEastBound", latitudeNorthEastBoundIndex);
            longitudeNorthEastBoundIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "longitudeNorthEastBound");
            indicesMap.put("longitudeNorthEastBound", longitudeNorthEastBoundIndex);
            latitudeSouthWestBoundIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "latitudeSouthWestBound");
            indicesMap.put("latitudeSouthWestBound", latitudeSouthWestBoundIndex);
            longitudeSouthWestBoundIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "longitudeSouthWestBound");
            indicesMap.put("longitudeSouthWestBound", longitudeSouthWestBoundIndex);
            dataCountIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "dataCount");
            indicesMap.put("dataCount", dataCountIndex);
            downloadTimestampIndex = getValidColumnIndex(path, table,
                    "AirmapDownloadInfo", "downloadTimestamp");
            indicesMap.put("downloadTimestamp", downloadTimestampIndex);
            dataTypeIndex = getValidColumnIndex(path, table, "AirmapDownloadInfo",
                    "dataType");
            indicesMap.put("dataType", dataTypeIndex);

            // Called after all ten lookups, so the map handed over holds every column.
            setIndicesMap(indicesMap);
        }
    }
}
