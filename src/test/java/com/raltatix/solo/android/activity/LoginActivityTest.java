/*
 * Drives the app's account screens in Robolectric, starting each time from HomeActivity, with
 * Parse answered by ParseServerStandIn and a LocalServer for picture downloads. Each test seeds or
 * clears the Parse user, walks the pages through click and type, and polls with waitUntil, because
 * Parse answers come back on the main looper only when it is idled. The fields screen and login
 * hold whichever activity is current. Helpers reassign screen as they move between activities, so
 * findViewById always searches the page last opened.
 */
package com.raltatix.solo.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.ParseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import parseserver.ParseServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the app's start (HomeActivity sends a user not past login to LoginActivity),
 * against the local Parse stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Seeded account used by seedUser and by every login path; its username is the email.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret-pass";

    private ParseServerStandIn server;
    private Activity screen;
    /**
     * Kept so a test can drive LoginActivity's lifecycle itself, as the picture-download test does
     * when it destroys the screen mid-download.
     */
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so seeded users and recorded reset emails do not carry
        // over. Logging out drops any user cached by an earlier test.
        server = ParseServerStandIn.install();
        ParseUser.logOut();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setPrefFirstRun(true);
    }

    @Test
    public void signUp() {
        startLoginFromHome();
        openEmailPage(R.id.sign_up);
        type(R.id.name, "Ann Lee");
        type(R.id.email, EMAIL);
        type(R.id.password, PASSWORD);
        click(R.id.sign_in);

        // Polls until the profile page shows the typed name, which happens only after the sign-up
        // round trip. The stored login-screen flag is what openProfileFromHome sets to enter Home
        // as a logged-in user.
        waitUntil(() -> "Ann Lee".equals(text(R.id.profile_name)));
        assertEquals(EMAIL, ParseUser.getCurrentUser().getEmail());
        assertTrue(AppPreferences.getInstance(screen).getPrefLoginScreen());
    }

    @Test
    public void logIn() throws Exception {
        seedUser();
        logInThroughPages(PASSWORD);

        waitUntil(() -> "Ann".equals(text(R.id.profile_name)));
        assertEquals(EMAIL, ParseUser.getCurrentUser().getEmail());
    }

    @Test
    public void leavingWhileThePictureDownloadsKeepsThePicture() throws Exception {
        // A 4×4 PNG served once the screen is gone, so the picture arrives after LoginActivity is
        // destroyed.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch leftScreen = new CountDownLatch(1);
        LocalServer.get().register("/picture.png", exchange -> {
            try {
                // The handler thread blocks here until the test has destroyed the screen. An
                // interrupt is rethrown as IOException, the one checked type the handler can pass
                // on.
                leftScreen.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        seedUser();
        ParseUser user = ParseUser.logIn(EMAIL, PASSWORD);
        // The picture URL points at LocalServer's own port, so the profile download hits the
        // handler above.
        user.put("profilePic", "http://127.0.0.1:" + LocalServer.get().port() + "/picture.png");
        user.save();
        ParseUser.logOut();

        logInThroughPages(PASSWORD);
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Waits for the login to finish before tearing the screen down, so the download has
        // already started on the server side.
        waitUntil(prefs::getPrefLoginScreen);
        login.pause().stop().destroy();
        leftScreen.countDown();

        // Passes only if the picture is still saved to the preferences after its activity is gone.
        waitUntil(() -> prefs.getUserPicture() != null);
    }

    @Test
    public void wrongPasswordIsShown() throws Exception {
        seedUser();
        logInThroughPages("not-the-password");

        String expected = screen.getString(R.string.invalid_login_password);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login must leave no current user.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void passwordReset() throws Exception {
        seedUser();
        startLoginFromHome();
        openEmailPage(R.id.login);
        type(R.id.email, EMAIL);
        click(R.id.forgot_password);

        String expected = screen.getString(R.string.forgot_password_email);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // The server records each reset request, so exactly one entry means one request for the
        // typed address.
        assertEquals(Collections.singletonList(EMAIL), server.passwordResetEmails());
    }

    @Test
    public void serialIsSavedAndShown() throws Exception {
        seedUser();
        logInThroughPages(PASSWORD);
        waitUntil(() -> "Ann".equals(text(R.id.profile_name)));
        // next_button leads from the profile to the serial page. The second press at 157 must
        // finish LoginActivity.
        click(R.id.next_button);
        type(R.id.solo_serial_number, "SN-123");
        click(R.id.add_serial_button);

        String registered = screen.getString(R.string.solo_registered, "SN-123");
        waitUntil(() -> registered.equals(text(R.id.profile_sub_text)));
        click(R.id.next_button);
        assertTrue(screen.isFinishing());

        // Reopening the profile from Home proves the serial was stored on the user, not just shown
        // on the page that typed it.
        openProfileFromHome();
        waitUntil(() -> registered.equals(text(R.id.profile_sub_text)));
    }

    @Test
    public void logOut() throws Exception {
        seedUser();
        ParseUser.logIn(EMAIL, PASSWORD);
        // The serial is written on the user before any screen opens. The profile must read it
        // back.
        ParseUtils.setSoloSerialNumberForUser(RuntimeEnvironment.getApplication(), "SN-9");
        openProfileFromHome();
        // Once the profile has read the user back, log out.
        String registered = screen.getString(R.string.solo_registered, "SN-9");
        waitUntil(() -> registered.equals(text(R.id.profile_sub_text)));
        click(R.id.logout_button);

        assertNull(ParseUser.getCurrentUser());
        // After logout the page shows the sign_up button again, the page the other tests start
        // from.
        assertNotNull(screen.findViewById(R.id.sign_up));
    }

    @Test
    public void inputChecks() {
        startLoginFromHome();
        openEmailPage(R.id.sign_up);
        // Checked in order: empty name first, then a malformed email, then a 7-character password.
        // Each click fixes the previous field so the next check is reached.
        click(R.id.sign_in);
        assertEquals(screen.getString(R.string.invalid_name), error(R.id.name));

        type(R.id.name, "Ann");
        type(R.id.email, "ann@");
        click(R.id.sign_in);
        assertEquals(screen.getString(R.string.invalid_email), error(R.id.email));

        type(R.id.email, EMAIL);
        type(R.id.password, "1234567");
        click(R.id.sign_in);
        assertEquals(screen.getString(R.string.pass_error), error(R.id.password));
        // The progress bar stays invisible, so a failed check never starts a request.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void emailLookupSendsToTheRightSignIn() throws Exception {
        seedUser();
        startLoginFromHome();
        openEmailPage(R.id.sign_up);
        type(R.id.name, "Ann");
        type(R.id.email, EMAIL);
        type(R.id.password, PASSWORD);
        click(R.id.sign_in);
        // Taken: log in instead, back on the page of sign-in choices.
        waitUntil(() -> screen.findViewById(R.id.facebook_login) != null);
        assertEquals(screen.getString(R.string.email_login_message), dialogMessage());

        click(R.id.email_login);
        type(R.id.email, "bob@example.com");
        type(R.id.password, PASSWORD);
        click(R.id.sign_in);
        // Unknown: sign up first.
        String signUpFirst = screen.getString(R.string.email_signup_message);
        waitUntil(() -> signUpFirst.equals(dialogMessage()));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void offlineWelcomePageWaitsForInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the welcome page must disable both buttons and show the connect
        // message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startLoginFromHome();

        assertEquals(screen.getString(R.string.internet_connect_message), text(R.id.no_internet));
        assertFalse(screen.findViewById(R.id.sign_up).isEnabled());
        assertFalse(screen.findViewById(R.id.login).isEnabled());
    }

    private void startLoginFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Home must hand off to LoginActivity. The login is built from that same intent so any
        // extras reach it.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        screen = login.get();
    }

    /** Home's settings button, then the profile row of the settings list. */
    private void openProfileFromHome() {
        // Setting the flag lets Home be entered as after a login instead of redirecting to
        // LoginActivity. Afterwards screen is SettingsActivity, where the profile pane opens.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setPrefLoginScreen(true);
        screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(R.id.activity_home_settings_button);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        click(R.id.settings_profile_pane);
    }

    /** Welcome page, then sign up or log in, then email on the social page. */
    private void openEmailPage(int welcomeButton) {
        click(welcomeButton);
        click(R.id.email_login);
    }

    private void logInThroughPages(String password) {
        startLoginFromHome();
        openEmailPage(R.id.login);
        type(R.id.email, EMAIL);
        type(R.id.password, password);
        click(R.id.sign_in);
    }

    /**
     * signUp also logs the new user in, so the logout returns every test to a logged-out start.
     * The "provider" value marks an email/password account.
     */
    private static void seedUser() throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(EMAIL);
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.put("name", "Ann");
        user.put("provider", "password");
        user.signUp();
        ParseUser.logOut();
    }

    private void click(int id) {
        // Idling before the click lets pending page changes show the target view. The assertion
        // fails when no listener takes the click, and idling after runs what the click posted.
        idle();
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String text(int id) {
        View view = screen.findViewById(id);
        // Returns null while the view does not exist yet, so waitUntil can poll before the page
        // appears instead of throwing.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String dialogMessage() {
        // Null when no dialog has been shown. Otherwise the text of the standard message view of
        // the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Parse answers on its own threads and hands results to the main looper. */
    private static void waitUntil(BooleanSupplier condition) {
        // Deadline of 10 s, polled every 20 ms. Each round idles the main looper so posted Parse
        // callbacks run, and the "timed out" assertion fails once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Rethrown unchecked so waitUntil and its callers need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
    }
}
