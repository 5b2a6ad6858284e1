/*
 * Checks MailSearch's static lookups against small record tables built in memory. Each test
 * installs rows through MailSearch.setRecords and then queries by zip number, by street text, or
 * by county, town, street and range. It compares the formatted text, or null, with what the rules
 * require. setUp clears the shared static records and archiveTask before every test, so no test
 * sees another's rows. Robolectric supplies the Activity that the formatting calls take.
 */
package app.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MailSearch's rules on records built here, laid out as the bundled 3+3 table's rows. */
@RunWith(RobolectricTestRunner.class)
public class MailSearchTest {

    /**
     * A fresh Activity for each test, passed to buildDetailsByNumber and searchDetails.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The records and archiveTask are static, so they are reset here or rows from an earlier
        // test would still be matched.
        MailSearch.setRecords(null);
        MailSearch.archiveTask = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A row of 32 fields: stored is the zip code plus 100, as the table keeps it. */
    private static ArrayList<String> row(String county, String town, String street, String range,
                                         String stored, String englishStreet) {
        ArrayList<String> fields = new ArrayList<>();
        // Every field starts as "-", so the columns a test doesn't set still exist and are
        // non-empty, and indices 0 to 31 are all valid.
        for (int i = 0; i < 32; i++) {
            fields.add("-");
        }
        // Field 0 joins the four parts with no separator, e.g. "臺北市中正區重慶南路一段單 1號至 99號".
        fields.set(0, county + town + street + range);
        // The tests pass zip plus 100 here: "100141" is found as 100041.
        fields.set(2, stored);
        fields.set(3, county);
        fields.set(4, town);
        fields.set(6, street);
        fields.set(7, range);
        fields.set(26, englishStreet);
        // Every row gets the same English city and district.
        fields.set(30, "Taipei City");
        fields.set(31, "Zhongzheng Dist.");
        return fields;
    }

    @SafeVarargs
    private static void setRecords(ArrayList<String>... rows) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before MailSearch
        // receives it.
        MailSearch.setRecords(new ArrayList<>(Arrays.asList(rows)));
    }

    /** One record of one street and two records of another that share a zip code. */
    private static void setStreetRecords() {
        // The two Zhongxiao rows share "100147", so a lookup of 100047 returns both of them.
        setRecords(
                row("臺北市", "中正區", "重慶南路一段", "單 1號至 99號", "100141", "Chongqing S. Rd. Sec. 1"),
                row("臺北市", "中正區", "忠孝西路一段", "單 1號至 49號", "100147", "Zhongxiao W. Rd. Sec. 1"),
                row("臺北市", "中正區", "忠孝西路一段", "雙 2號至 50號", "100147", "Zhongxiao W. Rd. Sec. 1"));
    }

    @Test
    public void zipCodeIsTheStoredNumberLess100AndSeveralMatchesGetATotal() {
        setStreetRecords();

        // 100141 - 100 = 100041. A single match starts directly with "(1)\n" and has no Total
        // header.
        String one = MailSearch.buildDetailsByNumber(activity, 100041);
        assertTrue(one, one.startsWith("(1)\n") && one.contains(":100041\n"));
        assertTrue(one, one.contains("重慶南路一段(Chongqing S. Rd. Sec. 1)"));
        // The stored number itself matches nothing, so the lookup compares against the stored
        // value less 100.
        assertNull(MailSearch.buildDetailsByNumber(activity, 100141));

        // Two matches get a "Total 2 item:" header and then numbered entries (1) and (2), each
        // with its own range.
        String two = MailSearch.buildDetailsByNumber(activity, 100047);
        assertTrue(two, two.startsWith("Total 2 item:\n(1)\n"));
        assertTrue(two, two.contains("(2)\n") && two.contains("單 1號至 49號") && two.contains("雙 2號至 50號"));

        // A number that no row's stored value minus 100 equals gives null.
        assertNull(MailSearch.buildDetailsByNumber(activity, 99999));
    }

    @Test
    public void streetMatchesChineseOrEnglishInAnyCase() {
        setStreetRecords();

        // A Chinese fragment of the street finds the single Chongqing row, so there is no Total
        // header.
        String chinese = MailSearch.searchDetails(activity, "重慶南路");
        assertFalse(chinese, chinese.startsWith("Total"));
        assertTrue(chinese, chinese.contains(":100041\n"));

        // The English query's case differs from field 26, and it still matches both Zhongxiao
        // rows.
        String english = MailSearch.searchDetails(activity, "zhongXIAO w. RD.");
        assertTrue(english, english.startsWith("Total 2 item:\n"));
        assertTrue(english, english.contains(":100047\n"));

        // A street that no row has gives null, and a query of only spaces also gives null instead
        // of matching every row.
        assertNull(MailSearch.searchDetails(activity, "Heping"));
        assertNull(MailSearch.searchDetails(activity, "  "));
    }

    @Test
    public void rangeOptionsMatchTownBeforeItsSuffixAndDashMeansAnyRange() {
        // The first row's town carries a bracketed suffix, and its range is a single space.
        setRecords(
                row("臺北市", "中正區(Zhongzheng)", "羅斯福路二段", " ", "100163", "Roosevelt Rd. Sec. 2"),
                row("臺北市", "中正區", "重慶南路一段", "單 1號至 99號", "100141", "Chongqing S. Rd. Sec. 1"),
                row("臺北市", "中正區", "重慶南路一段", "雙 2號至 120號", "100142", "Chongqing S. Rd. Sec. 1"));

        // Town "中正區" matches the row stored as "中正區(Zhongzheng)", so the town is compared before
        // its suffix. The blank range turns into the one option "-".
        assertTrue(MailSearch.loadRangeOptions("臺北市", "中正區", "羅斯福路二段"));
        assertEquals(Arrays.asList("-"), MailSearch.rangeOptions);

        // "-" takes every range of the street and joins the zips with no separator: 100141-100 and
        // 100142-100 give "100041" then "100042".
        assertEquals("100041100042", MailSearch.findMatchingNumbers("臺北市", "中正區", "重慶南路一段", "-"));
        assertEquals("100042", MailSearch.findMatchingNumbers("臺北市", "中正區", "重慶南路一段", "雙 2號至 120號"));
        // A range that no row has gives "Unknown.", while a town of "-" gives null.
        assertEquals("Unknown.", MailSearch.findMatchingNumbers("臺北市", "中正區", "重慶南路一段", "單 101號以上"));
        assertNull(MailSearch.findMatchingNumbers("臺北市", "-", "重慶南路一段", "-"));
    }
}
