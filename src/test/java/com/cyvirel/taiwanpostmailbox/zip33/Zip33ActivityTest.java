/*
 * Drives the 3+3 postal-code screen under Robolectric the way a user reaches it: Home's icon is
 * clicked, the started intent is captured, and that intent then opens Zip33Activity. Each test
 * either waits for MailSearch's table to load or holds the load on a captured executor, and only
 * then uses the three tabs: the county, town, road and range cascade, the six-digit code search
 * and the address search. MailSearch's static records, its load task and the online flag are reset
 * before every test, so a table or task left by one test cannot reach the next.
 */
package com.cyvirel.taiwanpostmailbox.zip33;

import static com.cyvirel.taiwanpostmailbox.TestHost.idle;
import static com.cyvirel.taiwanpostmailbox.TestHost.setOnline;
import static com.cyvirel.taiwanpostmailbox.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvirel.taiwanpostmailbox.Home;
import com.cyvirel.taiwanpostmailbox.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.mailbox.MailSearch;
import app.zip.AddressZipFragment;
import app.zip.CascadeZipFragment;
import app.zip.ZipCodeFragment;

/** The 3+3 zip look-up as a user reaches it from Home's 3+3 icon, with the bundled table. */
@RunWith(RobolectricTestRunner.class)
public class Zip33ActivityTest {

    /**
     * Application context, used for resource strings, arrays and system services such as the
     * clipboard and input method manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // MailSearch keeps its table and its running load in statics that outlive an activity, so
        // both are cleared; otherwise a later test would find the table already loaded and never
        // go through the load.
        MailSearch.setRecords(null);
        MailSearch.archiveTask = null;
        // Tests start offline, so the banner stays hidden unless a test turns the network on, as
        // the banner test does.
        setOnline(false);
    }

    @After
    public void tearDown() {
        // Undoes the executor swap made by the held-load test; left in place, every later
        // AsyncTask would be added to that test's list and never run.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** The intent Home starts when its 3+3 icon is tapped. */
    private static Intent intentFromHome() {
        // A fully set-up Home is clicked rather than building the intent by hand, so the tests
        // also fail if the icon stops starting Zip33Activity.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.home_icon_zip33).performClick();
        // The shadow records the started intent instead of launching it, so the test launches it
        // itself.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Zip33Activity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Zip33Activity openAndLoad(Intent intent) {
        // setup() runs create, start and resume, which starts the table load.
        Zip33Activity activity = Robolectric.buildActivity(Zip33Activity.class, intent).setup().get();
        // Passes only when the load task has been cleared and noData is false, that is, when the
        // load has finished with data.
        waitFor("3+3 table loaded", 5, () -> MailSearch.archiveTask == null && !MailSearch.noData);
        return activity;
    }

    private static void selectTab(Zip33Activity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.zip33_tabs);
        // Clicks the tab's view rather than selecting the tab in code, so the same listener path
        // as a user's tap runs; idle() then drains the main looper so the page change settles.
        tabs.getTabAt(position).view.performClick();
        idle();
    }

    private static View page(Zip33Activity activity, Class<? extends Fragment> type) {
        // Matches the page by fragment type rather than tab position, and the first attached
        // fragment of that type wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // requireView throws if the fragment has not yet made its view.
                return f.requireView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks the spinner entry that starts with the given text, as a user taps it. */
    private static void choose(View page, int spinnerId, String text) {
        Spinner spinner = page.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Prefix match lets a test name only the leading characters of a longer entry, as with
            // "重慶南路一段"; the first entry that matches is chosen.
            if (spinner.getItemAtPosition(i).toString().startsWith(text)) {
                spinner.setSelection(i);
                // The selection listener fills the next spinner and the result through the main
                // looper, so the looper is drained before the caller reads them.
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    private static String result(View page) {
        return ((TextView) page.findViewById(R.id.result_text_view)).getText().toString();
    }

    private static void search(View page, int editId, String text) {
        ((EditText) page.findViewById(editId)).setText(text);
        // All three pages share the zip_button id for their search button; only the edit field's
        // id differs.
        page.findViewById(R.id.zip_button).performClick();
        idle();
    }

    @Test
    public void tabsIgnoreTapsWhileTheTableLoadsThenTheCascadeFills() {
        Intent intent = intentFromHome();
        // Collects the runnables handed to AsyncTask instead of running them, so the table load
        // can be held and released at a chosen moment.
        List<Runnable> heldLoad = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(heldLoad::add);
        Zip33Activity activity = Robolectric.buildActivity(Zip33Activity.class, intent).setup().get();

        TabLayout tabs = activity.findViewById(R.id.zip33_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.tab_main_tab_first), tabs.getTabAt(0).getText());
        assertEquals(app.getString(R.string.tab_main_tab_second), tabs.getTabAt(1).getText());
        assertEquals(app.getString(R.string.tab_main_tab_third), tabs.getTabAt(2).getText());

        // Exactly one task was queued, the table load started by setup(); while it is held, the
        // county spinner has no entries.
        assertEquals(1, heldLoad.size());
        assertEquals(0, ((Spinner) page(activity, CascadeZipFragment.class).findViewById(R.id.spinnerCounty)).getCount());
        selectTab(activity, 1);
        View zipPage = page(activity, ZipCodeFragment.class);
        // A search made while the table is loading leaves the result blank: no code and no
        // "Unknown.".
        search(zipPage, R.id.edittext_zip, "100041");
        assertEquals("", result(zipPage));
        // Back on the cascade tab before the load is released, so its spinners are filled while
        // that page is showing.
        selectTab(activity, 0);

        // Runs the held load on the test thread; the wait that follows lets its result come back
        // to the activity.
        heldLoad.get(0).run();
        waitFor("3+3 table loaded", 5, () -> MailSearch.archiveTask == null);
        View cascade = page(activity, CascadeZipFragment.class);
        assertEquals("臺北市", ((Spinner) cascade.findViewById(R.id.spinnerCounty)).getSelectedItem());
        // Checked by pattern rather than a fixed value: any six-digit code starting with 1 passes
        // for the default Taipei choices.
        assertTrue(result(cascade), result(cascade).matches("1\\d{5}"));
        // The same search that was ignored during the load now finds the code.
        search(zipPage, R.id.edittext_zip, "100041");
        assertTrue(result(zipPage), result(zipPage).contains("100041"));
    }

    @Test
    public void cascadeTabShowsTheCodeOfEachChoiceAndCopiesIt() {
        Zip33Activity activity = openAndLoad(intentFromHome());
        View page = page(activity, CascadeZipFragment.class);
        Spinner county = page.findViewById(R.id.spinnerCounty);
        // The county spinner offers exactly the entries of the cities string array, one for one.
        assertEquals(app.getResources().getStringArray(R.array.cities).length, county.getCount());
        assertEquals("臺北市", county.getSelectedItem());

        choose(page, R.id.spinnerTown, "中正區(Zhongzheng Dist.)");
        choose(page, R.id.spinnerRoad, "羅斯福路二段(Roosevelt Rd. Sec. 2)");
        // For this road the range spinner's selection is "-", and a code shows without any range
        // being chosen.
        assertEquals("-", ((Spinner) page.findViewById(R.id.spinnerRange)).getSelectedItem());
        assertEquals("100063", result(page));
        choose(page, R.id.spinnerRoad, "重慶南路一段");
        // On this road the code depends on the house-number range, and this range gives 100042.
        choose(page, R.id.spinnerRange, "雙 2號至 120號");
        assertEquals("100042", result(page));

        // The copy puts only the bare code on the clipboard, and the toast names the same code.
        page.findViewById(R.id.copyResultButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100042", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Saved to clip board: 100042", ShadowToast.getTextOfLatestToast());

        choose(page, R.id.spinnerCounty, "新北市");
        choose(page, R.id.spinnerTown, "新莊區(Xinzhuang Dist.)");
        choose(page, R.id.spinnerRoad, "新泰路");
        // 242035 is the value the next visit must show again.
        assertEquals("242035", result(page));

        // The next visit shows the same choices and code.
        page = page(openAndLoad(intentFromHome()), CascadeZipFragment.class);
        // The second activity is opened from a fresh intent from Home, so the earlier choices must
        // come from state that outlives the first activity; idle() lets the restored selections
        // fill the spinners below them before they are read.
        idle();
        assertEquals("新北市", ((Spinner) page.findViewById(R.id.spinnerCounty)).getSelectedItem());
        assertEquals("242035", result(page));
    }

    @Test
    public void cascadeShowsUnknownWithoutCopyWhenNothingMatches() {
        // The cascade offers counties by their first three characters; the code look-up takes the
        // whole county name, so this record's town, road and range match no code.
        ArrayList<String> record = new ArrayList<>(Collections.nCopies(32, "-"));
        // A 32-column row of "-" with only columns 2, 3, 4, 6 and 7 set: the code, a
        // county-and-town string, the town, the road and the range.
        record.set(2, "100141");
        record.set(3, "臺北市中正");
        record.set(4, "中正區");
        record.set(6, "重慶南路一段");
        record.set(7, "單 1號至 99號");
        ArrayList<ArrayList<String>> records = new ArrayList<>();
        records.add(record);
        // The table is put in place directly and no load task is started, so the cascade is built
        // from this one row; openAndLoad is not used because its wait also needs noData to be
        // false.
        MailSearch.setRecords(records);

        Zip33Activity activity = Robolectric.buildActivity(Zip33Activity.class, intentFromHome()).setup().get();
        idle();
        View page = page(activity, CascadeZipFragment.class);
        // No code matches, so the result reads "Unknown." and the copy button is GONE, taking no
        // space, rather than just disabled.
        assertEquals("Unknown.", result(page));
        assertEquals(View.GONE, page.findViewById(R.id.copyResultButton).getVisibility());
    }

    @Test
    public void zipTabShowsTheRecordsOfASixDigitCode() {
        Zip33Activity activity = openAndLoad(intentFromHome());
        selectTab(activity, 1);
        View page = page(activity, ZipCodeFragment.class);
        EditText edit = page.findViewById(R.id.edittext_zip);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is focused and the soft keyboard opened first, so the last check below shows
        // that a search closes the keyboard.
        assertTrue(edit.requestFocus());
        shadowOf(activity).setCurrentFocus(edit);
        imm.showSoftInput(edit, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        search(page, R.id.edittext_zip, "100041");
        // One match gives no "Total" header; the code follows a colon and ends its line.
        assertFalse(result(page).startsWith("Total"));
        assertTrue(result(page), result(page).contains(":100041\n"));
        assertTrue(result(page), result(page).contains("臺北市(Taipei City)"));
        assertTrue(result(page), result(page).contains("重慶南路一段(Chongqing S. Rd. Sec. 1)"));
        assertTrue(result(page), result(page).contains("單 1號至 99號"));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        search(page, R.id.edittext_zip, "100047");
        // Two matches get a "Total 2 item:" header and numbered entries starting at (1).
        assertTrue(result(page), result(page).startsWith("Total 2 item:\n(1)\n"));
        assertTrue(result(page), result(page).contains("單 1號至 49號") && result(page).contains("雙 2號至 50號"));

        search(page, R.id.edittext_zip, "999999");
        // A well-formed code with no records answers "Unknown." in the result, with no dialog.
        assertEquals("Unknown.", result(page));

        // Letters in place of digits make the input fail to parse, and the dialog quotes the
        // input.
        search(page, R.id.edittext_zip, "1OO041");
        AlertDialog parseError = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(parseError.isShowing());
        assertTrue(shadowOf(parseError).getMessage().toString().contains("1OO041"));

        // Four digits parse but are the wrong length, which opens a second, different dialog
        // instead of reusing the parse-error one.
        search(page, R.id.edittext_zip, "1234");
        AlertDialog wrongZip = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(parseError, wrongZip);
        assertTrue(shadowOf(wrongZip).getMessage().toString().contains("wrong zip code: 1234"));
    }

    @Test
    public void addressTabFindsAStreetInChineseOrEnglish() {
        Zip33Activity activity = openAndLoad(intentFromHome());
        selectTab(activity, 2);
        View page = page(activity, AddressZipFragment.class);

        // Blank input searches nothing: the result stays empty and no dialog appears.
        search(page, R.id.edittext, "   ");
        assertEquals("", result(page));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        search(page, R.id.edittext, "羅斯福路二段");
        // A single matching street gives no "Total" header.
        assertFalse(result(page).startsWith("Total"));
        assertTrue(result(page), result(page).contains(":100063\n"));

        // Mixed-case English input still matches, here two records for the same road.
        search(page, R.id.edittext, "HEPING e. RD.");
        assertTrue(result(page), result(page).startsWith("Total 2 item:"));
        assertTrue(result(page), result(page).contains(":106012\n") && result(page).contains(":106013\n"));
    }

    @Test
    public void bannerHoldsAnAdRequestOnlineAndIsHiddenOffline() {
        Intent intent = intentFromHome();
        Zip33Activity offline = openAndLoad(intent);
        // Offline the banner container is hidden entirely.
        assertEquals(View.GONE, offline.findViewById(R.id.zip33_banner).getVisibility());

        // The same intent is reused; only the online flag differs from the offline activity above.
        setOnline(true);
        Zip33Activity online = Robolectric.buildActivity(Zip33Activity.class, intent).setup().get();
        idle();
        FrameLayout banner = online.findViewById(R.id.zip33_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Online the container holds exactly one AdView, and isLoading shows that loadAd was
        // called on it.
        assertEquals(1, banner.getChildCount());
        assertTrue(((AdView) banner.getChildAt(0)).isLoading());
    }
}
