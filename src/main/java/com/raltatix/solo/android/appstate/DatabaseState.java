package com.raltatix.solo.android.appstate;

import android.content.Context;

/**
 * Removes the app's databases by name.
 */
public class DatabaseState {

    /**
     * Deletes the named database with its journal files. Returns false when there was none.
     */
    public static boolean deleteDatabase(Context context, String name) {
        return context.deleteDatabase(name);
    }
}
