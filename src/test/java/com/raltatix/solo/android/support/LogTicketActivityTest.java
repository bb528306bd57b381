/*
 * Runs the log ticket screen end to end. submitTicket walks it from home through category,
 * description and email, and connectController puts the phone on the controller's Wi-Fi so logs
 * can be pulled. A DeviceSshServer in a temporary folder serves three log files, and a
 * SupportServer with one Gimbal category receives the upload once runStartedService runs the
 * dispatcher. The tests cover a ticket with logs and vehicle data, a ticket sent without logs
 * after declining Wi-Fi settings, and a download that continues across a stop and restart of the
 * screen.
 */
package com.raltatix.solo.android.support;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.attribute.AttributeEventExtra;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.DroneServiceBinding;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.database.SoloDbContract;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;
import sshserver.DeviceSshServer;
import supportserver.SupportServer;
import timber.log.Timber;

import static com.raltatix.solo.android.service.update.BackgroundRunnerServiceTest.runStartedService;
import static com.raltatix.solo.android.support.SupportActivityTest.click;
import static com.raltatix.solo.android.support.SupportActivityTest.openContactUs;
import static com.raltatix.solo.android.support.SupportActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A support ticket from the home screen's support button: categories and description, logs pulled
 * over SSH from the controller and the vehicle (one SSH stand-in), zipped, queued and uploaded to the support server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTicketActivityTest {

    /**
     * JUnit applies a class rule only to a public static field; the device files live here until
     * the class ends.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SupportServer server;
    private static DeviceSshServer devices;

    @BeforeClass
    public static void startServers() throws Exception {
        LocalServer.get();
        server = SupportServer.install();
        // Category 7 is the one submitTicket picks by its English name, so the uploaded categories
        // read [7].
        server.addCategory(7, "Gimbal", "en", "gimbal");
        // The SSH server takes the app's own username and password, so the app's login matches.
        devices = DeviceSshServer.start(tmp.newFolder("devices"), SoloApp.SSH_USERNAME, SoloApp.SSH_PASSWORD);
        // Only these three files are put on the device; the zip later holds them under the same
        // paths without the leading slash.
        devices.putFile("/log/solo.tlog", "controller tlog".getBytes(StandardCharsets.UTF_8));
        devices.putFile("/log/3dr-video.log", "video log".getBytes(StandardCharsets.UTF_8));
        devices.putFile("/log/shotlog.000.log", "shot log".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        // Stops the SSH server once, after all tests have run.
        devices.stop();
    }

    @Before
    public void setUp() {
        final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
        // Logs out any Parse user so each test starts signed out.
        ParseUser.logOut();
    }

    @Test
    public void aTicketWithTheDevicesLogsAndVersionsReachesTheSupportServer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> analytics = new ArrayList<>();
        // Collects the text that follows "Gimbal Installed: " in log messages; 18 is that prefix's
        // length, so a message ending in the prefix plus 1.2.0 adds "1.2.0".
        final Timber.Tree analyticsLog = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (message.contains("Gimbal Installed: "))
                    analytics.add(message.substring(message.indexOf("Gimbal Installed: ") + 18));
            }
        };
        Timber.plant(analyticsLog);
        // Connected before submitting, unlike the no-Wi-Fi test, so the screen goes on to pull the
        // logs.
        connectController();
        final LogTicketActivity logTicket = submitTicket("Gimbal drifts left").get();

        // waitUntil idles the main looper until the success view shows. By then one ticket is
        // queued and none is uploaded, because no dispatcher has run yet.
        waitUntil(() -> logTicket.findViewById(R.id.support_request_succesful).getVisibility() == View.VISIBLE);
        assertEquals(1, ((SoloApp) app).getAppDB().getQueuedSupportTickets().size());

        // Index of this test's ticket in the server's shared list.
        final int received = server.tickets().size();
        // Runs the dispatcher the app asked for; the queue empties once the upload goes through.
        runStartedService(app);
        waitUntil(() -> ((SoloApp) app).getAppDB().getQueuedSupportTickets().isEmpty());

        final SupportServer.Ticket ticket = server.tickets().get(received);
        assertEquals("ann@example.com", ticket.fields.get("email"));
        assertEquals("Gimbal drifts left", ticket.fields.get("message"));
        assertEquals("[7]", ticket.fields.get("categories"));
        // The logs file is a zip whose entry names are the device paths without the leading slash.
        final Map<String, String> logs = unzip(ticket.files.get("logs"));
        assertEquals("controller tlog", logs.get("log/solo.tlog"));
        assertEquals("video log", logs.get("log/3dr-video.log"));
        assertEquals("shot log", logs.get("log/shotlog.000.log"));
        // No rotated copy of the controller log shows up, since none was put on the device; if
        // this fails, the message shows the key set.
        assertTrue(logs.keySet().toString(), !logs.containsKey("log/solo.tlog.1"));
        // The linked vehicle's versions, serial and addresses, as the stand-in vehicle holds them.
        assertEquals("1.3.1", ticket.fields.get("pixhawk_version"));
        assertEquals("1.2.0", ticket.fields.get("gimbal_version"));
        assertEquals("2.4.2", ticket.fields.get("sololink_version"));
        assertEquals("2.4.2", ticket.fields.get("controller_version"));
        assertEquals("4E0036000C51353338363530", ticket.fields.get("pixhawk_serial"));
        assertEquals("02:00:0a:01:01:0a", ticket.fields.get("solo_mac_address"));
        assertEquals("02:00:0a:01:01:01", ticket.fields.get("artoo_mac_address"));

        // Home told the analytics of the gimbal once, and not again for a new gimbal version.
        StandInVehicle.get().setVersion(AttributeEventExtra.GIMBAL_VERSION, "1.3.0");
        // Idling delivers the version change before the tree is removed; the list still holds only
        // 1.2.0, so the new version was not reported.
        ShadowLooper.idleMainLooper();
        // Uprooted so the tree stops collecting for later tests.
        Timber.uproot(analyticsLog);
        assertEquals("[1.2.0]", analytics.toString());
    }

    @Test
    public void withoutTheControllersWifiTheTicketCanGoWithoutLogs() throws Exception {
        final SoloApp app = (SoloApp) RuntimeEnvironment.getApplication();
        // No connectController here, so the phone is not on the controller's network.
        final LogTicketActivity logTicket = submitTicket("No video feed").get();

        // The screen asks to be started again, to pull the logs, once the controller's Wi-Fi is up.
        assertTrue(app.getLastStartedActivity().getBooleanExtra("extra_support_download_logs", false));
        // The Wi-Fi settings prompt is a dialog fragment, found by its tag.
        final AlertDialog wifiDialog = (AlertDialog) ((DialogFragment) logTicket.getSupportFragmentManager()
                .findFragmentByTag("Wifi settings access")).getDialog();
        // Declining with the negative button lets the ticket be queued without logs.
        wifiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, logTicket.findViewById(R.id.support_request_succesful).getVisibility());
        final SoloDbContract.SupportTickets.Entry queued = app.getAppDB().getQueuedSupportTickets().get(0);
        assertEquals("No video feed", queued.message);
        // A null logsFilePath marks a ticket queued without logs.
        assertNull(queued.logsFilePath);
    }

    @Test
    public void theLogsDownloadGoesOnWhileTheScreenIsAway() {
        connectController();
        final ActivityController<LogTicketActivity> screen = submitTicket("Camera tilts");

        // The screen is paused and stopped, then restarted and resumed, while the download runs.
        screen.pause().stop();
        screen.restart().resume();
        // Success still shows, so the work started before the stop reaches the restarted screen.
        waitUntil(() -> screen.get().findViewById(R.id.support_request_succesful).getVisibility() == View.VISIBLE);
    }

    /** Opens the log ticket screen from home, picks a category, describes the issue and gives an email. */
    private static ActivityController<LogTicketActivity> submitTicket(String description) {
        // Built from the intent the contact-us screen started when its log ticket button was
        // clicked.
        final ActivityController<LogTicketActivity> screen = Robolectric.buildActivity(LogTicketActivity.class,
                click(openContactUs(), R.id.support_log_ticket_button)).setup();
        final LogTicketActivity logTicket = screen.get();
        final RecyclerView categories = logTicket.findViewById(R.id.support_categories);
        // Categories arrive from the server in the background, so the wait idles the main looper
        // until the Gimbal card is laid out.
        waitUntil(() -> category(categories, "Gimbal") != null);

        category(categories, "Gimbal").performClick();
        // Next moves from the category step to the description; submit then asks for an email.
        shadowOf(logTicket).clickMenuItem(R.id.toolbar_title_next_button);
        ((EditText) logTicket.findViewById(R.id.support_error_description)).setText(description);
        shadowOf(logTicket).clickMenuItem(R.id.toolbar_title_submit_button);

        // The email prompt appears asynchronously, so its dialog fragment is awaited by tag.
        waitUntil(() -> logTicket.getSupportFragmentManager().findFragmentByTag("get_email_support_request") != null);
        final AlertDialog emailDialog = (AlertDialog) ((DialogFragment) logTicket.getSupportFragmentManager()
                .findFragmentByTag("get_email_support_request")).getDialog();
        // The first EditText in the dialog's view tree takes the email address.
        find(emailDialog.getWindow().getDecorView(), EditText.class).setText("ann@example.com");
        emailDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted to the main thread before the screen is
        // returned.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The phone joins the controller's Wi-Fi (its gateway is the controller) and the vehicle links up. */
    private static void connectController() {
        final Application app = RuntimeEnvironment.getApplication();
        // The active network is a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        final DhcpInfo dhcpInfo = new DhcpInfo();
        final String[] ip = SoloApp.ARTOO_IP.split("\\.");
        for (int i = 3; i >= 0; i--) {
            dhcpInfo.gateway = (dhcpInfo.gateway << 8) | Integer.parseInt(ip[i]);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        // Binds DroneService and connects the StandInVehicle behind it; idling then delivers the
        // connection events.
        DroneServiceBinding.bind().connect();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches only laid-out children, so it returns null until the card with that name is bound.
     * The text is compared with contentEquals because getText returns a CharSequence.
     */
    private static View category(RecyclerView categories, String name) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            final View card = categories.getChildAt(i).findViewById(R.id.support_category_card);
            if (name.contentEquals(((TextView) card.findViewById(R.id.support_category_check_box_button)).getText())) {
                return card;
            }
        }
        return null;
    }

    /**
     * Pre-order depth-first search: first the view itself, then each child subtree in order;
     * returns null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Maps each entry name to its content read as UTF-8. readAllBytes stops at the end of the
     * current entry, and a repeated name keeps the last content.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        final Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
