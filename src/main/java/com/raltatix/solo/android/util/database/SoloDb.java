/*
 * Keeps support tickets in a local SQLite table until they are uploaded: queueSupportTicket
 * inserts one row per ticket, getQueuedSupportTickets reads every row back in insert order, and
 * removeSupportTicket deletes a row by the id the other two put on the entry. Table and column
 * names come from SoloDbContract, so a column added there must also be written in the insert and
 * read back here. Categories travel as JSON text in one column.
 */
package com.raltatix.solo.android.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatix.solo.android.util.database.SoloDbContract.SupportTickets;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The app's database. Holds the queue of support tickets waiting for upload.
 */
public class SoloDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "solo.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * discards every queued ticket.
     */
    private static final int DATABASE_VERSION = 1;

    public SoloDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SupportTickets.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops rather than migrates: tickets still queued at upgrade time are lost, and the table
        // is rebuilt empty from the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + SupportTickets.TABLE_NAME);
        onCreate(db);
    }

    public void queueSupportTicket(SupportTickets.Entry entry) {
        final ContentValues values = new ContentValues();
        values.put(SupportTickets.COLUMN_USERNAME, entry.username);
        values.put(SupportTickets.COLUMN_USER_EMAIL, entry.userEmail);
        values.put(SupportTickets.COLUMN_SUBJECT, entry.subject);
        values.put(SupportTickets.COLUMN_MESSAGE, entry.message);
        values.put(SupportTickets.COLUMN_PIXHAWK_VERSION, entry.pixhawkVersion);
        values.put(SupportTickets.COLUMN_GIMBAL_VERSION, entry.gimbalVersion);
        values.put(SupportTickets.COLUMN_SOLOLINK_VERSION, entry.sololinkVersion);
        values.put(SupportTickets.COLUMN_CONTROLLER_VERSION, entry.controllerVersion);
        values.put(SupportTickets.COLUMN_PIXHAWK_SERIAL, entry.pixhawkSerial);
        values.put(SupportTickets.COLUMN_LOGS_FILE_PATH, entry.logsFilePath);
        values.put(SupportTickets.COLUMN_SOLO_MAC_ADDRESS, entry.soloMacAddress);
        values.put(SupportTickets.COLUMN_ARTOO_MAC_ADDRESS, entry.artooMacAddress);
        // Stored as the array's JSON text, e.g. a two-item array becomes ["a","b"]; a null array
        // becomes SQL NULL, which the reader turns back into an empty array.
        values.put(SupportTickets.COLUMN_CATEGORIES, entry.categories == null ? null : entry.categories.toString());
        // insert returns the new row id, or -1 when the insert fails; the caller later passes
        // entry.id to removeSupportTicket.
        entry.id = getWritableDatabase().insert(SupportTickets.TABLE_NAME, null, values);
    }

    /**
     * The queued tickets, oldest first.
     */
    public List<SupportTickets.Entry> getQueuedSupportTickets() {
        final List<SupportTickets.Entry> tickets = new ArrayList<>();
        // A null projection selects all columns; ordering by _ID gives insert order because
        // AUTOINCREMENT ids only grow. The cursor is closed even if a column lookup throws.
        try (Cursor cursor = getReadableDatabase().query(SupportTickets.TABLE_NAME, null, null, null, null, null,
                SupportTickets._ID)) {
            while (cursor.moveToNext()) {
                final SupportTickets.Entry entry = new SupportTickets.Entry();
                entry.id = cursor.getLong(cursor.getColumnIndexOrThrow(SupportTickets._ID));
                entry.username = getString(cursor, SupportTickets.COLUMN_USERNAME);
                entry.userEmail = getString(cursor, SupportTickets.COLUMN_USER_EMAIL);
                entry.subject = getString(cursor, SupportTickets.COLUMN_SUBJECT);
                entry.message = getString(cursor, SupportTickets.COLUMN_MESSAGE);
                entry.pixhawkVersion = getString(cursor, SupportTickets.COLUMN_PIXHAWK_VERSION);
                entry.gimbalVersion = getString(cursor, SupportTickets.COLUMN_GIMBAL_VERSION);
                entry.sololinkVersion = getString(cursor, SupportTickets.COLUMN_SOLOLINK_VERSION);
                entry.controllerVersion = getString(cursor, SupportTickets.COLUMN_CONTROLLER_VERSION);
                entry.pixhawkSerial = getString(cursor, SupportTickets.COLUMN_PIXHAWK_SERIAL);
                entry.logsFilePath = getString(cursor, SupportTickets.COLUMN_LOGS_FILE_PATH);
                entry.soloMacAddress = getString(cursor, SupportTickets.COLUMN_SOLO_MAC_ADDRESS);
                entry.artooMacAddress = getString(cursor, SupportTickets.COLUMN_ARTOO_MAC_ADDRESS);
                final String categories = getString(cursor, SupportTickets.COLUMN_CATEGORIES);
                try {
                    // A NULL or unreadable value becomes an empty array, so entries read back
                    // never carry null categories and one bad row does not stop the rest.
                    entry.categories = categories == null ? new JSONArray() : new JSONArray(categories);
                } catch (JSONException e) {
                    Timber.e(e, "Unable to read the categories of support ticket %d", entry.id);
                    entry.categories = new JSONArray();
                }
                tickets.add(entry);
            }
        }
        return tickets;
    }

    /**
     * Takes an uploaded ticket off the queue.
     */
    public void removeSupportTicket(long id) {
        // The id is bound as a parameter; an id not in the table deletes zero rows without error.
        getWritableDatabase().delete(SupportTickets.TABLE_NAME, SupportTickets._ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    private static String getString(Cursor cursor, String column) {
        // Throws IllegalArgumentException when the column is missing, instead of passing -1 on to
        // getString.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
