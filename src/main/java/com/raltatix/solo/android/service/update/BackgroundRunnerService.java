/*
 * Runs background jobs named by the action of the intent that starts the service: uploading queued
 * support tickets, and fetching AirMap advisories or safety areas around a point. handleTask reads
 * what a job needs from the extras, wraps the work in a Runnable and passes it to generateTask
 * under the action's name. The ticket job reads the queue from the app database, posts each ticket
 * as a multipart form, removes those the server accepts and broadcasts progress locally. The
 * AirMap jobs mark the shared AirmapDataLoader as refreshing while they fetch and store the
 * results.
 */
package com.raltatix.solo.android.service.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.AsyncRunnerService;
import com.raltatix.solo.android.support.LogTicketActivity;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.airmap.AirmapDataLoader;
import com.raltatix.solo.android.util.database.SoloDb;
import com.raltatix.solo.android.util.database.SoloDbContract.SupportTickets;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Runs the app's background work: uploading the queued support tickets, and fetching AirMap data
 * for the planning map.
 */
public class BackgroundRunnerService extends AsyncRunnerService {

    private static final String ACTION_DISPATCH_SUPPORT_TICKETS = "com.raltatix.solo.android.action.DISPATCH_SUPPORT_TICKETS";
    private static final String ACTION_GET_SAFETY_ADVISORY_AIRMAP_DATA = "com.raltatix.solo.android.action.GET_SAFETY_ADVISORY_AIRMAP_DATA";
    private static final String ACTION_GET_SAFETY_AREA_AIRMAP_DATA = "com.raltatix.solo.android.action.ACTION_GET_SAFETY_AREA_AIRMAP_DATA";

    public static final String ACTION_SUPPORT_TICKETS_UPLOAD_PROGRESS = "com.raltatix.solo.android.action.SUPPORT_TICKETS_UPLOAD_PROGRESS";
    public static final String EXTRA_UPLOAD_TOTAL = "extra_upload_total";
    public static final String EXTRA_UPLOAD_PROGRESS = "extra_upload_progress";

    private static final String EXTRA_CENTER_POINT = "centerPoint";
    private static final String EXTRA_SEARCH_RADIUS = "searchRadius";

    private static final String SUPPORT_TICKETS_URL = "https://takeoff.solo.example/" + LogTicketActivity.SOLO_SUPPORT_END_POINT;

    /**
     * Uploads the support tickets waiting in the database.
     */
    public static void kickStartSupportTicketDispatcher(Context context) {
        // The dispatch job needs no extras, so the intent carries only the action.
        context.startService(new Intent(context, BackgroundRunnerService.class).setAction(ACTION_DISPATCH_SUPPORT_TICKETS));
    }

    @Override
    protected void handleTask(String action, Bundle extras) {
        // An intent without an action names no job, so nothing runs.
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_DISPATCH_SUPPORT_TICKETS:
                generateTask(action, new Runnable() {
                    @Override
                    public void run() {
                        dispatchSupportTickets();
                    }
                });
                break;

            case ACTION_GET_SAFETY_ADVISORY_AIRMAP_DATA: {
                // Centre and radius are read here and captured by the Runnable; a missing radius
                // reads as 0.
                final LatLng centerPoint = extras.getParcelable(EXTRA_CENTER_POINT);
                final int searchRadius = extras.getInt(EXTRA_SEARCH_RADIUS);
                generateTask(action, new Runnable() {
                    @Override
                    public void run() {
                        final AirmapDataLoader loader = AirmapDataLoader.getInstance(getApplicationContext());
                        // The flag goes up before the network call and down only after the results
                        // are stored, so it covers both fetching and storing.
                        loader.setRefreshingDataFromNetwork(true);
                        final Map<JSONObject, String> advisories = AirmapDataLoader.fetchSafetyAdvisoriesFromAirmap(centerPoint, searchRadius);
                        loader.addAdvisoryAndAssociatedSafetyAreas(advisories);
                        loader.setRefreshingDataFromNetwork(false);
                    }
                });
                break;
            }

            case ACTION_GET_SAFETY_AREA_AIRMAP_DATA: {
                final LatLng centerPoint = extras.getParcelable(EXTRA_CENTER_POINT);
                final int searchRadius = extras.getInt(EXTRA_SEARCH_RADIUS);
                generateTask(action, new Runnable() {
                    @Override
                    public void run() {
                        final AirmapDataLoader loader = AirmapDataLoader.getInstance(getApplicationContext());
                        // Same pattern as the advisory job, but the safety areas come back as one
                        // string handed whole to addSafetyAreas.
                        loader.setRefreshingDataFromNetwork(true);
                        final String safetyAreas = AirmapDataLoader.fetchSafetyAreasFromAirmap(centerPoint, searchRadius);
                        loader.addSafetyAreas(safetyAreas);
                        loader.setRefreshingDataFromNetwork(false);
                    }
                });
                break;
            }

            default:
                // Unknown actions are only logged.
                Timber.w("Unknown action %s", action);
                break;
        }
    }

    /**
     * Uploads the queued tickets, oldest first. An uploaded ticket leaves the queue; one that
     * fails stays there for the next run. Progress goes out after each upload.
     */
    private void dispatchSupportTickets() {
        final Context context = getApplicationContext();
        // Without a network nothing is read or removed, so every ticket waits for a later
        // dispatch.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Timber.i("No network: the support tickets stay queued.");
            return;
        }

        final SoloDb soloDb = ((SoloApp) getApplication()).getAppDB();
        final List<SupportTickets.Entry> tickets = soloDb.getQueuedSupportTickets();
        // The total counts every queued ticket, including those that will fail. Example: with 3
        // tickets and the second refused, the broadcasts are (3,1) and then (3,2); progress never
        // reaches 3, and the refused ticket stays queued.
        final int total = tickets.size();
        int uploaded = 0;

        final OkHttpClient httpClient = NetworkUtils.getHttpClient(context, true);
        for (SupportTickets.Entry ticket : tickets) {
            try {
                // execute blocks until the answer arrives, so tickets go out one at a time, in the
                // order the database returned them.
                final Response response = httpClient.newCall(buildUploadRequest(ticket)).execute();
                if (response.isSuccessful()) {
                    // A ticket leaves the queue only after a successful answer; one refused or hit
                    // by an IOException stays for the next run.
                    soloDb.removeSupportTicket(ticket.id);
                    uploaded++;
                    broadcastUploadProgress(total, uploaded);
                } else {
                    Timber.w("Support ticket %d was refused: %d", ticket.id, response.code());
                }
                // The body is closed in both branches to release the connection; an IOException
                // from execute skips this, since there is no response then.
                response.body().close();
            } catch (IOException e) {
                // One failed ticket does not stop the loop; the next one is tried.
                Timber.e(e, "Unable to upload support ticket %d", ticket.id);
            }
        }
    }

    private Request buildUploadRequest(SupportTickets.Entry ticket) {
        // Fields go out as multipart/form-data parts.
        final MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        addFormField(body, "username", ticket.username);
        addFormField(body, "email", ticket.userEmail);
        addFormField(body, "subject", ticket.subject);
        addFormField(body, "message", ticket.message);
        addFormField(body, "pixhawk_version", ticket.pixhawkVersion);
        addFormField(body, "gimbal_version", ticket.gimbalVersion);
        addFormField(body, "sololink_version", ticket.sololinkVersion);
        addFormField(body, "controller_version", ticket.controllerVersion);
        addFormField(body, "pixhawk_serial", ticket.pixhawkSerial);
        addFormField(body, "solo_mac_address", ticket.soloMacAddress);
        addFormField(body, "artoo_mac_address", ticket.artooMacAddress);
        // Categories are sent in their toString form; null leaves the field out.
        addFormField(body, "categories", ticket.categories == null ? null : ticket.categories.toString());

        // A ticket queued without logs goes out without the file.
        if (ticket.logsFilePath != null) {
            final File logs = new File(ticket.logsFilePath);
            // A path that is not a regular file, such as a missing file or a directory, is
            // skipped, and the ticket still goes out without logs.
            if (logs.isFile()) {
                // The part takes the file's own name and is sent as application/zip.
                body.addFormDataPart("logs", logs.getName(), RequestBody.create(MediaType.parse("application/zip"), logs));
            }
        }

        // Every upload carries the server header pair supplied by NetworkUtils.
        final Pair<String, String> header = NetworkUtils.getTakeoffServerHeader();
        return new Request.Builder()
                .header(header.first, header.second)
                .url(NetworkUtils.url(SUPPORT_TICKETS_URL))
                .post(body.build())
                .build();
    }

    private static void addFormField(MultipartBuilder body, String name, String value) {
        // A null value leaves the part out rather than sending an empty one.
        if (value != null) {
            body.addFormDataPart(name, value);
        }
    }

    private void broadcastUploadProgress(int total, int progress) {
        // A local broadcast, so only receivers inside the app get the progress.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                new Intent(ACTION_SUPPORT_TICKETS_UPLOAD_PROGRESS)
                        .putExtra(EXTRA_UPLOAD_TOTAL, total)
                        .putExtra(EXTRA_UPLOAD_PROGRESS, progress));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
