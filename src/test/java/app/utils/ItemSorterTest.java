/*
 * Checks ItemSorter's distance sort and the position list built from it. Formats.currentLocation
 * is pinned to one Taipei point, and Formats.searchDistance serves as the filter. sortItems
 * appends a metres figure as each record's last field. buildList picks the indices whose figure
 * lies within searchDistance. validateList checks an index list against the records stored by
 * setItems and keeps it as the current positions. setUp and tearDown clear ItemSorter's cache and
 * both Formats statics, since every test shares them.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemSorterTest {

    @Before
    public void setUp() {
        ItemSorter.clearCache();
        Location here = new Location("gps");
        here.setLatitude(25.047800);
        here.setLongitude(121.517000);
        Formats.currentLocation = here;
        // -1 turns the distance filter off, as the buildList test shows with all four records
        // kept.
        Formats.searchDistance = -1;
    }

    @After
    public void tearDown() {
        ItemSorter.clearCache();
        Formats.currentLocation = null;
        Formats.searchDistance = -1;
    }

    /** An i-mailbox row: name in column 0, longitude in 5, latitude in 6. */
    private static ArrayList<String> iBox(String name, String lng, String lat) {
        // Seven fields, with columns 1 to 4 empty; sorting adds an eighth.
        return new ArrayList<>(Arrays.asList(name, "", "", "", "", lng, lat));
    }

    /**
     * A record whose last field is already a distance in metres, which is where buildList reads
     * it.
     */
    private static ArrayList<String> withDistance(String name, String metres) {
        return new ArrayList<>(Arrays.asList(name, metres));
    }

    private static double distanceOf(Object record) {
        List<?> r = (List<?>) record;
        // The appended distance is always the record's last field.
        return Double.parseDouble((String) r.get(r.size() - 1));
    }

    @Test
    public void sortsNearestFirstWithMetresAppendedAndUnknownLast() {
        ArrayList<ArrayList<String>> input = new ArrayList<>();
        input.add(iBox("far", "120.311400", "22.625000"));     // Kaohsiung, ~296 km
        // With no latitude no distance can be worked out; the record gets a negative figure and
        // sorts after every known distance.
        input.add(iBox("nogps", "121.5", ""));                 // latitude missing
        input.add(iBox("near", "121.517300", "25.044400"));    // ~0.4 km
        input.add(iBox("mid", "121.460700", "25.010200"));     // Banqiao, ~7 km

        ArrayList sorted = ItemSorter.sortItems(ItemType.itemiBox, input);

        List<String> order = new ArrayList<>();
        for (Object r : sorted) {
            order.add((String) ((List<?>) r).get(0));
            // Every record grows from 7 to 8 fields, the one with no fix included.
            assertEquals(8, ((List<?>) r).size());
        }
        assertEquals(Arrays.asList("near", "mid", "far", "nogps"), order);
        // The tolerances are loose because the exact metres come from Location's own distance
        // formula.
        assertEquals(380, distanceOf(sorted.get(0)), 30);
        assertEquals(7000, distanceOf(sorted.get(1)), 1000);
        assertEquals(296000, distanceOf(sorted.get(2)), 5000);
        assertTrue(distanceOf(sorted.get(3)) < 0);
        // Null input gives null, not an empty list.
        assertNull(ItemSorter.sortItems(ItemType.itemiBox, null));
    }

    @Test
    public void buildListKeepsRecordsWithinDistanceAndValidateListRejectsBadIndices() {
        ArrayList<ArrayList<String>> records = new ArrayList<>();
        records.add(withDistance("a", "400.0"));
        records.add(withDistance("b", "3000.0"));
        records.add(withDistance("c", "7000.0"));
        records.add(withDistance("d", "-1.0"));
        ItemSorter.setItems(ItemType.itemMailBox, records);

        // A value of 5 keeps 400 m and 3000 m but drops 7000 m, and 1 keeps only 400 m, so the
        // unit is kilometres. The -1 record is dropped whenever a filter is set.
        Formats.searchDistance = 5;
        assertEquals(Arrays.asList(0, 1), ItemSorter.buildList(ItemType.itemMailBox, records));
        Formats.searchDistance = 1;
        assertEquals(Arrays.asList(0), ItemSorter.buildList(ItemType.itemMailBox, records));
        // Both -1 and 0 turn the filter off and keep every index, the record with no distance
        // included.
        Formats.searchDistance = -1;
        ArrayList<Integer> all = ItemSorter.buildList(ItemType.itemMailBox, records);
        assertEquals(Arrays.asList(0, 1, 2, 3), all);
        Formats.searchDistance = 0;
        assertEquals(all, ItemSorter.buildList(ItemType.itemMailBox, records));
        assertNull(ItemSorter.buildList(ItemType.itemMailBox, null));

        // An accepted list is stored as the very same object that getPositions returns.
        assertTrue(ItemSorter.validateList(ItemType.itemMailBox, all));
        assertSame(all, ItemSorter.getPositions());
        // Index 4 is past the four records, and -1 and null are also refused. A refused list
        // leaves the stored positions unchanged.
        assertFalse(ItemSorter.validateList(ItemType.itemMailBox, new ArrayList<>(Arrays.asList(0, 4))));
        assertFalse(ItemSorter.validateList(ItemType.itemMailBox, new ArrayList<>(Arrays.asList(-1))));
        assertFalse(ItemSorter.validateList(ItemType.itemMailBox, null));
        assertSame(all, ItemSorter.getPositions());

        // Calling setItems again drops the stored positions.
        ItemSorter.setItems(ItemType.itemMailBox, records);
        assertNull(ItemSorter.getPositions());
        // After clearCache there are no records, so even index 0 is refused.
        ItemSorter.clearCache();
        assertFalse(ItemSorter.validateList(ItemType.itemMailBox, new ArrayList<>(Arrays.asList(0))));
    }
}
