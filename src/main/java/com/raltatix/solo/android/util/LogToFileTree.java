package com.raltatix.solo.android.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import timber.log.Timber;

/**
 * A Timber tree that writes the app's log to a file, one file per logging run, on its own thread.
 * Lines logged while no run is going are dropped.
 */
public class LogToFileTree extends Timber.Tree {

    private static final String PRIORITY_LETTERS = "??VDIWEA";

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private ExecutorService loggingThread;
    private Writer logWriter;

    /**
     * Ends any earlier run and starts writing to a new file in the app's "logs" folder.
     *
     * @return the new file's path, or null when it could not be opened.
     */
    public synchronized String createFileStartLogging(Context context) {
        stopLoggingThread();

        final File logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
        final File logFile = new File(logDir, "log_" + System.currentTimeMillis() + ".txt");
        try {
            logWriter = new BufferedWriter(new FileWriter(logFile));
        } catch (IOException e) {
            Log.e("LogToFileTree", "Unable to open log file " + logFile, e);
            return null;
        }
        loggingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, "LogToFileTree");
                // The app can end while lines are queued.
                thread.setDaemon(true);
                return thread;
            }
        });
        return logFile.getAbsolutePath();
    }

    /**
     * Writes what is queued, closes the file and ends the thread.
     */
    public synchronized void stopLoggingThread() {
        if (loggingThread == null)
            return;

        final Writer writer = logWriter;
        loggingThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        });
        loggingThread.shutdown();
        loggingThread = null;
        logWriter = null;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        if (loggingThread == null)
            return;

        final Writer writer = logWriter;
        final String line = timeFormat.format(new Date()) + " " + PRIORITY_LETTERS.charAt(priority)
                + "/" + tag + ": " + message + "\n";
        loggingThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.write(line);
                    writer.flush();
                } catch (IOException ignored) {
                }
            }
        });
    }
}
