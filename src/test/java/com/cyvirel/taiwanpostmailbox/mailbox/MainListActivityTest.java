/*
 * Robolectric tests that drive MainListActivity through its map mode, list mode, drawer distance
 * picker, location-permission refusal, back key and options menu, and check markers, circles, list
 * rows and the intents it starts. ItemSorter and Formats hold static state that the activity reads
 * and writes, so setUp resets it before every test, and the multi-start tests reset it again
 * between starts. The helpers wait for the asynchronous marker task, fetch the map through its
 * callback, tap drawer entries, and lay out list rows so that they exist. A test must call
 * giveLocation before starting the activity when it expects markers.
 */
package com.cyvirel.taiwanpostmailbox.mailbox;

import static com.cyvirel.taiwanpostmailbox.TestHost.giveLocation;
import static com.cyvirel.taiwanpostmailbox.TestHost.idle;
import static com.cyvirel.taiwanpostmailbox.TestHost.setOnline;
import static com.cyvirel.taiwanpostmailbox.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.utils.Formats;
import app.utils.ItemSorter;
import app.utils.ItemType;

import com.cyvirel.taiwanpostmailbox.Home;
import com.cyvirel.taiwanpostmailbox.PreferencesFromXml;
import com.cyvirel.taiwanpostmailbox.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainListActivityTest {

    /**
     * Application from the Robolectric environment; it builds the start intents and reads the
     * preferences file that the activity keeps its per-type choices in.
     */
    private Application app;

    /**
     * Formats and ItemSorter fields are static and outlive a single test in the same JVM, so
     * without this reset one test's location, distance or cached records would leak into the next.
     */
    @Before
    public void setUp() {
        ItemSorter.clearCache();
        Formats.currentLocation = null;
        Formats.locationCount = 0;
        Formats.searchDistance = -1;
        Formats.zoomLevel = 16;
        app = RuntimeEnvironment.getApplication();
        setOnline(false);
    }

    /**
     * Puts the type under "str_item_type", the same key the first test sees Home use. setup() runs
     * create, start, resume and visible, so the map fragment exists on return.
     */
    private ActivityController<MainListActivity> start(ItemType type) {
        Intent intent = new Intent(app, MainListActivity.class).putExtra("str_item_type", type);
        return Robolectric.buildActivity(MainListActivity.class, intent).setup();
    }

    /**
     * getMapAsync only hands the map over through a callback, so a one-slot array carries it out
     * of the lambda. idle() runs the main looper so the callback fires; the result is null if it
     * never did.
     */
    private static GoogleMap mapOf(MainListActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.id_map_fragment))
                .getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Waits until the marker task has drawn its range circle, the last step of a map rebuild. */
    private static GoogleMap waitForMarkers(MainListActivity activity) throws InterruptedException {
        // The circle count going to 1 is the signal, so a caller reading markers right after this
        // sees the finished set, not a half-built one.
        GoogleMap map = mapOf(activity);
        waitFor("markers drawn", 5, () -> map.getCircles().size() == 1);
        return map;
    }

    private static ListView drawerOf(MainListActivity activity) {
        // The drawer fragment's root view is a ListView; its checked item is the persisted
        // distance choice.
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.fragment_drawer).getView();
    }

    private static void tapDrawer(MainListActivity activity, int position) {
        ListView drawer = drawerOf(activity);
        // performItemClick needs a row view, so the adapter builds a fresh one; the position is
        // passed as the id too. idle() then runs whatever the click posted, which may include
        // starting a marker rebuild.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    /** The list's row at position, laid out as the screen shows it. */
    private static View row(ListView list, int position) {
        // Robolectric gives a ListView no children until it is measured and laid out, so a fixed
        // 1080x1920 pass creates the rows. getChildAt counts only visible children, hence the
        // first-visible offset.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the drawer's slide finish: the slide moves on each frame the screen draws. */
    private static void settle(MainListActivity activity) {
        // Each of the three rounds advances the main looper clock by one second and draws the
        // decor view onto a 1x1 bitmap so the slide gets a frame to move on.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPlaceTypeFromHomeShowsNearestMarkerThenListRowThatOpensDetails() throws Exception {
        giveLocation();
        // Home's icon, the type, the nearest place's name and snippet, its marker hue, bitmap icon or not.
        Object[][] cases = {
                {R.id.home_icon_mailbox, ItemType.itemMailBox, "100-0012", "中正區館前路18號", null, true},
                {R.id.home_icon_post, ItemType.itemPost, "臺北站前郵局", "臺北市中正區館前路22號", 30f, false},
                {R.id.home_icon_atm, ItemType.itemATM, "臺北站前郵局", "臺北市中正區館前路22號", 180f, false},
                {R.id.home_icon_ibox, ItemType.itemiBox, "i郵箱-臺北站前站", "館前路22號", null, true},
                {R.id.home_icon_agency, ItemType.itemAgency, "館前書局郵政代辦所", "館前路30號", null, false},
        };
        // Each case gets its own Home and MainListActivity, and the activity is destroyed at the
        // end of the loop so no map or task carries into the next type.
        for (Object[] c : cases) {
            String name = (String) c[2];
            Home home = Robolectric.buildActivity(Home.class).setup().get();
            home.findViewById((Integer) c[0]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(c[1], intent.getSerializableExtra("str_item_type"));
            ActivityController<MainListActivity> controller =
                    Robolectric.buildActivity(MainListActivity.class, intent).setup();
            MainListActivity activity = controller.get();

            // Map mode, 1 km for a new user: the nearest place only.
            GoogleMap map = waitForMarkers(activity);
            assertEquals(name, 1, map.getMarkers().size());
            Marker marker = map.getMarkers().get(0);
            assertTrue(marker.getTitle(),
                    marker.getTitle().matches("1\\." + Pattern.quote(name) + "\\(~\\d+(\\.\\d+)?公尺\\)"));
            assertEquals(name, c[3], marker.getSnippet());
            // Hue and bitmap are checked separately: a null hue alone does not say whether a
            // bitmap icon is set, as the agency case shows (null hue, no bitmap).
            assertEquals(name, c[4], marker.getIcon().getHue());
            assertEquals(name, c[5], marker.getIcon().getBitmap() != null);
            assertEquals(2000, map.getCircles().get(0).getRadius(), 0.1);
            assertEquals("1(1公里)", text(activity.getWindow().getDecorView(), R.id.id_count_text));

            // List mode: the row, its distance, and a tap to the details.
            activity.findViewById(R.id.id_left_button).performClick();
            idle();
            ListView list = activity.findViewById(R.id.id_list_view);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(1, list.getAdapter().getCount());
            View row = row(list, 0);
            assertTrue(text(row, R.id.mailItemTitle), text(row, R.id.mailItemTitle).startsWith("[1]"));
            assertTrue(text(row, R.id.mailItemTitle), text(row, R.id.mailItemTitle).contains(name));
            assertTrue(text(row, R.id.mailItemPrice), text(row, R.id.mailItemPrice).matches(
                    Pattern.quote(activity.getString(R.string.str_distance)) + "\\d+公尺"));
            // Position 0 must give lv_pos 0 and, with only one place shown, record index 0 as
            // well.
            list.performItemClick(row, 0, 0);
            Intent details = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContentActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(c[1], details.getSerializableExtra("str_item_type"));
            assertEquals(0, details.getIntExtra("lv_pos", -1));
            assertEquals(0, details.getIntExtra("i_real_jpos", -1));

            controller.pause().stop().destroy();
            // Cleared so the next type starts with no location and a zero count, the same state
            // setUp gives.
            Formats.currentLocation = null;
            Formats.locationCount = 0;
        }
    }

    @Test
    public void markerTapShowsInfoWindowAndInfoWindowTapOpensThatPlace() throws Exception {
        giveLocation();
        // The position is stored per type by appending the ItemType to the key, and it is written
        // with commit so it is on disk before the activity reads it at startup.
        app.getSharedPreferences("pref_TW_MailBox", Context.MODE_PRIVATE).edit()
                .putInt("TW_MailBoxi_keyword_pos" + ItemType.itemMailBox, 5).commit();
        MainListActivity activity = start(ItemType.itemMailBox).get();
        GoogleMap map = waitForMarkers(activity);

        // No limit: all six places, nearest first, and the all-Taiwan circle.
        String[] expected = {"1.100-0012(~", "2.106-0347(~", "3.220-0731(~", "4.221-0562(~", "5.320-0155(~", "6.802-0428(~"};
        assertEquals(expected.length, map.getMarkers().size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(map.getMarkers().get(i).getTitle(), map.getMarkers().get(i).getTitle().startsWith(expected[i]));
        }
        assertEquals(250000, map.getCircles().get(0).getRadius(), 0.1);

        Marker third = map.getMarkers().get(2);
        // clickMarker returns true when the tap was handled. The camera is then centred exactly on
        // the marker, to within 1e-9 degrees, and its info window is open.
        assertTrue(map.clickMarker(third));
        assertEquals(third.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(third.getPosition().longitude, map.getCameraPosition().target.longitude, 1e-9);
        assertTrue(third.isInfoWindowShown());

        map.clickInfoWindow(third);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), details.getComponent().getClassName());
        // lv_pos is the marker's place in the sorted order (index 2). i_real_jpos is that position
        // mapped through ItemSorter.getPositions to an index into getRecords, whose element 1 is
        // the code shown in the third title, "220-0731".
        assertEquals(2, details.getIntExtra("lv_pos", -1));
        int record = details.getIntExtra("i_real_jpos", -1);
        assertEquals((int) ItemSorter.getPositions().get(2), record);
        assertEquals("220-0731", ((java.util.List<?>) ItemSorter.getRecords().get(record)).get(1));
    }

    @Test
    public void drawerDistanceRebuildsMapAndListAndIsKeptPerTypeAcrossStarts() throws Exception {
        giveLocation();
        ActivityController<MainListActivity> controller = start(ItemType.itemMailBox);
        MainListActivity activity = controller.get();
        GoogleMap map = waitForMarkers(activity);
        assertEquals(1, map.getMarkers().size());

        // Drawer position 3 is the 20 km entry. The rebuild clears and redraws the markers, so
        // waiting for the circle again is needed before counting.
        tapDrawer(activity, 3); // 20 km
        waitForMarkers(activity);
        assertEquals(4, map.getMarkers().size());
        assertEquals(21000, map.getCircles().get(0).getRadius(), 0.1);
        assertEquals("4(20公里)", text(activity.getWindow().getDecorView(), R.id.id_count_text));
        assertTrue(String.valueOf(activity.getSupportActionBar().getTitle()),
                activity.getSupportActionBar().getTitle().toString().startsWith("(20 km)4("));

        // The list shows the same four, zebra striped.
        activity.findViewById(R.id.id_left_button).performClick();
        idle();
        ListView list = activity.findViewById(R.id.id_list_view);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(text(row(list, 3), R.id.mailItemTitle).startsWith("[4]"));
        // Rows alternate: even rows are white and odd rows share one non-white colour, so rows 1
        // and 3 must match.
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        int stripe = ((ColorDrawable) row(list, 1).getBackground()).getColor();
        assertFalse(stripe == Color.WHITE);
        assertEquals(stripe, ((ColorDrawable) row(list, 3).getBackground()).getColor());

        // The right button goes back to the map.
        activity.findViewById(R.id.id_right_button).performClick();
        waitForMarkers(activity);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(4, map.getMarkers().size());

        // Restarting the same type must restore 20 km from storage, both in Formats.searchDistance
        // and as the drawer's checked row.
        controller.pause().stop().destroy();
        controller = start(ItemType.itemMailBox);
        activity = controller.get();
        map = waitForMarkers(activity);
        assertEquals(20, Formats.searchDistance);
        assertEquals(3, drawerOf(activity).getCheckedItemPosition());
        assertEquals(4, map.getMarkers().size());

        // Another type keeps its own choice.
        controller.pause().stop().destroy();
        // A new type with no saved choice falls back to distance 1, whatever the mailbox type
        // stored.
        MainListActivity post = start(ItemType.itemPost).get();
        assertEquals(1, Formats.searchDistance);
        assertEquals(1, waitForMarkers(post).getMarkers().size());
    }

    @Test
    public void drawerDistancePickedWhileMarkersLoadShowsOnlyTheNewDistance() throws Exception {
        giveLocation();
        MainListActivity activity = start(ItemType.itemMailBox).get();
        GoogleMap map = waitForMarkers(activity);
        // With an inline executor each marker task does its background work at once, while its
        // result is still posted to the main looper. The 5 km tap is made without idling, so its
        // result is still queued when 20 km is picked; only the 20 km set may remain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView drawer = drawerOf(activity);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1); // 5 km, markers not shown yet
        tapDrawer(activity, 3); // 20 km
        waitForMarkers(activity);
        assertEquals(4, map.getMarkers().size());
        assertEquals("4(20公里)", text(activity.getWindow().getDecorView(), R.id.id_count_text));
        // Puts the default executor back so later tests run their tasks normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void refusedLocationPermissionAlertsAndDrawerOnlyToasts() throws Exception {
        MainListActivity activity = start(ItemType.itemMailBox).get();
        // The activity asks for location at startup under request code 2457, and no location is
        // set yet.
        assertEquals(2457, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(Formats.currentLocation);

        // Calls the permission callback directly with a denial, as the system would, using the
        // same request code.
        activity.onRequestPermissionsResult(2457, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(activity.getString(R.string.str_permission_error_message),
                shadowOf(alert).getMessage().toString());

        // With no location, the drawer pick only shows a toast; the distance stays at 1 and no
        // marker is drawn.
        tapDrawer(activity, 4);
        assertEquals("please enable gps.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Formats.searchDistance);
        assertTrue(mapOf(activity).getMarkers().isEmpty());

        // The map button leaves the list even without a location.
        ListView list = activity.findViewById(R.id.id_list_view);
        // The list and map buttons switch modes even with no location and an empty list.
        activity.findViewById(R.id.id_left_button).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        activity.findViewById(R.id.id_right_button).performClick();
        idle();
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void backTogglesTheDrawerAndTheMenuOpensSettingsAboutAndExit() {
        giveLocation();
        MainListActivity activity = start(ItemType.itemPost).get();
        View drawer = activity.findViewById(R.id.fragment_drawer);
        DrawerLayout layout = activity.findViewById(R.id.id_drawer_layout);
        // The first back press opens the closed drawer and the second closes it; settle lets each
        // slide finish before the state is read.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(activity);
        assertTrue(layout.isDrawerOpen(drawer));
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(activity);
        assertFalse(layout.isDrawerOpen(drawer));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent is built into a real PreferencesFromXml screen to check that it
        // loads the preference XML.
        PreferencesFromXml screen = Robolectric.buildActivity(PreferencesFromXml.class, settings).setup().get();
        assertNotNull(screen.findPreference("navigation_drawer_learned"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Exit finishes the activity and also clears the records that ItemSorter caches.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        assertNull(ItemSorter.getRecords());
    }
}
