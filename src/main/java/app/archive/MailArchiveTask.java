/*
 * Runs on a worker thread to turn the bundled zip asset into CSV records, then on the UI thread
 * publishes them to MailSearch, clears MailSearch.archiveTask and reports through the handler.
 */
package app.archive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;

import app.mailbox.MailSearch;
import app.utils.AppUtils;

/**
 * Reads the bundled 3+3 zip table (gzip asset Zip33_All, header line first) into MailSearch, one
 * record per line as an ArrayList of String fields, then tells the handler with what 7340546 and
 * arg1 RESULT_OK, or RESULT_CANCELED when nothing was read.
 */
public class MailArchiveTask extends AsyncTask<Void, Void, ArrayList> {
    private final Activity activity;
    private final Handler handler;

    public MailArchiveTask(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected ArrayList doInBackground(Void... voids) {
        // A null text means the asset could not be read, so an empty list goes back and
        // onPostExecute reports RESULT_CANCELED.
        String text = AppUtils.readAssetText(activity, "Zip33_All");
        ArrayList<ArrayList<String>> records = new ArrayList<>();
        if (text == null) {
            return records;
        }
        String[] lines = text.split("\n");
        // Starting at 1 skips the header line, and lines with fewer than 32 comma fields are
        // dropped rather than kept.
        for (int i = 1; i < lines.length; i++) {
            ArrayList<String> record = new ArrayList<>(Arrays.asList(lines[i].split(",")));
            // MailSearch reads up to field 31.
            if (record.size() >= 32) {
                records.add(record);
            }
        }
        return records;
    }

    @Override
    protected void onPostExecute(ArrayList records) {
        MailSearch.setRecords(records);
        // The task drops its own reference from MailSearch after publishing, whether or not any
        // record was read.
        MailSearch.archiveTask = null;
        if (handler != null) {
            Message msg = handler.obtainMessage(7340546);
            msg.arg1 = records.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
            handler.sendMessage(msg);
        }
    }
}
