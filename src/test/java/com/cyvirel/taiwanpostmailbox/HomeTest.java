package com.cyvirel.taiwanpostmailbox;

import static com.cyvirel.taiwanpostmailbox.TestHost.idle;
import static com.cyvirel.taiwanpostmailbox.TestHost.setOnline;
import static com.cyvirel.taiwanpostmailbox.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.cyvirel.taiwanpostmailbox.func.viewer.ImageViewActivity;
import com.cyvirel.taiwanpostmailbox.mailbox.MainListActivity;
import com.cyvirel.taiwanpostmailbox.zip33.Zip33Activity;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.utils.AppUtils;
import app.utils.ItemType;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private HttpServer server;

    @After
    public void stopServer() {
        // The field stays null when a test starts no server. stop(0) stops at once, without
        // waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Starts Home as the launcher does. */
    private static Home launch() {
        // setup carries Home through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(Home.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Waits for an android.app.AlertDialog shown after {@code previous}. */
    private static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        // Passing the dialog already handled makes a second click wait for a new dialog. The
        // latest-dialog record keeps the old one even after it is dismissed.
        waitFor("dialog shown", 5, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Rows follow the order of the expected table in the tapping test. The eighth pair, the zip
     * site, has no row there.
     */
    private static final int[][] PAIRS = {
            {R.id.home_icon_mailbox, R.id.home_text_mailbox},
            {R.id.home_icon_post, R.id.home_text_post},
            {R.id.home_icon_atm, R.id.home_text_atm},
            {R.id.home_icon_ibox, R.id.home_text_ibox},
            {R.id.home_icon_agency, R.id.home_text_agency},
            {R.id.home_icon_zip33, R.id.home_text_zip33},
            {R.id.home_icon_zip3, R.id.home_text_zip3},
            {R.id.home_icon_zip_site, R.id.home_text_zip_site},
    };

    @Test
    public void layoutHoldsSixteenClickableViewsAndTheBanner() {
        Home home = launch();
        for (int[] pair : PAIRS) {
            for (int id : pair) {
                View v = home.findViewById(id);
                // The resource entry name is the assertion message, so a failure names the view.
                assertNotNull(home.getResources().getResourceEntryName(id), v);
                assertTrue(home.getResources().getResourceEntryName(id), v.hasOnClickListeners());
            }
        }
        assertTrue(home.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void tappingEitherViewOfAPairStartsItsScreen() {
        Home home = launch();
        Object[][] expected = {
                {MainListActivity.class, ItemType.itemMailBox},
                {MainListActivity.class, ItemType.itemPost},
                {MainListActivity.class, ItemType.itemATM},
                {MainListActivity.class, ItemType.itemiBox},
                {MainListActivity.class, ItemType.itemAgency},
                {Zip33Activity.class, ItemType.itemZip33},
                {ImageViewActivity.class, ItemType.itemZip3},
        };
        // The table holds seven rows, so the zip-site pair is left out here. Its click goes
        // through the network check tested below.
        for (int i = 0; i < expected.length; i++) {
            for (int id : PAIRS[i]) {
                String name = home.getResources().getResourceEntryName(id);
                home.findViewById(id).performClick();
                // getNextStartedActivity takes the intent off the queue, so each click is checked
                // on its own. The final null shows that no extra starts were queued.
                Intent started = shadowOf(home).getNextStartedActivity();
                assertNotNull(name, started);
                assertEquals(name, ((Class<?>) expected[i][0]).getName(),
                        started.getComponent().getClassName());
                assertEquals(name, expected[i][1], started.getSerializableExtra("str_item_type"));
                assertTrue(name, (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            }
        }
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void zipSiteClickOfflineShowsNoNetworkAndStartsNothing() throws Exception {
        Home home = launch();
        // Mobile and Wi-Fi both go down before either view is clicked.
        setOnline(false);
        AlertDialog previous = null;
        for (int id : new int[]{R.id.home_icon_zip_site, R.id.home_text_zip_site}) {
            home.findViewById(id).performClick();
            // Each of the two views has to produce its own new dialog carrying the no_network
            // message.
            AlertDialog dialog = awaitDialog(previous);
            assertEquals(home.getString(R.string.no_network), message(dialog));
            dialog.dismiss();
            previous = dialog;
        }
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Serves every request with the status in {@code status}; returns the server's URL. */
    private String serve(AtomicInteger status) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The status is read on each request, so a test can change it between calls. A length
            // of -1 sends no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        // The "/" context answers any path, so the path here only has to be present in the URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/SearchZone";
    }

    /** Does what Home's zip-site click does, for the given URL. */
    private static void openZipSite(Home home, String url) {
        // The dialog is built only if the URL proves reachable. Otherwise runIfUrlReachable shows
        // its own fail or error dialog, as the later tests show.
        AppUtils.runIfUrlReachable(home, url, () -> {
            AppUtils.showUpdateDialog(home, url, home.getString(R.string.zip_site_message), true, false);
            return null;
        });
    }

    @Test
    public void reachableZipSiteShowsDialogWhoseOpenButtonViewsTheUrl() throws Exception {
        Home home = launch();
        AtomicInteger status = new AtomicInteger(200);
        String url = serve(status);
        AlertDialog previous = null;
        // Both 200 and 302 count as reachable.
        for (int code : new int[]{200, 302}) {
            status.set(code);
            openZipSite(home, url);
            AlertDialog dialog = awaitDialog(previous);
            assertTrue("status " + code, message(dialog).startsWith(home.getString(R.string.zip_site_message)));
            // The positive button must start ACTION_VIEW for exactly the URL the dialog was given.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
            previous = dialog;
        }
    }

    @Test
    public void okToKillDialogKeepsItsOpenButtonAndItsExitButtonFinishes() throws Exception {
        Home home = launch();
        // With a null message and the last flag true, the positive button opens the URL without
        // finishing Home, and a neutral button finishes it.
        AppUtils.showUpdateDialog(home, "https://www.post.gov.tw/post/internet/SearchZone", null, false, true);
        AlertDialog dialog = awaitDialog(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        assertFalse(home.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void unreachableZipSiteShowsFailOrErrorAndStartsNothing() throws Exception {
        Home home = launch();
        // A 500 reply produces a dialog reading exactly "fail: 500", and no dialog carrying the
        // open button.
        String url = serve(new AtomicInteger(500));
        openZipSite(home, url);
        AlertDialog fail = awaitDialog(null);
        assertEquals("fail: 500", message(fail));
        fail.dismiss();

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port nobody listens on, so the
        // connection is refused and the dialog starts with "error: ".
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        openZipSite(home, "http://127.0.0.1:" + closedPort + "/SearchZone");
        // The dismissed fail dialog is passed in, so only a newer dialog satisfies the wait.
        AlertDialog error = awaitDialog(fail);
        assertTrue(message(error), message(error).startsWith("error: "));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static Menu menuOf(Home home) {
        Menu menu = new RoboMenu(home);
        // onCreateOptionsMenu has to return true, or the menu would not be shown.
        assertTrue(home.onCreateOptionsMenu(menu));
        return menu;
    }

    @Test
    public void menuAboutShowsVersionAndNineStringsAndOkClosesIt() {
        Home home = launch();
        home.onOptionsItemSelected(menuOf(home).findItem(R.id.menu_about));
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A version line comes first, then nine strings joined by single or double newlines into
        // groups, with a blank line at the end.
        String expected = "v1.0\n"
                + home.getString(R.string.about_app_name) + ".\n"
                + home.getString(R.string.about_purpose) + "\n"
                + home.getString(R.string.about_zip) + "\n\n"
                + home.getString(R.string.about_data_source) + "\n\n"
                + home.getString(R.string.about_location) + "\n"
                + home.getString(R.string.about_distance) + "\n\n"
                + home.getString(R.string.about_feedback) + "\n"
                + home.getString(R.string.about_update) + "\n"
                + home.getString(R.string.about_thanks) + "\n\n";
        // The text sits in a TextView set as the dialog's view, not in the dialog's message.
        assertEquals(expected, ((TextView) shadowOf(dialog).getView()).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void menuExitFinishes() {
        Home home = launch();
        home.onOptionsItemSelected(menuOf(home).findItem(R.id.menu_exit));
        assertTrue(home.isFinishing());
    }

    @Test
    public void updateCheckWithoutPlayStoreFailsQuietly() throws Exception {
        // Run AsyncTasks on real background threads, but note when each ends and what it threw.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Tasks run on real pool threads instead of the paused looper. Anything a task throws is
        // caught and recorded, since it would otherwise be lost on the background thread. The
        // latch counts down when the first task ends.
        ShadowPausedAsyncTask.overrideExecutor(command -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                command.run();
            } catch (Throwable t) {
                thrown.set(t);
            } finally {
                done.countDown();
            }
        }));

        Home home = launch();
        // Waits for the task started while Home launched.
        waitFor("update check done", 5, () -> done.getCount() == 0);
        // Ten rounds of 50 ms of sleep and idle give any result posted back from that task time to
        // reach the main thread before the checks.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }

        // The task threw nothing, showed no dialog and left Home running.
        assertNull(thrown.get());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(home.isFinishing());
    }

    @Test
    public void bannerIsHiddenOfflineAndRequestedOnline() {
        // The Robolectric default network counts as online, so the banner is visible and an ad
        // load has been requested.
        AdView online = launch().findViewById(R.id.adView);
        idle();
        assertEquals(View.VISIBLE, online.getVisibility());
        assertTrue(online.isLoading());

        // The second Home, launched after going offline, hides its banner and requests nothing.
        setOnline(false);
        AdView offline = launch().findViewById(R.id.adView);
        idle();
        assertEquals(View.GONE, offline.getVisibility());
        assertFalse(offline.isLoading());
    }
}
