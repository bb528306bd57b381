package com.raltatix.solo.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Saves the stack trace of a crash to a file in the app's external storage (its "crashes"
 * folder), or in its internal files when there is no external storage.
 */
public class ExceptionWriter {

    private final Context context;

    public ExceptionWriter(Context context) {
        this.context = context;
    }

    public void saveStackTraceToSD(Throwable throwable) {
        File dir = context.getExternalFilesDir("crashes");
        if (dir == null)
            dir = new File(context.getFilesDir(), "crashes");
        dir.mkdirs();

        final File crashFile = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(crashFile))) {
            throwable.printStackTrace(out);
        } catch (IOException e) {
            // Nothing more can be done while the app is crashing.
        }
    }
}
