/*
 * Loads a CSV list in the background, parses it into rows and hands the sorted rows to ItemSorter
 * under ItemType.itemATM. readData downloads through fetchFromNetwork at most once per distinct
 * date string while the device is connected. At other times it reuses the text saved in
 * preferences, and it falls back to the bundled asset post_atm when that text is missing or under
 * 100 chars. doInBackground filters the lines into the records field, and onPostExecute sorts and
 * registers them on the UI thread. Status, errors and the outcome are sent to the optional handler
 * as Message what-codes.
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

public class AtmTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    /**
     * Optional status receiver; every send checks it for null, so null only disables the messages.
     */
    private Handler handler;
    private String url;
    /**
     * Rows kept by doInBackground, each an ArrayList of comma-split fields; onPostExecute swaps in
     * the sorted list.
     */
    private ArrayList records;

    public AtmTask(Activity activity, Handler mHandler, String url) {
        this.activity = activity;
        this.handler = mHandler;
        this.url = url;
    }

    /**
     * Does a synchronous OkHttp GET and returns the body. It returns null when the activity is
     * null, the url is blank, the device is offline, the status is not successful, the body is
     * empty, or an exception is thrown. It blocks, which is why it is only reached from
     * doInBackground.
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
            // When offline it shows an error dialog from a string resource and returns null
            // without making a request.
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
            // A connection failure throws here and is handled by the catch below, so result stays
            // null.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String feedback = response.body().string();
                // An empty body is treated like a failure and leaves result null.
                if (!feedback.equals("")) {
                    result = feedback;
                }
            } else {
                // Non-successful responses are logged as "code:message", and null is returned.
                String error = response.code() + ":" + response.message();
                Log.e("TW_MailBox", error);
                response.close();
            }
        } catch (Exception e) {
            // Every exception is logged and sent to the handler with the error what-code and its
            // localized message.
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
     * Picks the CSV text. It fetches only when the device is connected and the trimmed saved date
     * is blank or differs from today's date, ignoring case; otherwise it reads the cache. With no
     * saved date the default "2019-12-20" is compared, so a first run fetches unless today's
     * string equals it.
     */
    private String readData() {
        String savedDate = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_perference_date_ATM", "2019-12-20");
        String newDate = AppUtils.getCurrentDate();

        String csvText = null;
        if (AppUtils.isNetworkConnected(activity)
                && (savedDate == null || savedDate.trim().isEmpty()
                || !savedDate.trim().equalsIgnoreCase(newDate))) {
            csvText = fetchFromNetwork(activity, handler, url);
            // Date and body are saved together, and only for bodies over 100 chars. A failed fetch
            // therefore keeps the old date and is retried on the next run; the saved copy is used.
            if ((csvText != null && !csvText.trim().isEmpty()) && (csvText.length() > 100)) {
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_perference_date_ATM", newDate);
                AppUtils.setPrefString(activity, "TW_MailBox" + "str_json_save_ATM", csvText);
            } else {
                csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_ATM", "");
            }
        } else {
            // Already updated today or offline: the cache is read, or an empty string if nothing
            // is saved, and the saved date is reported.
            csvText = AppUtils.getPrefString(activity, "TW_MailBox" + "str_json_save_ATM", "");
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from local: " + savedDate;
                handler.sendMessage(msg);
            }
        }

        // Text that is null, blank or shorter than 100 chars is replaced by the bundled asset
        // post_atm.
        if (csvText == null || csvText.trim().isEmpty() || csvText.length() < 100) {
            //load from asset
            if (handler != null) {
                Message msg = new Message();
                msg.what = -1862270958;
                msg.obj = "read data from asset.";
                handler.sendMessage(msg);
            }
            csvText = AppUtils.readAssetText(activity, "post_atm");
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

        // Only reached if the asset also gave nothing; it reports "no data" and returns false.
        if (csvText == null || csvText.trim().isEmpty()) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                msg.obj = "error! no data.";
                handler.sendMessage(msg);
            }
            return false;
        }

        // Lines are split on '\n' only; with CRLF text a trailing '\r' remains on each line's last
        // field.
        ArrayList<String> contents = new ArrayList<String>(Arrays.asList(csvText.split("\n")));
        if (contents.size() == 0) {
            return false;
        }
        records = new ArrayList<>();
        for (int si = 0; si < contents.size(); ++si) {
            // Skips the header line at index 0.
            if (si == 0) continue;
            String content = contents.get(si);
            // Fields are split on every comma, without quote handling, and String.split drops
            // trailing empty fields, so a row ending in blank columns has fewer fields.
            ArrayList<String> item = new ArrayList<String>(Arrays.asList(content.split(",")));
            // Needs at least 14 fields and a non-blank first field.
            if (item.size() < 14 || item.get(0) == null || item.get(0).trim().isEmpty()) {
                Log.e("TW_MailBox", "bypass " + si + " item.size()=" + item.size() + " < 14 || item.get(0) == null");
                continue;
            }
            // Columns 6 and 7 must both be non-blank; rows without them are logged as having no
            // gps data.
            if (item.get(7) == null || item.get(7).trim().isEmpty() || item.get(6) == null || item.get(6).trim().isEmpty()) {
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
            records = ItemSorter.sortItems(ItemType.itemATM, records);
            ItemSorter.setItems(ItemType.itemATM, records);
            if (handler != null) {
                Message msg = new Message();
                msg.what = 7340544;
                handler.sendMessage(msg);
            }
        } else {
            Log.e("TW_MailBox", "error! can't read hospital data.");
            if (handler != null) {
                Message msg = new Message();
                msg.what = 7340545;
                handler.sendMessage(msg);
            }
        }
    }

}
