// Stand-in for the drone-client library's GoogleApiClientManager, written from the app's calls.
package com.raltatix.services.android.lib.util.googleApi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/** Runs tasks on a handler once its GoogleApiClient is connected. */
public class GoogleApiClientManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /** A task that needs the connected client. */
    public static abstract class GoogleApiClientTask implements Runnable {

        private GoogleApiClient googleApiClient;

        protected GoogleApiClient getGoogleApiClient() {
            return googleApiClient;
        }

        protected abstract void doRun();

        @Override
        public final void run() {
            if (googleApiClient != null && googleApiClient.isConnected())
                doRun();
        }
    }

    private final Handler handler;
    private final GoogleApiClient googleApiClient;
    private final List<GoogleApiClientTask> pendingTasks = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public GoogleApiClientManager(Context context, Handler handler, Api[] apis) {
        this.handler = handler;
        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        for (Api api : apis)
            builder.addApi(api);
        this.googleApiClient = builder.build();
    }

    public void start() {
        googleApiClient.connect();
    }

    public void stopSafely() {
        pendingTasks.clear();
        googleApiClient.disconnect();
    }

    public void addTask(GoogleApiClientTask task) {
        task.googleApiClient = googleApiClient;
        if (googleApiClient.isConnected())
            handler.post(task);
        else
            pendingTasks.add(task);
    }

    @Override
    public void onConnected(Bundle bundle) {
        for (GoogleApiClientTask task : pendingTasks)
            handler.post(task);
        pendingTasks.clear();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.w("Google api client connection suspended: %d", cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Timber.e("Google api client connection failed: %s", result);
    }
}
