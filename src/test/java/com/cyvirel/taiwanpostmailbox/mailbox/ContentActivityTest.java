/*
 * Exercises ContentActivity, the details screen for one record of any item type. The screen is
 * reached from Home through MainListActivity's map marker and list row, or opened directly by
 * openRecord. openRecord stores one CSV row in ItemSorter and passes the type, list position and
 * record index as extras. The tests check the text shown with its distance line, the pictures, the
 * map buttons, the embedded map, speech, sharing and each way the screen closes. setUp resets the
 * static state of ItemSorter, Formats and TtsSpeaker, goes offline and gives a Taipei GPS fix.
 * Every activity started through start is tracked so that tearDown can take them down in reverse
 * order.
 */
package com.cyvirel.taiwanpostmailbox.mailbox;

import static com.cyvirel.taiwanpostmailbox.TestHost.giveLocation;
import static com.cyvirel.taiwanpostmailbox.TestHost.idle;
import static com.cyvirel.taiwanpostmailbox.TestHost.setOnline;
import static com.cyvirel.taiwanpostmailbox.TestHost.taipei;
import static com.cyvirel.taiwanpostmailbox.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.cyvirel.taiwanpostmailbox.Home;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import app.core.TtsSpeaker;
import app.utils.Formats;
import app.utils.ItemSorter;
import app.utils.ItemType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    /**
     * An ATM row of 17 comma-separated fields, with longitude 121.516900 and latitude 25.044300 as
     * the seventh and eighth.
     */
    private static final String ATM_ROW = "A100-02,局內,0100003,臺北站前郵局,02-2381-7704,"
            + "臺北市中正區館前路22號,121.516900,25.044300,Y,Y,Y,Y,Y,Y,N,2024-03-15,390";

    private Application app;
    /**
     * Controllers in the order their activities were started.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ItemSorter.clearCache();
        Formats.currentLocation = null;
        Formats.locationCount = 0;
        Formats.searchDistance = -1;
        // warningShown is a private static, reset through reflection so the not-ready toast can
        // appear again. The speech test counts that toast.
        Field warned = TtsSpeaker.class.getDeclaredField("warningShown");
        warned.setAccessible(true);
        warned.setBoolean(null, false);

        setOnline(false);
        giveLocation();
    }

    @After
    public void tearDown() {
        // Reversed, so the newest screen is taken down before the screens below it.
        Collections.reverse(controllers);
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        controllers.clear();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static GoogleMap mapOf(Activity activity, int fragmentId) {
        // A one-element array lets the lambda hand the map out. idle runs the posted callback, and
        // the result is null if none was delivered.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(fragmentId))
                .getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static Intent clickAndGetStarted(Activity activity, int viewId) {
        // Starts queued earlier are cleared, so the intent returned comes from this click alone.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(viewId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the details of the one record given, as the list would with the extras given. */
    private ContentActivity openRecord(ItemType type, String row, int listPos) {
        ArrayList<ArrayList<String>> records = new ArrayList<>();
        // A limit of -1 keeps trailing empty fields, so "a,," splits into three fields, not one.
        records.add(new ArrayList<>(Arrays.asList(row.split(",", -1))));
        ItemSorter.setItems(type, records);
        // validateList has to accept [0] so that i_real_jpos 0 points at the record. listPos sets
        // the number in the title: 2 gives "3.".
        assertTrue(ItemSorter.validateList(type, new ArrayList<>(List.of(0))));
        return start(ContentActivity.class, new Intent(app, ContentActivity.class)
                .putExtra("str_item_type", type).putExtra("lv_pos", listPos).putExtra("i_real_jpos", 0));
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txv_Content)).getText().toString();
    }

    @Test
    public void eachTypeOpensFromListAndMarkerWithItsFieldsDistanceButtonsAndMap() throws Exception {
        // Ten lines, the five weekdays of the first kind and then the five of the second, each
        // with the same hours.
        StringBuilder week = new StringBuilder();
        for (String kind : new String[]{" 郵務", " 儲匯"}) {
            for (String day : new String[]{"一", "二", "三", "四", "五"}) {
                week.append("週").append(day).append(kind).append(": 08:30-17:00\n");
            }
        }
        // Each case holds the type, the Home icon that opens its list, the expected latitude and
        // longitude, the title, and the text expected after the title.
        Object[][] cases = {
                {ItemType.itemMailBox, R.id.home_icon_mailbox, 25.0442, 121.5167, "1.館前路書店前\n",
                        "100-0012\n紅綠雙筒\n臺北市中正區館前路18號\n人行道旁\n09:30 14:00 17:30\n臺北站前郵局\n"},
                {ItemType.itemPost, R.id.home_icon_post, 25.0445, 121.5164, "1.臺北站前郵局臺北站前\n",
                        "郵遞區號: 100\n電腦局號: 0100003\n郵務局號: 10003\n局名: 臺北站前郵局\n電腦局名: 臺北站前\n"
                                + "郵務電話: 02-2381-7703\n儲匯電話: 02-2381-7704\n郵務傳真: 02-2381-7709\n"
                                + "臺北市中正區館前路22號\n平常日提供服務: 是\n平常日延時提供服務: 是\n"
                                + "週六提供服務: 是\n週日提供服務: 是\n" + week
                                + "週六: 09:00-12:00\n週日: 09:00-12:00\n"
                                + "\n提供郵務業務延時服務郵局 週一至週五: 17:00-21:00\n"
                                + "提供郵務及儲匯業務延時服務郵局 週一至週五: 17:00-19:00\n"
                                + "\n營業時間備註: 全年無休\n週日僅辦理郵務\n六碼郵遞區號(ZIP): 100003\n"},
                {ItemType.itemATM, R.id.home_icon_atm, 25.0443, 121.5169, "1.臺北站前郵局\n",
                        "A100-02局內\n儲匯局號: 0100003\n局名: 臺北站前郵局\n聯絡電話: 02-2381-7704\n"
                                + "郵局地址: 臺北市中正區館前路22號\nATM: Y\n具存款: Y\n具補摺: Y\n自動補摺機: Y\n"
                                + "提領200元: Y\n具視障語音: Y\n是否為局外ATM: N\n"},
                {ItemType.itemiBox, R.id.home_icon_ibox, 25.0444, 121.5173, "1.i郵箱-臺北站前站\n",
                        "i郵箱-臺北站前站臺北市中正區\n館前路22號\n相對位置: 郵局一樓大廳\n營業時間: 24小時\n"
                                + "儲格數: 96\n櫃型: 大型櫃\n付費方式: 悠遊卡/一卡通/行動支付\n"},
                {ItemType.itemAgency, R.id.home_icon_agency, 25.0441, 121.5172, "1.館前書局郵政代辦所\n",
                        "AG10002\n館前書局郵政代辦所\n營業地址: 臺北市中正區館前路30號\n聯絡電話: 02-2388-1452\n"
                                + "指定請票郵局: 臺北站前郵局\n管轄郵局: 臺北站前郵局\n郵務局號: 10003\n備註: 二樓櫃台\n\n"
                                + "縣市中文名稱: 臺北市\n\n營業項目: 郵票、信封、國內包裹\n\n平日服務時段: 09:30-20:00\n"
                                + "周六服務時段: 10:00-18:00\n周日服務時段: 休息\n"},
        };
        // The distance line is the tips string, a decimal figure, the metre unit and a blank line;
        // lookingAt requires it to come first.
        Pattern distanceLine = Pattern.compile(
                app.getString(R.string.txt_distance_tips) + " ([0-9.]+)" + app.getString(R.string.txt_unit_meter) + "\n\n");
        for (Object[] c : cases) {
            ItemType type = (ItemType) c[0];
            double lat = (Double) c[2];
            double lng = (Double) c[3];
            String title = (String) c[4];

            // Each case walks the real path from Home, so the list works on the app's own records.
            Home home = start(Home.class, null);
            Intent listIntent = clickAndGetStarted(home, (Integer) c[1]);
            MainListActivity list = start(MainListActivity.class, listIntent);

            // From the marker of the only place within the default 1 km.
            GoogleMap listMap = mapOf(list, R.id.id_map_fragment);
            // Markers appear asynchronously, so the wait allows up to 10 s.
            waitFor("markers drawn", 10, () -> !listMap.getMarkers().isEmpty());
            shadowOf(list).clearNextStartedActivities();
            // The info window is clicked again on every round until a start has been recorded.
            waitFor("details started from the marker", 10, () -> {
                listMap.clickInfoWindow(listMap.getMarkers().get(0));
                return shadowOf(list).peekNextStartedActivity() != null;
            });
            Intent fromMarker = shadowOf(list).getNextStartedActivity();

            // From the row of the list.
            list.findViewById(R.id.id_left_button).performClick();
            ListView listView = list.findViewById(R.id.id_list_view);
            // The adapter builds the view for row 0, and performItemClick passes it to the list's
            // item click listener.
            listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
            Intent fromRow = shadowOf(list).getNextStartedActivity();
            assertNotNull(type + " row opens nothing", fromRow);
            assertEquals(ContentActivity.class.getName(), fromRow.getComponent().getClassName());
            // The marker and the row have to give identical extras, so both routes open the same
            // details.
            for (String key : new String[]{"str_item_type", "lv_pos", "i_real_jpos"}) {
                assertEquals(type + " " + key, fromRow.getExtras().get(key), fromMarker.getExtras().get(key));
            }

            ContentActivity content = start(ContentActivity.class, fromRow);
            assertEquals(title, content.getSupportActionBar().getTitle().toString());
            String shown = text(content);
            Matcher m = distanceLine.matcher(shown);
            assertTrue(type + " distance line: " + shown, m.lookingAt());
            double metres = Double.parseDouble(m.group(1));
            // The record sits 300 to 500 m from the Taipei fix. The exact figure is left open.
            assertTrue(type + " distance " + metres, metres > 300 && metres < 500);
            // After the distance line comes the title, a newline, and then the case's fields
            // exactly.
            assertEquals(type + " fields", title + "\n" + c[5], shown.substring(m.end()));

            ImageView primary = content.findViewById(R.id.imv_Primary);
            // Only a mailbox record shows the primary picture. The secondary and tertiary pictures
            // stay hidden for every type here.
            if (type == ItemType.itemMailBox) {
                assertEquals(View.VISIBLE, primary.getVisibility());
                assertEquals(R.drawable.cabolo_mini, shadowOf(primary.getDrawable()).getCreatedFromResId());
            } else {
                assertEquals(View.GONE, primary.getVisibility());
            }
            assertEquals(View.GONE, content.findViewById(R.id.imv_Secondary).getVisibility());
            assertEquals(View.GONE, content.findViewById(R.id.imv_Tertiar).getVisibility());

            Intent go = clickAndGetStarted(content, R.id.btn_GotoMap);
            assertEquals(Intent.ACTION_VIEW, go.getAction());
            // Coordinates appear as Java prints a double, e.g.
            // "geo:25.0442,121.5167?q=25.0442,121.5167".
            assertEquals(Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng), go.getData());
            Intent nearby = clickAndGetStarted(content, R.id.btn_ShowViewOrPostoffice);
            assertEquals(Intent.ACTION_VIEW, nearby.getAction());
            // The nearby button searches around the same point, with the query string URL-encoded.
            assertEquals(Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode("郵局")), nearby.getData());

            // The embedded map holds one marker at the record, and the camera is centred there at
            // zoom 18.
            GoogleMap map = mapOf(content, R.id.cervw_contnentviewer_map);
            assertEquals(1, map.getMarkers().size());
            assertEquals(new LatLng(lat, lng), map.getMarkers().get(0).getPosition());
            assertEquals(new LatLng(lat, lng), map.getCameraPosition().target);
            assertEquals(18f, map.getCameraPosition().zoom, 0f);
            assertTrue(map.getUiSettings().isZoomControlsEnabled());
            assertFalse(map.getUiSettings().isMapToolbarEnabled());

            // Each type starts from clean statics, fresh controllers and a new fix.
            tearDown();
            setUp();
        }
    }

    @Test
    public void mailboxImageFollowsStatus() {
        // The status is the row's first field and picks the picture: 2, 3 and 5 each have their
        // own drawable, and 9 hides the view.
        int[][] cases = {{2, R.drawable.cabolo_mini}, {3, R.drawable.biker_mini}, {5, R.drawable.tracter}, {9, 0}};
        for (int[] c : cases) {
            String status = String.valueOf(c[0]);
            ContentActivity content = openRecord(ItemType.itemMailBox, status + ",100-0012,A,紅綠雙筒,臺北市,"
                    + "中正區,館前路,18號,人行道旁,館前路書店前,09:30,臺北站前郵局,121.516700,25.044200,2024-03-15,400", 0);
            ImageView primary = content.findViewById(R.id.imv_Primary);
            if (c[1] == 0) {
                assertEquals("status " + c[0], View.GONE, primary.getVisibility());
            } else {
                assertEquals("status " + c[0], View.VISIBLE, primary.getVisibility());
                assertEquals("status " + c[0], c[1], shadowOf(primary.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void speechWarnsOnceUntilEngineIsReadyThenSpeaksFullText() throws Exception {
        ContentActivity content = openRecord(ItemType.itemATM, ATM_ROW, 0);
        shadowOf(content).clickMenuItem(R.id.mnitm_speech);
        // Two clicks before the engine is ready give exactly one toast, so the warning is shown
        // only once.
        shadowOf(content).clickMenuItem(R.id.mnitm_speech);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(content.getString(R.string.tts_not_ready), ShadowToast.getTextOfLatestToast());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNull(shadowOf(tts).getLastSpokenText());
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // After Chinese is marked available, the init listener is called by hand with SUCCESS so
        // that the next click speaks.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(content).clickMenuItem(R.id.mnitm_speech);
        waitFor("speech", 10, () -> shadowOf(tts).getLastSpokenText() != null);
        // The text spoken is the shown text trimmed.
        assertEquals(text(content).trim(), shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf(tts).getLastSpokenText().contains("局名: 臺北站前郵局"));
    }

    @Test
    public void shareCarriesNumberedTitleAndText() throws Exception {
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // One activity that accepts text/plain ACTION_SEND is registered, so the share provider
        // has exactly one target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        // With a location set, a distance line comes before the title. listPos 2 gives the "3."
        // prefix.
        Formats.currentLocation = taipei();
        ContentActivity content = openRecord(ItemType.itemATM, ATM_ROW, 2);
        String title = "3.臺北站前郵局\n";
        String shown = text(content);
        assertTrue(shown, shown.contains("\n" + title + "\nA100-02局內\n"));

        // The provider's list of share targets, as the action bar shows it; a tap starts the intent.
        MenuBuilder menu = new MenuBuilder(content);
        content.onCreateOptionsMenu(menu);
        content.onPrepareOptionsMenu(menu);
        ShareActionProvider provider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menuitem_share));
        SubMenu targets = menu.addSubMenu("targets");
        // onPrepareSubMenu fills the submenu with targets. Item 0 is the registered activity, and
        // tapping it starts SEND carrying the full shown text.
        provider.onPrepareSubMenu(targets);
        shadowOf(content).clearNextStartedActivities();
        assertTrue(targets.performIdentifierAction(0, 0));
        Intent provided = shadowOf(content).getNextStartedActivity();
        assertEquals(mailApp, provided.getComponent());
        assertEquals(Intent.ACTION_SEND, provided.getAction());
        assertEquals(shown, provided.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(content).clearNextStartedActivities();
        // Tapping the share item itself starts a chooser titled "Share via". It wraps a text/plain
        // SEND with the title as subject and the shown text as body.
        shadowOf(content).clickMenuItem(R.id.menuitem_share);
        Intent chooser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blankOrUnreadableCoordinatesHideBothMapButtons() {
        Formats.currentLocation = taipei();
        // A blank latitude and one that is not a number both hide the two buttons and leave the
        // map empty. The text starts with the title even though a location is set.
        for (String latitude : new String[]{"", "北緯25度"}) {
            ContentActivity content = openRecord(ItemType.itemATM, ATM_ROW.replace("25.044300", latitude), 0);
            assertEquals(View.GONE, content.findViewById(R.id.btn_GotoMap).getVisibility());
            assertEquals(View.GONE, content.findViewById(R.id.btn_ShowViewOrPostoffice).getVisibility());
            assertTrue(text(content).startsWith("1.臺北站前郵局\n"));
            assertTrue(mapOf(content, R.id.cervw_contnentviewer_map).getMarkers().isEmpty());
        }
    }

    @Test
    public void missingExtrasOrPositionPastRecordsCloseTheScreen() {
        // One ATM record is stored, so only the extras decide what opens.
        openRecord(ItemType.itemATM, ATM_ROW, 0);
        Intent bare = new Intent(app, ContentActivity.class);
        // No extras, a type alone, an index past the single record, and index 0 after clearCache
        // all make the screen finish.
        assertTrue(start(ContentActivity.class, bare).isFinishing());
        assertTrue(start(ContentActivity.class, new Intent(bare).putExtra("str_item_type", ItemType.itemATM))
                .isFinishing());
        Intent past = new Intent(bare).putExtra("str_item_type", ItemType.itemATM).putExtra("lv_pos", 0)
                .putExtra("i_real_jpos", 1);
        assertTrue(start(ContentActivity.class, past).isFinishing());
        ItemSorter.clearCache();
        assertTrue(start(ContentActivity.class, new Intent(past).putExtra("i_real_jpos", 0)).isFinishing());
    }

    @Test
    public void backMenuUpAndBackKeyCloseWithOkAndReleaseSpeaker() {
        // Way 0 uses the back menu item, way 1 the action bar's home, and way 2 a back key press
        // and release.
        for (int way = 0; way < 3; way++) {
            ContentActivity content = openRecord(ItemType.itemATM, ATM_ROW, 0);
            // The engine made for this screen, checked for shutdown once it closes.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            assertFalse(content.isFinishing());
            if (way == 0) {
                shadowOf(content).clickMenuItem(R.id.mnitm_back);
            } else if (way == 1) {
                shadowOf(content).clickMenuItem(android.R.id.home);
            } else {
                content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            assertTrue("way " + way, content.isFinishing());
            // All three ways set RESULT_OK and shut the speech engine down.
            assertEquals("way " + way, Activity.RESULT_OK, shadowOf(content).getResultCode());
            assertTrue("way " + way, shadowOf(tts).isShutdown());
        }
    }
}
