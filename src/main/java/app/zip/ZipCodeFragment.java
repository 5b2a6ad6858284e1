/*
 * Reads a number from an edit box and, on a button press, shows what
 * MailSearch.buildDetailsByNumber returns for it. A null or blank answer is shown as "Unknown.".
 * Text that Integer.parseInt rejects shows the exception's message in an error dialog. Numbers
 * outside 10000 to 999999 get an error dialog and "Unknown.". onCreate starts MailSearch's archive
 * task with the host's callback, and onCreateView keeps the layout and wires the button. onResume
 * registers the fragment with its Zip33Activity host. Clicks do nothing until MailSearch has data
 * and no archive task.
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

public class ZipCodeFragment extends Fragment implements Zip33Activity.FragmentResultListener{
    /**
     * Layout kept by onCreateView; the click handler finds the result view through it.
     */
    private View rootView;

    public static ZipCodeFragment newInstance(int sectionNumber) {
        ZipCodeFragment fragment = new ZipCodeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private String resolveZipCode(int zip_code){
        // Accepts 10000 through 999999, that is five or six digits. Parsing drops leading zeros,
        // so "01234" becomes 1234 and is rejected, and negative numbers always fail.
        if (zip_code <= 9999 || zip_code > 999999){
            AppUtils.showErrorDialog(getActivity(), "eroro: wrong zip code: " + zip_code);
            return null;
        }

        return MailSearch.buildDetailsByNumber(getActivity(), zip_code);
    }

    /**
     * If the layout, the button or the edit box is missing, it returns without wiring a listener.
     */
    private synchronized void setupZipCodeButton(View layout){
        if (layout == null) return;

        Button button = layout.findViewById(R.id.zip_button);
        if (button == null) return;

        final EditText zip_text_view = layout.findViewById(R.id.edittext_zip);
        if (zip_text_view == null) return;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No lookup runs until MailSearch has data and its archive task field is cleared.
                if (MailSearch.noData == true || MailSearch.archiveTask != null) {
                    Log.d("TW_MailBox", "bypass no data now.");
                    return;
                }
                // The emptiness test runs before trimming, so spaces-only text passes here, trims
                // to "" and then fails in parseInt with an error dialog.
                if (zip_text_view != null && zip_text_view.getText() != null
                        && zip_text_view.getText().toString() != null
                        && !zip_text_view.getText().toString().isEmpty()) {

                    String view_text = zip_text_view.getText().toString().trim();

                    int view_zip = 0;
                    // Any parse failure, such as "12a" or a value beyond int range, shows the
                    // exception's message and stops the click with the result view unchanged.
                    try {
                        view_zip = Integer.parseInt(view_text);
                    }catch (Exception e){
                        e.printStackTrace();
                        AppUtils.showErrorDialog(getActivity(), e.getLocalizedMessage());
                        return;
                    }

                    TextView result_view = rootView.findViewById(R.id.result_text_view);
                    if (result_view != null) {
                        String resolves_address = resolveZipCode(view_zip);
                        if (resolves_address == null || resolves_address.trim().isEmpty()) {
                            resolves_address = "Unknown.";
                        }
                        // The host is told through onResultShown only after the text has been set,
                        // including when it is "Unknown.".
                        result_view.setText(resolves_address);
                        ((Zip33Activity)getActivity()).onResultShown();
                    }
                }
            }
        });
    }

    /**
     * For request code 7340546 it only logs, with a second line on RESULT_OK; nothing on screen
     * changes.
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

        View layout = inflater.inflate(R.layout.fragment_zip_code, container, false);
        rootView = layout;

        setupZipCodeButton(layout);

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
