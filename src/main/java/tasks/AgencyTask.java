/*
 * Loads a CSV list in the background, parses it into rows and hands the sorted rows to ItemSorter
 * under ItemType.itemAgency. readData chooses where the text comes from. It fetches over the
 * network through fetchFromNetwork when the device is connected and the saved date differs from
 * today. Otherwise it uses the body saved in preferences, and it falls back to a bundled asset
 * when the text is missing or too short. doInBackground keeps the usable rows in the records
 * field, and onPostExecute then sorts and publishes them on the UI thread. Progress, errors and
 * the final outcome go to the optional handler as Message objects.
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

public class AgencyTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    /**
     * Optional receiver of status messages; every send checks it for null first, so passing null
     * only turns reporting off.
     */
    private Handler handler;
    private String url;
    /**
     * Rows kept by doInBackground, each an ArrayList of one line's comma-split fields;
     * onPostExecute replaces it with the sorted list.
     */
    private ArrayList records;

    public AgencyTask(Activity activity, Handler mHandler, String url) {
        this.activity = activity;
        this.handler = mHandler;
        this.url = url;
    }

    /**
     * Does a blocking GET of url with OkHttp and returns the body text. It returns null when the
     * activity is null, the url is blank, the device is offline, the status is not successful, the
     * body is empty, or the call throws. It runs on the worker thread because it is reached from
     * doInBackground through readData.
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
            // When offline it shows an error dialog with a string resource and returns null before
            // any request is built.
            AppUtils.showErrorDialog(activity, activity.getString(2131886335));
            return result;
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = -1862270958;
            msg.obj = "please wait, now update data from internet: " + AppUtils.getCurrentDate();
            handler.sendMessage(msg);
        }
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder().url(url);
        builder.method("GET", null);
        Request request = builder.build();
        Response response = null;
        try {
            // execute() runs the call synchronously on this thread; a connection failure throws
            // and ends up in the catch below with result still null.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String feedback = response.body().string();
                // An empty body leaves result null, so it is treated the same as a failed request.
                if (!feedback.equals("")) {
                    result = feedback;
                }
            } else {
                // A response that is not successful is logged as "code:message" and yields null.
                String error = response.code() + ":" + response.message();
                Log.e("TW_MailBox", error);
                response.close();
            }
        } catch (Exception e) {
            // Any exception, including one raised while reading the body, is logged and passed to
            // the handler with the same what-code that doInBackground uses for its no-data error.
            e.printStackTrace();
            Log.e("TW_MailBox", String.valueOf(e.getMessage()));
            if (handler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                msg.obj = "error: " + e.getLocalizedMessage();
                handler.sendMessage(msg);
            }
        }
        return result;
    }

    /**
     * Returns the CSV text from one of three sources in turn: network, preference cache, bundled
     * asset. A fetch is tried only when the device is connected and the saved date is blank or
     * differs from AppUtils.getCurrentDate(), ignoring case and surrounding spaces. On a first run
     * nothing is saved yet, so the default "2019-12-20" is compared and the fetch goes ahead
     * unless today's string equals it.
     */
    private String readData() {
        String savedDate = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_perference_date_Agency", "2019-12-20");
        String newDate = AppUtils.getCurrentDate();

        String csvText = null;
        if (AppUtils.isNetworkConnected(activity)
                && (savedDate == null || savedDate.trim().isEmpty()
                || !savedDate.trim().equalsIgnoreCase(newDate))) {
            csvText = fetchFromNetwork(activity, handler, url);
            // Bodies of 100 chars or fewer are not cached and the date is not advanced, so the
            // next run fetches again. The saved body is used instead.
            if ((csvText != null && !csvText.trim().isEmpty()) && (csvText.length() > 100)) {
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_perference_date_Agency", newDate);
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_save_Agency", csvText);
            } else {
                csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_Agency", "");
            }
        } else {
            // Offline, or already refreshed today: the cached body is used and the handler is told
            // the saved date.
            csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_Agency", "");
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from local: " + savedDate;
                handler.sendMessage(msg);
            }
        }

        // Text that is null, blank or shorter than 100 chars is replaced by the bundled asset
        // Agency_All.
        if (csvText == null || csvText.trim().isEmpty() || csvText.length() < 100) {
            //load from asset
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from asset.";
                handler.sendMessage(msg);
            }
            csvText = AppUtils.readAssetText(activity, "Agency_All");
        }
        return csvText;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 152043541;
            handler.sendMessage(msg);
        }

        String csvText = readData();

        // Reached only when even the asset gave no text; it reports the error and returns false.
        if (csvText == null || csvText.trim().isEmpty()) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                msg.obj = "error! no data.";
                handler.sendMessage(msg);
            }
            return false;
        }

        // Splits on '\n' only, so with CRLF text a '\r' stays at the end of each line's last
        // field.
        ArrayList<String> contents = new ArrayList<String>(Arrays.asList(csvText.split("\n")));
        if (contents.size() == 0) {
            return false;
        }
        records = new ArrayList<>();
        for (int si = 0; si < contents.size(); ++si) {
            if (si == 0) continue;
            String content = contents.get(si);
            // Splits on every comma with no handling of quotes, and String.split drops trailing
            // empty fields. For example "a,b,," gives 2 fields, so a row whose last columns are
            // blank counts as too short.
            ArrayList<String> item = new ArrayList<String>(Arrays.asList(content.split(",")));

            // Needs at least 16 fields, so that indexes 14 and 15 exist, and a non-blank first
            // field.
            if (item.size() < 16 || item.get(0) == null || (item.get(0) != null && item.get(0).trim().isEmpty())) {
                Log.e("TW_MailBox", "bypass " + si + " item.size()=" + item.size() + " < 14 || item.get(0) == null");
                continue;
            }
            // Columns 14 and 15 must both be non-blank; rows without them are logged as having no
            // gps data.
            if (item.get(15) == null || item.get(15).trim().isEmpty() || item.get(14) == null || item.get(14).trim().isEmpty()) {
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
        if (result && records != null && records.size() > 0) {
            records = ItemSorter.sortItems(ItemType.itemAgency, records);
            ItemSorter.setItems(ItemType.itemAgency, records);
            if (handler != null) {
                Message msg = new Message();
                msg.what = 7340544;
                handler.sendMessage(msg);
            }
        } else {
            Log.e("TW_MailBox", "error! can't read  data.");
            if (handler != null) {
                Message msg = new Message();
                msg.what = 7340545;
                handler.sendMessage(msg);
            }
        }
    }
}
