/*
 * Owns the current data set as static state. sortItems appends a distance column to each record
 * and orders them, setItems stores the result and clears the positions, and buildList picks
 * indices within Formats.searchDistance. validateList checks those indices against the stored
 * records before keeping them, so it needs setItems first. distanceOf always reads the last
 * column, so that column must be the one sortItems appended.
 */
package app.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The loaded data set, shared by the list, map and details screens. Records are ArrayLists of
 * String columns whose last column is the distance in metres; positions are the indices of the
 * records within the search distance.
 */
public abstract class ItemSorter {
    private static ArrayList records;
    private static ArrayList<Integer> positions;

    public static ArrayList getRecords() {
        return records;
    }

    public static ArrayList<Integer> getPositions() {
        return positions;
    }

    /**
     * Appends to each record its distance in metres from Formats.currentLocation as the last
     * column (negative when unknown) and returns the records nearest first, unknown ones last.
     */
    public static ArrayList sortItems(ItemType type, ArrayList input) {
        if (input == null) {
            return null;
        }
        // Null columns, for the zip kinds or a null type, leave every distance at -1.
        int[] columns = coordinateColumns(type);
        ArrayList<ArrayList<String>> sorted = new ArrayList<>();
        for (Object object : input) {
            // The record itself is changed: calling sortItems twice appends a second column, and
            // the later one is the one read.
            ArrayList<String> record = (ArrayList<String>) object;
            double distance = -1;
            try {
                if (columns != null) {
                    distance = ImageLoader.getDistance(Formats.currentLocation,
                            Double.parseDouble(record.get(columns[0])),
                            Double.parseDouble(record.get(columns[1])));
                }
            } catch (RuntimeException e) {
                distance = -1;
            }
            record.add(String.valueOf(distance));
            sorted.add(record);
        }
        // Known distances sort ascending and every unknown one sorts after them: 500, -1, 200
        // becomes 200, 500, -1. Two unknowns compare equal, and the stable sort keeps their input
        // order.
        Collections.sort(sorted, new Comparator<ArrayList<String>>() {
            @Override
            public int compare(ArrayList<String> a, ArrayList<String> b) {
                double da = distanceOf(a);
                double db = distanceOf(b);
                if (da < 0 || db < 0) {
                    // Boolean.compare puts false before true, so the record with the known
                    // distance comes first.
                    return Boolean.compare(da < 0, db < 0);
                }
                return Double.compare(da, db);
            }
        });
        return sorted;
    }

    /**
     * Keeps the records as the current data set; the positions are dropped until validateList.
     */
    public static void setItems(ItemType type, ArrayList input) {
        // The list is kept by reference, so later changes to it show through getRecords.
        records = input;
        positions = null;
    }

    /**
     * @return the indices of the records within Formats.searchDistance km, all of them when the
     * distance is not positive; null without records.
     */
    public static ArrayList<Integer> buildList(ItemType type, ArrayList input) {
        if (input == null) {
            return null;
        }
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            double distance = distanceOf((ArrayList<String>) input.get(i));
            // A radius of 2 km keeps records up to 2000 m: 1500 stays, while 2500 and -1 go. With
            // no limit the unknown ones stay too.
            if (Formats.searchDistance <= 0
                    || (distance >= 0 && distance <= Formats.searchDistance * 1000.0)) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Keeps the list as the positions when every index in it points at a record.
     *
     * @return false when the list cannot index the current records.
     */
    public static boolean validateList(ItemType type, ArrayList<Integer> list) {
        if (list == null || records == null) {
            return false;
        }
        for (Integer index : list) {
            // One bad index rejects the whole list and leaves the old positions in place; an empty
            // list passes.
            if (index == null || index < 0 || index >= records.size()) {
                return false;
            }
        }
        positions = list;
        return true;
    }

    public static void clearCache() {
        records = null;
        positions = null;
    }

    /**
     * The latitude and longitude columns of each type, as MarkerLoadTask reads them.
     */
    private static int[] coordinateColumns(ItemType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case itemMailBox:
                // The first entry is latitude and the second longitude, matching the argument
                // order of getDistance.
                return new int[]{13, 12};
            case itemPost:
                return new int[]{12, 11};
            case itemATM:
                return new int[]{7, 6};
            case itemiBox:
                return new int[]{6, 5};
            case itemAgency:
                return new int[]{15, 14};
            default:
                return null;
        }
    }

    private static double distanceOf(ArrayList<String> record) {
        try {
            // A missing or non-numeric last column, or an empty record, reads as -1.
            return Double.parseDouble(record.get(record.size() - 1));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
