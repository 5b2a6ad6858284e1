/*
 * Runs the loading tasks for mailboxes, post offices, ATMs, i-boxes and agencies, either against a
 * local HTTP server or offline, and checks what ends up in ItemSorter's shared record cache. Each
 * task reports to a main-looper Handler whose message codes are collected in reports; run() starts
 * a task and drives the main looper until one of the two ending codes arrives. The mailbox test
 * walks the task's fallback order: the server once per date, then the copy saved in preferences,
 * then the bundled asset. The cache is cleared before every run, so records left by one run can
 * never pass the checks of the next.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.utils.AppUtils;
import app.utils.Formats;
import app.utils.ItemSorter;

import com.cyvirel.taiwanpostmailbox.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTaskTest {

    /**
     * Preference key for the date of the last good download; a stored date equal to today's makes
     * the task skip the server, while any other date makes it ask again.
     */
    private static final String DATE_KEY = "TW_MailBoxstr_json_perference_date_mailbox";

    private Activity activity;
    private final List<Integer> reports = new ArrayList<>();
    /**
     * Bound to the main looper, so reports arrive only when run() idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            reports.add(msg.what);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() {
        // ItemSorter's cache is static; without clearing it, a run would pass on records left by
        // an earlier test.
        ItemSorter.clearCache();
        Formats.currentLocation = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        ItemSorter.clearCache();
    }

    /** Runs the task and waits for its read-finished (7340544) or error (7340545) report. */
    private void run(AsyncTask<Void, Void, Boolean> task) throws InterruptedException {
        // Cleared so that a code left by an earlier run cannot end this one's wait.
        reports.clear();
        task.execute();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds, idling the main looper each time so the task's completion
        // and its handler messages get delivered.
        while (!reports.contains(7340544) && !reports.contains(7340545) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails both on a timeout and on the error code, since either way the read-finished code
        // is missing.
        assertTrue("task finished with records", reports.contains(7340544));
    }

    private static Set<String> column(int index) {
        // A set, so the checks ignore record order and count each key once.
        Set<String> values = new HashSet<>();
        for (Object record : ItemSorter.getRecords()) {
            values.add((String) ((List<?>) record).get(index));
        }
        return values;
    }

    private static String mailboxRow(String id, String lng, String lat) {
        // Fifteen comma-separated fields: the id is the second and the longitude and latitude are
        // the thirteenth and fourteenth, so a row built with both coordinates passes the task's
        // GPS filter.
        return "1," + id + ",A,紅綠雙筒,臺北市,中正區,館前路,18號,旁,前,09:30,臺北站前郵局," + lng + "," + lat + ",2024-03-15\n";
    }

    @Test
    public void loadsFromNetworkOncePerDateThenSavedCopyThenAsset() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Held in an array so the handler lambda reads the status the test sets later on.
        int[] status = {200};
        byte[] body = ("header\n" + mailboxRow("S-1", "121.5167", "25.0442")
                + mailboxRow("S-2", "121.5432", "25.0331") + mailboxRow("S-3", "121.4604", "25.0106"))
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A length of -1 sends no body, so a non-200 answer arrives empty.
            exchange.sendResponseHeaders(status[0], status[0] == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status[0] == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
        // The first run relies on the network reading as connected here.
        assertTrue(AppUtils.isNetworkConnected(activity));

        run(new MailBoxTask(activity, handler, url));
        assertEquals(1, hits.get());
        assertEquals(Set.of("S-1", "S-2", "S-3"), column(1));
        // A good download stores today's date under the key.
        assertEquals(AppUtils.getCurrentDate(), AppUtils.getPrefString(activity, DATE_KEY, ""));

        // Same date: the saved copy, without asking the server again.
        ItemSorter.clearCache();
        // Same date: the records are rebuilt from the saved copy without another request.
        run(new MailBoxTask(activity, handler, url));
        assertEquals(1, hits.get());
        assertEquals(Set.of("S-1", "S-2", "S-3"), column(1));

        // A new date asks again; a failed answer keeps the saved copy.
        AppUtils.setPrefString(activity, DATE_KEY, "2019-12-20");
        status[0] = 500;
        ItemSorter.clearCache();
        run(new MailBoxTask(activity, handler, url));
        assertEquals(2, hits.get());
        assertEquals(Set.of("S-1", "S-2", "S-3"), column(1));
        assertEquals("2019-12-20", AppUtils.getPrefString(activity, DATE_KEY, ""));

        // With no saved copy either, the bundled asset.
        AppUtils.setPrefString(activity, "TW_MailBoxstr_json_save_mailbox", "");
        ItemSorter.clearCache();
        run(new MailBoxTask(activity, handler, url));
        assertEquals(3, hits.get());
        // The asset gives six records, and its ids take a different form from the served ones.
        assertEquals(6, ItemSorter.getRecords().size());
        assertTrue(column(1).contains("100-0012"));
    }

    @Test
    public void eachTaskSkipsShortRowsAndRowsWithoutGps() throws Exception {
        // Offline, so every task reads its bundled asset; port 9 in the URL is never contacted.
        TestHost.setOnline(false);
        String url = "http://127.0.0.1:9/unused";
        // task, key column, the asset's short row and its row without latitude
        Object[][] cases = {
                {new MailBoxTask(activity, handler, url), 1, "100-0099", "106-0988"},
                {new PostTask(activity, handler, url), 3, "中山民生郵局", "大同延平郵局"},
                {new AtmTask(activity, handler, url), 0, "A103-01", "A104-01"},
                {new IBoxLoadTask(activity, handler, url), 0, "i郵箱-中山民生站", "i郵箱-大同延平站"},
                {new AgencyTask(activity, handler, url), 0, "AG10405", "AG10306"},
        };
        for (Object[] c : cases) {
            ItemSorter.clearCache();
            // Each case pairs a task with the column that holds its key and the keys of two asset
            // rows that must be dropped.
            run((AsyncTask<Void, Void, Boolean>) c[0]);
            String name = c[0].getClass().getSimpleName();
            // Six records with six distinct keys, and neither dropped row's key appears among
            // them.
            assertEquals(name, 6, ItemSorter.getRecords().size());
            Set<String> keys = column((Integer) c[1]);
            assertEquals(name, 6, keys.size());
            assertFalse(name, keys.contains((String) c[2]));
            assertFalse(name, keys.contains((String) c[3]));
        }
    }
}
