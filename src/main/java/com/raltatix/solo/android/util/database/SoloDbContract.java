/*
 * Names the support ticket table and its columns in one place, so SoloDb's create statement,
 * inserts and reads stay in step; the nested Entry is the in-memory row SoloDb fills and returns.
 */
package com.raltatix.solo.android.util.database;

import android.provider.BaseColumns;

import org.json.JSONArray;

/**
 * Tables of the app's database.
 */
public final class SoloDbContract {

    /**
     * Private: the class only holds constants and is never instantiated.
     */
    private SoloDbContract() {
    }

    /**
     * Support tickets waiting to be uploaded to the support server.
     */
    public static final class SupportTickets implements BaseColumns {

        public static final String TABLE_NAME = "support_tickets";
        public static final String COLUMN_USERNAME = "username";
        public static final String COLUMN_USER_EMAIL = "user_email";
        public static final String COLUMN_SUBJECT = "subject";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_PIXHAWK_VERSION = "pixhawk_version";
        public static final String COLUMN_GIMBAL_VERSION = "gimbal_version";
        public static final String COLUMN_SOLOLINK_VERSION = "sololink_version";
        public static final String COLUMN_CONTROLLER_VERSION = "controller_version";
        public static final String COLUMN_PIXHAWK_SERIAL = "pixhawk_serial";
        public static final String COLUMN_LOGS_FILE_PATH = "logs_file_path";
        public static final String COLUMN_SOLO_MAC_ADDRESS = "solo_mac_address";
        public static final String COLUMN_ARTOO_MAC_ADDRESS = "artoo_mac_address";
        public static final String COLUMN_CATEGORIES = "categories";

        /**
         * Every column is TEXT, including categories, which holds JSON; _ID comes from
         * BaseColumns. AUTOINCREMENT keeps ids growing and never reuses them after deletes, which
         * SoloDb relies on for oldest-first order. Package-private, so only code in this package
         * uses the statement.
         */
        static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_USERNAME + " TEXT, "
                + COLUMN_USER_EMAIL + " TEXT, "
                + COLUMN_SUBJECT + " TEXT, "
                + COLUMN_MESSAGE + " TEXT, "
                + COLUMN_PIXHAWK_VERSION + " TEXT, "
                + COLUMN_GIMBAL_VERSION + " TEXT, "
                + COLUMN_SOLOLINK_VERSION + " TEXT, "
                + COLUMN_CONTROLLER_VERSION + " TEXT, "
                + COLUMN_PIXHAWK_SERIAL + " TEXT, "
                + COLUMN_LOGS_FILE_PATH + " TEXT, "
                + COLUMN_SOLO_MAC_ADDRESS + " TEXT, "
                + COLUMN_ARTOO_MAC_ADDRESS + " TEXT, "
                + COLUMN_CATEGORIES + " TEXT)";

        /**
         * One queued ticket. The id is set by the database when the ticket is read back.
         */
        public static class Entry {
            /**
             * Zero until SoloDb.queueSupportTicket stores the insert's row id or
             * getQueuedSupportTickets reads the row; -1 after a failed insert.
             */
            public long id;
            public String username;
            public String userEmail;
            public String subject;
            public String message;
            public String pixhawkVersion;
            public String gimbalVersion;
            public String sololinkVersion;
            public String controllerVersion;
            public String pixhawkSerial;
            public String logsFilePath;
            public String soloMacAddress;
            public String artooMacAddress;
            /**
             * A JSONArray in memory and its JSON text in the table; null is allowed when queueing.
             */
            public JSONArray categories;
        }
    }
}
