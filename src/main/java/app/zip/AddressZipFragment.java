/*
 * Takes a free-text address from an edit box and, on a button press, shows what
 * MailSearch.searchDetails returns for it in a result view. A null or blank answer is shown as
 * "Unknown.". onCreate starts MailSearch's archive task with the host's archiveCallback.
 * onCreateView keeps the layout and wires the button, and onResume registers the fragment as the
 * host's active one. Clicks do nothing while MailSearch reports no data or still holds an archive
 * task. The host must be a Zip33Activity, because several methods cast to it.
 */
package app.zip;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvirel.taiwanpostmailbox.R;
import com.cyvirel.taiwanpostmailbox.zip33.Zip33Activity;

import app.mailbox.MailSearch;
import app.utils.AppUtils;

public class AddressZipFragment extends Fragment implements Zip33Activity.FragmentResultListener{
    /**
     * Layout kept by onCreateView; the click handler looks up the result view through it.
     */
    private View rootView;

    public static AddressZipFragment newInstance(int sectionNumber) {
        AddressZipFragment fragment = new AddressZipFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Blank input gets an error dialog and a null result, which the click handler then shows as
     * "Unknown.".
     */
    private String resolveAddress(String view_text){
        if (view_text == null || view_text.trim().isEmpty()){
            AppUtils.showErrorDialog(getActivity(), "eroro: no address...");
            return null;
        }

        return MailSearch.searchDetails(getActivity(), view_text);
    }


    /**
     * If the layout, the button or the edit box is missing, it returns without wiring a listener,
     * and the button then does nothing.
     */
    private synchronized void setupAddressButton(View layout){
        if (layout == null) return;

        Button button = layout.findViewById(R.id.zip_button);
        if (button == null) return;

        final EditText address_text_view = layout.findViewById(R.id.edittext);
        if (address_text_view == null) return;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No lookup runs until MailSearch has data and its archive task field is cleared.
                if (MailSearch.noData == true || MailSearch.archiveTask != null) {
                    Log.d("TW_MailBox", "bypass no data now.");
                    return;
                }
                // Whitespace-only text is ignored here, so it never reaches resolveAddress's error
                // dialog. Other text is trimmed before the search.
                if (address_text_view != null && address_text_view.getText() != null
                        && address_text_view.getText().toString() != null
                        && !address_text_view.getText().toString().trim().isEmpty()) {
                    String view_text = address_text_view.getText().toString().trim();

                    TextView result_view = rootView.findViewById(R.id.result_text_view);
                    if (result_view != null) {
                        String resolves_address = resolveAddress(view_text);
                        if (resolves_address == null || resolves_address.trim().isEmpty()) {
                            resolves_address = "Unknown.";
                        }
                        // The host is told through onResultShown only after the text has been set.
                        result_view.setText(resolves_address);
                        ((Zip33Activity)getActivity()).onResultShown();
                    }
                }
            }
        });
    }

    /**
     * For request code 7340546 it only logs, with a second line on RESULT_OK; the shown result is
     * left as it is.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode) {
        if (requestCode == 7340546){
            Log.d("TW_MailBox", "updateFragmentList()....");
            if (resultCode == Activity.RESULT_OK){
                Log.d("TW_MailBox", "updateFragmentList..");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the archive task has already been started for the host
        // when the button can first be pressed.
        MailSearch.startArchiveTask(getActivity(), ((Zip33Activity)getActivity()).archiveCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_address_zip, container, false);
        rootView = layout;

        setupAddressButton(layout);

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
}
