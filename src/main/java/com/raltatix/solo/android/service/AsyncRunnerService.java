package com.raltatix.solo.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Service that executes tasks in the background.
 */
public abstract class AsyncRunnerService extends Service {

    private ScheduledExecutorService asyncTasksRunner;

    /**
     * Set of Runnables indexed by their action. Used to prevent scheduling several tasks based on the same action.
     */
    private final ConcurrentHashMap<String, Runnable> runningTasks = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // At most four tasks run at the same time; further ones wait for a free thread.
        asyncTasksRunner = Executors.newScheduledThreadPool(4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (asyncTasksRunner != null) {
            // Interrupts running tasks and drops delayed ones. Nulling the field makes every later
            // generateTask call do nothing.
            asyncTasksRunner.shutdownNow();
            asyncTasksRunner = null;
        }
    }

    protected ScheduledExecutorService getExecutor() {
        return asyncTasksRunner;
    }

    /**
     * Runs the background queue's intent.
     *
     * @param intent  The {@code Intent} used to start this service.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to
     *                start. Use with {@link #stopSelfResult(int)}.
     * @return The return value indicates what semantics the system should
     * use for the service's current started state.  It may be one of the
     * constants associated with the {@link #START_CONTINUATION_MASK} bits.
     */
    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is skipped, so no task runs for that start request.
        if (intent != null) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();

            handleTask(action, extras);
        }
        // The system does not recreate the service after killing it, so any pending tasks are
        // lost.
        return Service.START_NOT_STICKY;
    }

    protected abstract void handleTask(String action, Bundle extras);

    /**
     * This class represent a task that should run on the background until completion.
     * It keeps a weak reference to the service that created it, to prevent leaks by the Async execution of the task.
     */
    protected static abstract class Task implements Runnable {

        /**
         * The reference may be cleared by the time run() ends; the map entry is then left in
         * place.
         */
        private final WeakReference<AsyncRunnerService> serviceRef;
        private final String action;

        Task(AsyncRunnerService service, String action) {
            this.serviceRef = new WeakReference<>(service);
            this.action = action;
        }

        protected abstract void doInBackground();

        @Override
        public final void run() {

            try {
                doInBackground();
            } finally {
                //Only remove the reference in the action-task map when the task has ended, thrown or not.
                final AsyncRunnerService service = serviceRef.get();
                if (service != null) {
                    service.runningTasks.remove(action);
                }
            }
        }
    }

    protected void generateTask(String action, long delayInMs, Runnable task) {
        // While a task for this action is pending or running, another request with the same action
        // is dropped. This branch is also taken when the executor is null.
        if (asyncTasksRunner != null && !runningTasks.containsKey(action)) {
            final Runnable taskWrapper = new Task(this, action) {
                @Override
                protected void doInBackground() {
                    task.run();
                }
            };

            // Registered before scheduling, so a duplicate request arriving during the delay is
            // already rejected.
            runningTasks.put(action, taskWrapper);

            generateTask(delayInMs, taskWrapper);
        } else {
            Timber.i("Task %s is already scheduled.", action);
        }
    }

    protected void generateTask(String action, Runnable task) {
        generateTask(action, 0, task);
    }

    /**
     * Not tracked by action, so identical tasks can run concurrently.
     */
    protected void generateTask(Runnable task) {
        generateTask(0, task);
    }

    private void generateTask(long delayInMs, Runnable task) {
        if (asyncTasksRunner != null) {
            asyncTasksRunner.schedule(task, delayInMs, TimeUnit.MILLISECONDS);
        }
    }
}
