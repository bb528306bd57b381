/*
 * Checks that a queued support ticket survives a refused upload and goes out later from the home
 * screen. The test queues a ticket with a log zip and lets BackgroundRunnerService try it against
 * an offline SupportServer. It then brings the server online and sends the ticket with the home
 * screen's button. Robolectric only records started services, so runStartedService builds and runs
 * the dispatcher each time the app asks for one; the log ticket tests use it for the same reason.
 */
package com.raltatix.solo.android.service.update;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.HomeActivity;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.DroneServiceBinding;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.database.SoloDb;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;
import supportserver.SupportServer;

import static com.raltatix.solo.android.support.SupportActivityTest.waitUntil;
import static com.raltatix.solo.android.util.database.SoloDbTest.ticket;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunnerServiceTest {

    /**
     * Shared by the class; its counters and ticket list keep values from earlier tests, so checks
     * compare against counts read beforehand.
     */
    private static SupportServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.get();
        server = SupportServer.install();
    }

    @Before
    public void setUp() {
        final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        // Binds DroneService so the HomeActivity built later in the test can reach it.
        DroneServiceBinding.bind();
    }

    @Test
    public void aRefusedTicketStaysQueuedAndTheHomeBarSendsItAgain() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SoloDb db = ((SoloApp) app).getAppDB();
        final File zip = new File(app.getFilesDir(), "logs_1.zip");
        // These exact bytes are read back at the end and compared with the uploaded logs file, so
        // the upload must pass them through unchanged.
        Files.write(zip.toPath(), new byte[]{'P', 'K', 0, (byte) 0xff, '\r', '\n'});
        db.queueSupportTicket(ticket("props do not spin", zip.getAbsolutePath(), new JSONArray("[2]")));

        server.setOnline(false);
        // Attempts are counted from here, so the wait below needs exactly one new attempt whatever
        // earlier tests did.
        final int attempts = server.uploadAttempts();
        BackgroundRunnerService.kickStartSupportTicketDispatcher(app);
        runStartedService(app);
        waitUntil(() -> server.uploadAttempts() == attempts + 1);
        // The refused upload leaves the ticket in the queue.
        assertEquals(1, db.getQueuedSupportTickets().size());

        server.setOnline(true);
        // Index of the first ticket the server will receive from now on, read back at the end.
        final int received = server.tickets().size();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final View queuedBar = home.findViewById(R.id.queued_tickets_container);
        // With a ticket queued, the home screen shows the queued-tickets bar.
        assertEquals(View.VISIBLE, queuedBar.getVisibility());

        home.findViewById(R.id.send_ticket_button).performClick();
        runStartedService(app);
        // The bar is hidden once the queue empties; waitUntil keeps idling the main looper so the
        // dispatcher's result reaches the screen.
        waitUntil(() -> queuedBar.getVisibility() == View.GONE);

        assertEquals(0, db.getQueuedSupportTickets().size());
        final SupportServer.Ticket uploaded = server.tickets().get(received);
        // The upload carries the message, the categories as the JSON text given when queuing, and
        // the zip under the logs key.
        assertEquals("props do not spin", uploaded.fields.get("message"));
        assertEquals("[2]", uploaded.fields.get("categories"));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), uploaded.files.get("logs"));
    }

    /** Android would start the dispatcher the app asked for; Robolectric only records the request. */
    public static void runStartedService(Application app) {
        Intent intent;
        do {
            // Takes the recorded start requests in order and skips any whose action differs, so
            // only the dispatcher request is run; skipped requests are used up.
            intent = shadowOf(app).getNextStartedService();
        } while (!"com.raltatix.solo.android.action.DISPATCH_SUPPORT_TICKETS".equals(intent.getAction()));
        assertEquals(BackgroundRunnerService.class.getName(), intent.getComponent().getClassName());
        // Creates the service with that intent and delivers one start command with flags 0 and
        // start id 1.
        Robolectric.buildService(BackgroundRunnerService.class, intent).create().startCommand(0, 1);
    }
}
