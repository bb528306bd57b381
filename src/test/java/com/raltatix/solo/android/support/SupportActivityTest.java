/*
 * Opens the support screens by clicking through from HomeActivity, as the app does. They are
 * checked against a SupportServer that startServer fills with two phone contacts and three
 * categories, one of them German. open and click chain the screens, building each from the intent
 * the previous one started. waitUntil lets background fetches finish by idling the main looper.
 * The helpers are static and are also used by the log ticket and update tests.
 */
package com.raltatix.solo.android.support;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.HomeActivity;
import com.raltatix.solo.android.util.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import supportserver.SupportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The support screens as the app opens them from the home screen's support button, against the
 * local support server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    /**
     * One server for the whole class; the test that changes its reply restores it.
     */
    private static SupportServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.get();
        server = SupportServer.install();
        // Two contacts, listed in order, plus two English categories and one German one that the
        // English device must not show.
        server.addContact("United States", "9am - 5pm PT", "+1 555 0100")
                .addContact("Europe", "9am - 5pm CET", "+44 555 0200")
                .addCategory(1, "Flight", "en", "flight")
                .addCategory(2, "Camera", "en", "camera")
                .addCategory(3, "Kamera", "de", "camera");
    }

    @Before
    public void setUp() {
        final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPrefFirstRun(true);
        prefs.setPrefLoginScreen(true);
    }

    @Test
    public void faqOpensFromHome() throws Exception {
        final SupportActivity support = openSupport();

        final WebView faq = support.findViewById(R.id.support_contents_webview);
        // The FAQ web view loads the index page from the app's assets.
        assertEquals("file:///android_asset/html/faqs/index.html", shadowOf(faq).getLastLoadedUrl());
        final String index = asset(support, "html/faqs/index.html");
        for (String page : new String[]{SupportActivity.EXTRA_GPS_PATH, SupportActivity.EXTRA_MAGNETIC_PATH,
                SupportActivity.EXTRA_INCOMPATIBLE_CAMERA_PATH}) {
            // Each FAQ page named by SupportActivity's path constants is linked from the index and
            // has an h1 heading.
            assertTrue(page, index.contains("href=\"" + page + "\""));
            assertTrue(page, asset(support, "html/faqs/" + page).contains("<h1>"));
        }
    }

    @Test
    public void callSupportListsTheServersNumbers() {
        final CallSupportActivity call = open(CallSupportActivity.class,
                click(openContactUs(), R.id.support_call_customer_support_button));
        final RecyclerView numbers = call.findViewById(R.id.support_number_containers);
        // Waits for both the adapter count and the laid-out children, since reading the second
        // child needs it drawn.
        waitUntil(() -> numbers.getAdapter().getItemCount() == 2 && numbers.getChildCount() == 2);

        // The second row is Europe, following the order in which the server lists its contacts.
        final View europe = numbers.getChildAt(1);
        assertEquals("Europe", ((TextView) europe.findViewById(R.id.phone_number_country)).getText().toString());
        assertEquals("9am - 5pm CET", ((TextView) europe.findViewById(R.id.phone_number_hours)).getText().toString());

        // Clicking the card opens a popup whose copy item puts the number on the clipboard.
        europe.findViewById(R.id.phone_number_card).performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.copy_support_number, 0);
        final ClipboardManager clipboard = (ClipboardManager) call.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+44 555 0200", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theNumbersListChangesOnlyOnTheMainThread() throws Exception {
        final Intent intent = click(openContactUs(), R.id.support_call_customer_support_button);
        final List<Runnable> fetches = new ArrayList<>();
        // Background tasks are captured instead of run, so the number fetch can be started by hand
        // off the main thread.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        final RecyclerView numbers = open(CallSupportActivity.class, intent).findViewById(R.id.support_number_containers);
        // Reset right after the screen is built, so only that screen's fetch is captured.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // The fetch done in the background leaves the list the screen lays out to the main thread.
        final Thread fetch = new Thread(fetches.get(0));
        fetch.start();
        fetch.join();
        // After the join the list is still empty, because the result waits on the main looper.
        assertEquals(0, numbers.getAdapter().getItemCount());
        // waitUntil idles the main looper, and only then do the two numbers appear.
        waitUntil(() -> numbers.getAdapter().getItemCount() == 2 && numbers.getChildCount() == 2);
    }

    @Test
    public void aMalformedReplyLeavesTheLastNumbers() {
        final ContactUsActivity contactUs = openContactUs();
        final RecyclerView seen = open(CallSupportActivity.class, click(contactUs, R.id.support_call_customer_support_button))
                .findViewById(R.id.support_number_containers);
        // A first screen loads the two numbers normally.
        waitUntil(() -> seen.getAdapter().getItemCount() == 2);

        // The reply is cut off, so it cannot be parsed.
        server.setReply("{\"results\": [");
        try {
            final RecyclerView numbers = open(CallSupportActivity.class, click(contactUs, R.id.support_call_customer_support_button))
                    .findViewById(R.id.support_number_containers);
            // The second screen still shows two numbers despite the broken reply.
            waitUntil(() -> numbers.getAdapter().getItemCount() == 2);
        } finally {
            // Restored in finally, so later tests get normal replies even if the wait fails.
            server.setReply(null);
        }
    }

    @Test
    public void logTicketListsTheServersCategories() {
        final LogTicketActivity logTicket = open(LogTicketActivity.class,
                click(openContactUs(), R.id.support_log_ticket_button));
        final RecyclerView categories = logTicket.findViewById(R.id.support_categories);
        final List<String> names = new ArrayList<>();
        // The names are rebuilt on each poll, since children appear as the list lays out.
        waitUntil(() -> {
            names.clear();
            for (int i = 0; i < categories.getChildCount(); i++) {
                names.add(((TextView) categories.getChildAt(i).findViewById(R.id.support_category_check_box_button)).getText().toString());
            }
            return names.contains("Camera");
        });

        // The device's language picks the categories: English here.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Flight", "Camera")) && !names.contains("Kamera"));
    }

    /**
     * Builds HomeActivity fully, then opens SupportActivity from the intent its support button
     * started.
     */
    static SupportActivity openSupport() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return open(SupportActivity.class, click(home, R.id.activity_home_support_button));
    }

    public static ContactUsActivity openContactUs() {
        return open(ContactUsActivity.class, click(openSupport(), R.id.contact_us_button));
    }

    /** Clicks the view and returns the screen it started. */
    static Intent click(Activity activity, int viewId) {
        // Returns the next activity start Robolectric recorded, or null if the click started none.
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails early if the click led to a different screen than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Polls for up to 20 seconds of wall time. Each round sleeps 10 ms so background threads can
     * run, then advances the main looper by 20 ms so their posted results are delivered and views
     * are laid out.
     */
    public static void waitUntil(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String asset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole file
            // as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
