/*
 * Loads a CSV list in the background, parses it into rows and hands the sorted rows to ItemSorter
 * under ItemType.itemPost. readData downloads through fetchFromNetwork when the device is
 * connected and the saved date is not today's. Otherwise it uses the cached body in preferences,
 * and it falls back to the bundled asset Post_All_new when that text is missing or under 100
 * chars. doInBackground keeps the usable rows in the records field, and onPostExecute sorts and
 * registers them on the UI thread. Every stage can report to the optional handler through Message
 * what-codes.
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

public class PostTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    /**
     * Optional status receiver; each send first checks it for null.
     */
    private Handler handler;
    private String url;
    /**
     * Rows kept by doInBackground, each an ArrayList of a line's fields; onPostExecute replaces it
     * with the sorted list.
     */
    private ArrayList records;

    public PostTask(Activity activity, Handler mHandler, String url) {
        this.activity = activity;
        this.handler = mHandler;
        this.url = url;
    }

    /**
     * Does a synchronous OkHttp GET and returns the body text. It returns null for a null
     * activity, a blank url, no connection, a status that is not successful, an empty body or a
     * thrown exception. It blocks, so it is called from doInBackground by way of readData.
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
            // When offline it shows an error dialog with a string resource and returns null
            // without building a request.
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
            // Runs the call on this thread; a connection error throws into the catch below.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String feedback = response.body().string();
                // An empty body leaves result null, the same as a failed request.
                if (!feedback.equals("")) {
                    result = feedback;
                }
            } else {
                // A status that is not successful is logged as "code:message" and yields null.
                String error = response.code() + ":" + response.message();
                Log.e("TW_MailBox", error);
                response.close();
            }
        } catch (Exception e) {
            // Any exception is logged and reported to the handler with the error what-code, and
            // null is returned.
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
     * Picks the text source. It fetches when the device is connected and the trimmed saved date is
     * blank or differs from today's date, ignoring case; otherwise it reads the cache. With no
     * saved date the default "2019-12-20" is compared, so a first run fetches unless today's
     * string equals it.
     */
    private String readData() {
        String savedDate = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_perference_date_Post", "2019-12-20");
        String newDate = AppUtils.getCurrentDate();

        String csvText = null;
        if (AppUtils.isNetworkConnected(activity)
                && (savedDate == null || savedDate.trim().isEmpty()
                || !savedDate.trim().equalsIgnoreCase(newDate))) {
            csvText = fetchFromNetwork(activity, handler, url);
            // Only bodies longer than 100 chars update both preferences together. Anything else
            // keeps the old date, so a later run retries, and reads the saved body instead.
            if ((csvText != null && !csvText.trim().isEmpty()) && (csvText.length() > 100)) {
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_perference_date_Post", newDate);
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_save_Post", csvText);
            } else {
                csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_Post", "");
            }
        } else {
            // Offline or already refreshed today: the cached body is read, or an empty string if
            // none is saved, and the saved date is reported.
            csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_Post", "");
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from local: " + savedDate;
                handler.sendMessage(msg);
            }
        }

        // Text that is null, blank or shorter than 100 chars is replaced by the bundled asset
        // Post_All_new.
        if (csvText == null || csvText.trim().isEmpty() || csvText.length() < 100) {
            //load from asset
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from asset.";
                handler.sendMessage(msg);
            }
            csvText = AppUtils.readAssetText(activity, "Post_All_new");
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

        // Reached only when even the asset gave no text; it reports "no data" and returns false.
        if (csvText == null || csvText.trim().isEmpty()) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                msg.obj = "error! no data.";
                handler.sendMessage(msg);
            }
            return false;
        }

        // Splits on '\n' only; with CRLF text each line's last field keeps a '\r'.
        ArrayList<String> contents = new ArrayList<String>(Arrays.asList(csvText.split("\n")));
        if (contents.size() == 0) {
            return false;
        }
        records = new ArrayList<>();
        for (int si = 0; si < contents.size(); ++si) {
            if (si == 0) continue;
            String content = contents.get(si);
            // Splits on every comma with no quote handling, and String.split drops trailing empty
            // fields, so a row ending in blank columns has a smaller size.
            ArrayList<String> item = new ArrayList<String>(Arrays.asList(content.split(",")));

            // && binds tighter than ||, so a row is skipped if it has fewer than 13 fields or if
            // field 1, not field 0, is null or blank.
            if (item.size() < 13 || item.get(1) == null || item.get(1) != null && item.get(1).trim().isEmpty()) {
                Log.e("TW_MailBox", "bypass " + si + " item.size()=" + item.size() + " < 13 || item.get(1) == null");
                continue;
            }
            // Columns 11 and 12 must both be non-blank; rows without them are logged as having no
            // gps data.
            if (item.get(12) == null || item.get(12).trim().isEmpty() || item.get(11) == null || item.get(11).trim().isEmpty()) {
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
            records = ItemSorter.sortItems(ItemType.itemPost, records);
            ItemSorter.setItems(ItemType.itemPost, records);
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
