/*
 * Drives a chain of four spinners whose options come from MailSearch, ending in a looked-up zip
 * code that can be copied to the clipboard. reloadSpinners starts at the county spinner. Each
 * setup method loads the next level's options through MailSearch and, when that load returns true,
 * calls the next setup method. The range step finishes by calling showZipResult. The levels skip
 * their work while MailSearch reports no data or still holds an archive task. onFragmentResult
 * rebuilds the whole chain when the host reports RESULT_OK. The host must be a Zip33Activity.
 */
package app.zip;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvirel.taiwanpostmailbox.R;
import com.cyvirel.taiwanpostmailbox.zip33.Zip33Activity;

import app.mailbox.MailSearch;

import java.util.Arrays;
import java.util.List;

/**
 * A county → town → road → range cascade. Each choice is kept in MailSearch's static lastCounty,
 * lastTown, lastRoad and lastRange, so it outlives this fragment's views. Each level loads the
 * next level's options and then builds the next spinner.
 */
public class CascadeZipFragment extends Fragment implements Zip33Activity.FragmentResultListener{
    /**
     * Layout kept by onCreateView; updateCopyButton, showZipResult and onFragmentResult reach
     * their views through it and return early while it is null.
     */
    private View rootView;

    /**
     * Last code shown by showZipResult, or null after a lookup that found nothing. The copy
     * button's visibility and the copied text both come from it.
     */
    private String zip_result = "";

    public static CascadeZipFragment newInstance(int sectionNumber) {
        CascadeZipFragment fragment = new CascadeZipFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called after every lookup and when the view is created, so the button's visibility always
     * follows the latest result.
     */
    private void updateCopyButton(){
        if (rootView == null) return;

        ImageButton zipButton = rootView.findViewById(R.id.copyResultButton);
        if (zipButton == null) return;

        if (this.zip_result  == null || this.zip_result.trim().isEmpty()) {
            // hide it
            zipButton.setVisibility(View.GONE);
            return;
        }

        zipButton.setVisibility(View.VISIBLE);
        zipButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The click reads zip_result when it happens, so it copies the current result, not
                // the one present when the listener was set.
                if (zip_result == null || zip_result.trim().isEmpty()) return;

                // Copies the code as plain text labelled "zip" and confirms it with a short toast.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData cb = ClipData.newPlainText("zip", zip_result);
                clipboard.setPrimaryClip(cb);
                Toast.makeText(getActivity(),"Saved to clip board: " + zip_result, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the entry that a stored choice came from, so the spinner's first selection callback
     * finds the same choice and keeps it. A choice the list lacks leaves the first entry.
     */
    private static void selectStored(Spinner spinner, List<String> entries, String stored) {
        for (int i = 0; stored != null && i < entries.size(); i++) {
            // Example: a stored "Abc" matches the entry "Abc", "abc" or "Abc(12)", but not "Abcd".
            // The suffix test is case-sensitive.
            if (entries.get(i).equalsIgnoreCase(stored) || entries.get(i).startsWith(stored + "(")) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * County, town and road must be non-blank and not "-". A blank or "-" range is passed on as
     * "". Returns false only for a missing input or view. An empty lookup still returns true,
     * showing "Unknown.".
     */
    private boolean showZipResult(String county, String town, String road, String range){

        if (county == null || county.trim().isEmpty() || county.equals("-")) return false;

        if (town == null || town.trim().isEmpty() || town.equals("-")) return false;

        if (road == null || road.trim().isEmpty() || road.equals("-")) return false;

        if (range == null || range.trim().isEmpty() || range.equals("-")) {
            range ="";
        }

        if (rootView == null) return false;

        TextView result_text = rootView.findViewById(R.id.result_text_view);
        if (result_text == null) return false;

        // A null, empty or "Unknown." answer counts as no match. The view shows "Unknown." and
        // zip_result is cleared, which hides the copy button in updateCopyButton.
        String zip = MailSearch.findMatchingNumbers(county, town, road, range);
        if (zip == null || zip.isEmpty() || zip.equals("Unknown.")){
            zip = "Unknown.";
            zip_result = null;
        }else{
            zip_result = zip;
        }

        result_text.setText(zip);

        updateCopyButton();
        return true;
    }

    /**
     * Synchronized and entered only at the county level; every lower level is rebuilt through the
     * setup methods calling one another.
     */
    private synchronized void reloadSpinners(View layout){
        if (layout == null) return;

        setupCountySpinner(layout);
    }
    private void setupCountySpinner(View layout){
        Spinner sp_county = layout.findViewById(R.id.spinnerCounty);
        if (sp_county == null) return;

        // While MailSearch has no data or an archive task is set, no level is built, and the
        // spinners keep whatever adapters they had.
        if (MailSearch.noData == true || MailSearch.archiveTask != null){
            Log.d("TW_MailBox", "bypass no data now.");
            return;
        }

        // cities when init
        List<String> init_city_list = Arrays.asList(getResources().getStringArray(R.array.cities));

        ArrayAdapter<String> city_adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, init_city_list);

        city_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
        sp_county.setAdapter(city_adapter);

        if (MailSearch.lastCounty == null || MailSearch.lastCounty.trim().isEmpty()){
            // The default county is the first three characters of the first entry, the same cut
            // the listener applies. The first entry must therefore be at least three characters
            // long.
            MailSearch.lastCounty = init_city_list.get(0).substring(0,3);
        }
        // Selecting the stored county before the listener is attached lets the first selection
        // event return at the same-county check.
        selectStored(sp_county, init_city_list, MailSearch.lastCounty);

        sp_county.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sel_county = init_city_list.get(position);
                if (sel_county == null) {
                    Log.d("TW_MailBox", "bypass, sel_county == null.");
                    return;
                }
                // Example: "AB(x)" is cut to "AB(" here and to "AB" below, and "ABCDE" becomes
                // "ABC".
                if (sel_county.length() > 3) {
                    sel_county = sel_county.substring(0, 3);
                }

                if (sel_county != null && sel_county.indexOf("(") != -1) {
                    sel_county = sel_county.substring(0, sel_county.indexOf("("));
                }

                // When the shown entry cuts down to the stored county, the event is ignored, so
                // the initial selection does not rebuild the town spinner a second time.
                if (sel_county == null || sel_county.trim().equalsIgnoreCase(MailSearch.lastCounty.trim())) {
                    Log.d("TW_MailBox", "bypass, same county.");
                    return;
                }

                MailSearch.lastCounty = sel_county;

                // A new county reloads the town options. Only if that load succeeds are the town
                // spinner and the levels below it rebuilt.
                if (MailSearch.loadTownOptions(sel_county)) {
                    setupTownSpinner(layout);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fills the town level straight away from the stored county, without waiting for a
        // selection event.
        if (MailSearch.loadTownOptions(MailSearch.lastCounty)){
            setupTownSpinner(layout);
        }
    }
    private void setupRangeSpinner(View layout){
        Spinner sp_range = layout.findViewById(R.id.spinnerRange);
        if (sp_range == null) return;

        if (MailSearch.noData == true || MailSearch.archiveTask != null){
            Log.d("TW_MailBox", "bypass no data now.");
            return;
        }

        // A real list needs a stored county, town and road, plus non-empty town, road and range
        // options. Otherwise the spinner gets the placeholder init_choice list with no listener.
        if (MailSearch.lastCounty != null && !MailSearch.lastCounty.isEmpty()
                && MailSearch.lastTown != null && !MailSearch.lastTown.isEmpty()
                && MailSearch.lastRoad != null && !MailSearch.lastRoad.isEmpty()
                && MailSearch.townOptions != null && MailSearch.townOptions.size() > 0
                && MailSearch.roadOptions != null && MailSearch.roadOptions.size() > 0
                && MailSearch.rangeOptions != null && MailSearch.rangeOptions.size() > 0){
            ArrayAdapter<String> range_adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, MailSearch.rangeOptions);
            range_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
            sp_range.setAdapter(range_adapter);
            selectStored(sp_range, MailSearch.rangeOptions, MailSearch.lastRange);
            // Range entries are compared whole, unlike the other levels, which drop a "(" suffix.
            // A new range only triggers a new lookup; no options are reloaded.
            sp_range.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (MailSearch.rangeOptions == null || MailSearch.rangeOptions.size() == 0) {
                        return;
                    }
                    String sel_range = MailSearch.rangeOptions.get(position);
                    if (sel_range == null) {
                        Log.d("TW_MailBox", "bypass, sel_range == null.");
                        return;
                    }

                    if (sel_range.trim().equalsIgnoreCase(MailSearch.lastRange.trim())) {
                        Log.d("TW_MailBox", "bypass, same range.");
                        return;
                    }

                    // Stored before the lookup, so a later rebuild of this spinner reselects it
                    // through selectStored.
                    MailSearch.lastRange = sel_range;
                    if (showZipResult(MailSearch.lastCounty, MailSearch.lastTown, MailSearch.lastRoad, MailSearch.lastRange) == false) {
                        Log.e("TW_MailBox", "error at show show_zip_result().");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } else{
            List<String> init_range_list = Arrays.asList(getResources().getStringArray(R.array.init_choice));
            ArrayAdapter<String> range_adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, init_range_list);
            range_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
            sp_range.setAdapter(range_adapter);
        }

        // With no stored range, it falls back to the first range option or "". showZipResult
        // accepts "" for the range.
        if (MailSearch.lastRange == null || MailSearch.lastRange.isEmpty()){
            if (MailSearch.rangeOptions != null && MailSearch.rangeOptions.size() != 0){
                MailSearch.lastRange = MailSearch.rangeOptions.get(0);
            }else {
                MailSearch.lastRange ="";
            }
        }

        // Reloads the range options for the stored county, town and road, and shows the result
        // only if that load succeeds. A false showZipResult is only logged.
        if (MailSearch.loadRangeOptions(MailSearch.lastCounty, MailSearch.lastTown, MailSearch.lastRoad)){
            if (showZipResult(MailSearch.lastCounty, MailSearch.lastTown, MailSearch.lastRoad, MailSearch.lastRange) == false){
                Log.e("TW_MailBox", "error at show show_zip_result().");
            }
        }
    }
    /**
     * Builds the road level from the stored county and town, settles lastRoad, then loads ranges
     * and builds the range spinner.
     */
    private void setupRoadSpinner(View layout){
        Spinner sp_road = layout.findViewById(R.id.spinnerRoad);
        if (sp_road == null) return;


        // Without a stored county and town and non-empty town and road options, this spinner gets
        // the placeholder list and the chain stops here. The range spinner is left as it was.
        if (MailSearch.lastCounty == null || MailSearch.lastCounty.isEmpty()
                || MailSearch.lastTown == null || MailSearch.lastTown.isEmpty()
                || MailSearch.townOptions == null || MailSearch.townOptions.size() <= 0
                || MailSearch.roadOptions == null || MailSearch.roadOptions.size() <= 0){
            List<String> init_range_list = Arrays.asList(getResources().getStringArray(R.array.init_choice));
            ArrayAdapter<String> range_adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, init_range_list);
            range_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
            sp_road.setAdapter(range_adapter);
            return;
        }
        // This check comes after the placeholder branch, so the placeholder can still be shown
        // while data is missing.
        if (MailSearch.noData == true || MailSearch.archiveTask != null) {
            Log.d("TW_MailBox", "bypass no data now.");
            return;
        }

        ArrayAdapter<String> road_adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, MailSearch.roadOptions);
        road_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
        sp_road.setAdapter(road_adapter);
        selectStored(sp_road, MailSearch.roadOptions, MailSearch.lastRoad);
        sp_road.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (MailSearch.roadOptions == null || MailSearch.roadOptions.size() == 0){
                    return;
                }
                String sel_road = MailSearch.roadOptions.get(position);
                if (sel_road == null){
                    Log.d("TW_MailBox", "bypass, sel_road == null.");
                    return;
                }
                // drop the bracketed suffix
                if (sel_road.indexOf("(") != -1){
                    // Example: "Main Rd(1-99)" is stored as "Main Rd", the same form used for the
                    // default road below.
                    sel_road = sel_road.substring(0, sel_road.indexOf("("));
                }

                // Choosing the stored road again reloads nothing, which also absorbs the event
                // from the initial selection.
                if (sel_road.trim().equalsIgnoreCase(MailSearch.lastRoad.trim())){
                    Log.d("TW_MailBox", "bypass, same road.");
                    return;
                }

                MailSearch.lastRoad = sel_road;
                // A new road reloads the range options and, only on success, rebuilds the range
                // spinner, which then shows a new result.
                if (MailSearch.loadRangeOptions(MailSearch.lastCounty, MailSearch.lastTown, MailSearch.lastRoad)){
                    setupRangeSpinner(layout);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With no stored road, the first option, cut before any "(", becomes the choice. This
        // matches what the listener would store for it.
        if (MailSearch.lastRoad == null || MailSearch.lastRoad.isEmpty()){
            String firstRoad = MailSearch.roadOptions.get(0);
            if (firstRoad != null && firstRoad.indexOf("(") != -1){
                firstRoad = firstRoad.substring(0, firstRoad.indexOf("("));
            }
            MailSearch.lastRoad = firstRoad;
        }
        if (MailSearch.loadRangeOptions(MailSearch.lastCounty, MailSearch.lastTown, MailSearch.lastRoad)){
            setupRangeSpinner(layout);
        }
    }
    /**
     * Shows the placeholder list when no county is stored or the town options are empty. Otherwise
     * it settles lastTown, builds the road and range levels, and only then fills and wires the
     * town spinner itself.
     */
    private void setupTownSpinner(View layout){
        Spinner sp_town = layout.findViewById(R.id.spinnerTown);
        if (sp_town == null) return;

        if (MailSearch.lastCounty == null || MailSearch.lastCounty.isEmpty()) {
            List<String> init_range_list = Arrays.asList(getResources().getStringArray(R.array.init_choice));
            ArrayAdapter<String> range_adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, init_range_list);
            range_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
            sp_town.setAdapter(range_adapter);
            return;
        }
        if (MailSearch.noData == true || MailSearch.archiveTask != null) {
            Log.d("TW_MailBox", "bypass no data now.");
            return;
        }

        if (MailSearch.townOptions == null || MailSearch.townOptions.size() <= 0){
            List<String> init_range_list = Arrays.asList(getResources().getStringArray(R.array.init_choice));
            ArrayAdapter<String> range_adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, init_range_list);
            range_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
            sp_town.setAdapter(range_adapter);
            return;
        }

        // With no stored town, the first option, cut before any "(", becomes the choice, as the
        // listener would store it.
        if (MailSearch.lastTown == null || MailSearch.lastTown.isEmpty()){
            String firstTown = MailSearch.townOptions.get(0);
            if (firstTown != null && firstTown.indexOf("(") != -1){
                firstTown = firstTown.substring(0, firstTown.indexOf("("));
            }
            MailSearch.lastTown = firstTown;
        }
        // The road and range levels are filled from lastTown here, before this spinner gets its
        // adapter.
        if (MailSearch.loadRoadOptions(MailSearch.lastCounty, MailSearch.lastTown)){
            setupRoadSpinner(layout);
        }

        ArrayAdapter<String> town_adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, MailSearch.townOptions);
        town_adapter.setDropDownViewResource(R.layout.spinner_drop_list);
        sp_town.setAdapter(town_adapter);
        selectStored(sp_town, MailSearch.townOptions, MailSearch.lastTown);
        sp_town.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (MailSearch.townOptions == null || MailSearch.townOptions.size() == 0){
                    return;
                }

                String town = MailSearch.townOptions.get(position);
                if (town == null){
                    Log.d("TW_MailBox", "bypass, town == null.");
                    return;
                }
                if (town.indexOf("(") != -1){
                    town = town.substring(0, town.indexOf("("));
                }

                // Choosing the stored town again is ignored, so the initial selection event does
                // not rebuild the road level.
                if (town.trim().equalsIgnoreCase(MailSearch.lastTown.trim())){
                    Log.d("TW_MailBox", "bypass, same town.");
                    return;
                }

                MailSearch.lastTown = town;
                // A new town reloads road options for the stored county and that town. On success
                // the road spinner is rebuilt, and it can in turn rebuild the range spinner.
                if (MailSearch.loadRoadOptions(MailSearch.lastCounty, town)){
                    setupRoadSpinner(layout);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * For request code 7340546 with RESULT_OK, rebuilds the chain from the county level.
     * reloadSpinners ignores a null rootView, so a call before onCreateView changes nothing.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode) {
        if (requestCode == 7340546){
            if (resultCode == Activity.RESULT_OK){
                reloadSpinners(rootView);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("section_number");
        }

        // Started before any spinner is built; until the archive task field clears, every setup
        // method skips its work.
        MailSearch.startArchiveTask(getActivity(), ((Zip33Activity)getActivity()).archiveCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_cascade_zip, container, false);
        rootView = layout;

        // zip_result starts as "", so the copy button stays hidden until a lookup finds a code.
        updateCopyButton();

        // The first pass reuses any stored choices, so the spinners reopen on the last county,
        // town, road and range.
        reloadSpinners(layout);

        return layout;
    }
    /**
     * Re-registers this fragment as the host's active one each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((Zip33Activity)getActivity()).setActiveFragment(this);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

}
