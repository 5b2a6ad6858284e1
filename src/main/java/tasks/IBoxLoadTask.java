/*
 * Loads the parcel-locker CSV on a worker thread. readData picks a fresh network copy, the copy
 * saved in preferences, or the iBox_All asset, and doInBackground keeps rows with a non-blank
 * first column and both coordinates. onPostExecute then sorts and stores them in ItemSorter and
 * tells the handler how the load ended. Progress and errors travel as handler messages keyed by
 * their what codes. The preferences hold the fetched body and the date of that fetch.
 */
package tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.utils.AppUtils;
import app.utils.ItemSorter;
import app.utils.ItemType;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Parcel-locker variant: keys end in _iBox, and the fallback asset is iBox_All. Rows are published
 * to ItemSorter on the UI thread.
 */
public class IBoxLoadTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    private Handler handler;
    private String url;
    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
     * visible to the UI thread.
     */
    private ArrayList records;

    public IBoxLoadTask(Activity activity, Handler mHandler, String url) {
        this.activity = activity;
        this.handler = mHandler;
        this.url = url;
    }

    /**
     * The result is null unless a successful response has a non-empty body. Only exceptions send
     * an error message to the handler.
     */
    private String fetchFromNetwork(Activity activity, Handler handler, String url) {
        String result = null;
        if (activity == null) {
            return result;
        }

        if (url == null || url.trim().isEmpty()) {
            return result;
        }

        if (!AppUtils.isNetworkConnected(activity)) {
            // readData checks the connection before calling, so this dialog shows only if the
            // connection drops in between.
            AppUtils.showErrorDialog(activity, activity.getString(2131886335));
            return result;
        }
        if (handler != null) {
            Message msg = new Message();
            // Status message; the same code carries every progress text in this class.
            msg.what = -1862270958;
            msg.obj = "please wait, now update data from internet: " + AppUtils.getCurrentDate();
            handler.sendMessage(msg);
        }
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url);
        // GET with a null body builds a plain request without a body.
        builder.method("GET", null);
        Request request = builder.build();
        Response response = null;
        try {
            // Blocking call, reached only from doInBackground.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // Reading the body as a string consumes and closes it.
                String feedback = response.body().string();
                // An empty body leaves the result null, just as a failed request does.
                if (!feedback.equals("")) {
                    result = feedback;
                }
            } else {
                String error = response.code() + ":" + response.message();
                Log.e("TW_MailBox", error);
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TW_MailBox", String.valueOf(e.getMessage()));
            if (handler != null) {
                Message msg = new Message();
                // The same error code is sent by doInBackground when no data is found.
                msg.what = 152043537;
                msg.obj = "error: " + e.getLocalizedMessage();
                handler.sendMessage(msg);
            }
        }
        return result;
    }

    private String readData() {
        // The default date differs from any current date, which forces a fetch on first use.
        String savedDate = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_perference_date_iBox", "2019-12-20");
        String newDate = AppUtils.getCurrentDate();

        String csvText = null;
        // Refresh at most once per value of getCurrentDate(), and only while connected. Otherwise
        // use the saved body or "".
        if (AppUtils.isNetworkConnected(activity)
                && (savedDate == null || savedDate.trim().isEmpty()
                || !savedDate.trim().equalsIgnoreCase(newDate))) {
            // Reached when the saved date, or its default on first use, differs from
            // getCurrentDate(); after a good fetch the saved date equals today, so later runs that
            // day take the else branch.
            csvText = fetchFromNetwork(activity, handler, url);
            // Caching needs more than 100 chars. Short or failed fetches leave the old date, so
            // the network is tried again later, and use the saved body meanwhile.
            if ((csvText != null && !csvText.trim().isEmpty()) && (csvText.length() > 100)) {
                // Date and body are written together, so the saved date names the day the saved
                // body was fetched.
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_perference_date_iBox", newDate);
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_save_iBox", csvText);
            } else {
                csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_iBox", "");
            }
        } else {
            // Offline or already refreshed today: the saved body is used, and on a first offline
            // run that is empty.
            csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_iBox", "");
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                // Reports the saved date, not the data itself.
                msg.obj = "read data from local: " + savedDate;
                handler.sendMessage(msg);
            }
        }

        // Anything shorter than 100 chars is replaced by the asset text.
        if (csvText == null || csvText.trim().isEmpty() || csvText.length() < 100) {
            //load from asset
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from asset.";
                handler.sendMessage(msg);
            }
            // A null asset text reaches doInBackground's no-data branch.
            csvText = AppUtils.readAssetText(activity, "iBox_All");
        }
        return csvText;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (handler != null) {
            Message msg = new Message();
            // The first message, with code 152043541 and no obj, goes out before any reading
            // starts.
            msg.what = 152043541;
            handler.sendMessage(msg);
        }

        String csvText = readData();

        if (csvText == null || csvText.trim().isEmpty()) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                msg.obj = "error! no data.";
                handler.sendMessage(msg);
            }
            return false;
        }

        ArrayList<String> contents = new ArrayList<String>(Arrays.asList(csvText.split("\n")));
        if (contents.size() == 0) {
            return false;
        }
        records = new ArrayList<>();
        for (int si = 0; si < contents.size(); ++si) {
            // Row 0 is the header and is skipped.
            if (si == 0) continue;
            String content = contents.get(si);
            // String.split drops trailing empty fields, so a row whose last columns are blank can
            // count fewer than 10 and be skipped.
            ArrayList<String> item = new ArrayList<String>(Arrays.asList(content.split(",")));

            // At least 10 fields and a non-blank column 0; columns 5 and 6 hold the GPS data.
            if (item.size() < 10 || item.get(0) == null || item.get(0).trim().isEmpty()) {
                Log.e("TW_MailBox", "bypass " + si + " item.size()=" + item.size() + " < 10 || item.get(0) == null");
                continue;
            }
            // Columns 6 and 5 are the ones ItemSorter reads as latitude and longitude for
            // itemiBox; values are not parsed here, and unparsable ones later get distance -1.
            if (item.get(6) == null || item.get(6).trim().isEmpty() || item.get(5) == null || item.get(5).trim().isEmpty()) {
                Log.e("TW_MailBox", "bypass " + si + " no gps data.");
                continue;
            }
            records.add(item);
        }
        if (records != null && records.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Sorting and setItems happen on the UI thread. Success sends 7340544; any other outcome
        // sends 7340545.
        if (result && records != null && records.size() > 0) {
            // sortItems appends the distance column to each row and returns a new sorted list,
            // which replaces the field.
            records = ItemSorter.sortItems(ItemType.itemiBox, records);
            // setItems clears ItemSorter's positions, which stay null until buildList and
            // validateList run.
            ItemSorter.setItems(ItemType.itemiBox, records);
            if (handler != null) {
                Message msg = new Message();
                msg.what = 7340544;
                handler.sendMessage(msg);
            }
        } else {
            Log.e("TW_MailBox", "error! can't read data.");
            if (handler != null) {
                Message msg = new Message();
                msg.what = 7340545;
                handler.sendMessage(msg);
            }
        }
    }
}
