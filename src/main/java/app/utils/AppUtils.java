/*
 * Static helpers for an Android Activity: reading gzip-compressed text assets, checking the
 * network, reading and writing one private SharedPreferences file, and showing dialogs, snackbars
 * and toasts. Each UI helper first checks that the activity exists and is not finishing, then
 * posts its work through runOnUiThread, so callers may use these helpers from any thread.
 * runIfUrlReachable depends on that, because it reports failures from its worker thread through
 * showErrorDialog. runIfUrlReachable and showUpdateDialog first call isNetworkConnected and show
 * the same string resource when there is no connection. Displayed text is looked up by raw integer
 * resource ids.
 */
package app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Xml;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/**
 * Abstract and made only of static methods, so it is never instantiated here.
 */
public abstract class AppUtils {

    public static boolean isPortrait(final Activity activity) {
        // A null or finishing activity counts as portrait, so callers get a default answer instead
        // of a crash.
        if (activity == null || activity.isFinishing()) return true;
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    // Runs the callback on a background thread when the url answers with a 2xx or 3xx status
    public static void runIfUrlReachable(final Activity activity, final String url, final Callable callback) {

        // has internet connection?
        if (activity == null || url == null || url.trim().isEmpty()) return;
        // This check runs on the caller's thread before the worker starts. With no connection an
        // error dialog is shown and the callback never runs.
        if (!isNetworkConnected(activity)) {
            showErrorDialog(activity, activity.getString(2131886335));
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    final HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
                    // getResponseCode sends the request and blocks until the status arrives, which
                    // is why this runs off the UI thread. The response body is never read.
                    final int responseCode = connection.getResponseCode();
                    connection.disconnect();

                    // For example, 200 or 302 runs the callback, while 404 shows "fail: 404". The
                    // callback runs on this worker thread, not the UI thread.
                    if (responseCode >= 200 && responseCode < 400) {
                        callback.call();
                    } else {
                        showErrorDialog(activity, "fail: " + responseCode);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    showErrorDialog(activity, "error: " + e.getLocalizedMessage());
                }
            }
        }.start();

    }


    public static String readAssetText(final Activity activity, final String textFileName) {
        // Plain text assets also go through the gzip reader, so the named asset must be
        // gzip-compressed. It is decoded as UTF-8, and each line is trimmed.
        return readGzipAsset(activity, textFileName, false, true);
    }

    /**
     * Returns null for a null or blank name, a missing AssetManager, or any failure while opening,
     * decompressing or decoding. The exception is logged and ret stays null.
     */
    public static String readGzipAsset(final Activity activity, final String assetFileName, final boolean nativeBig5Encoding, final boolean trimEachLine) {

        if (activity == null || assetFileName == null || assetFileName.trim().isEmpty())
            return null;

        final AssetManager assets = activity.getAssets();
        if (assets == null) return null;

        // The enum constant's underscore is replaced with a hyphen to build the charset name UTF-8
        // that InputStreamReader accepts.
        final String encoding = nativeBig5Encoding ? "big5" : Xml.Encoding.UTF_8.toString().replace('_', '-');

        InputStream assetStream = null;
        GZIPInputStream gzipStream = null;
        InputStreamReader isr = null;

        String ret = null;
        try {
            assetStream = assets.open(assetFileName);
            gzipStream = new GZIPInputStream(assetStream);
            isr = new InputStreamReader(gzipStream, encoding);

            final BufferedReader br = new BufferedReader(isr);
            final StringBuilder sb = new StringBuilder();
            String s;
            // readLine strips line terminators. With trimming, the lines "  a " and " b" give
            // "a\nb\n". Without trimming they are joined with no separator, giving "a  b".
            while ((s = br.readLine()) != null) {
                if (trimEachLine) {
                    sb.append(s.trim() + "\n");
                } else {
                    sb.append(s);
                }
            }
            // The finally block closes the stream chain again in case an exception skipped this
            // line.
            br.close();
            ret = sb.toString();

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed from outermost to innermost. If any close throws, the method
            // returns null even when text was already read.
            try {
                if (isr != null) isr.close();
                if (gzipStream != null) gzipStream.close();
                if (assetStream != null) assetStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
                return null;
            }

        }
        return ret;
    }

    public static String getCurrentDate() {
        // Gives a four-digit year and two-digit month and day joined by hyphens, using the default
        // locale and the device's default time zone.
        final SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final Date today = new Date();
        return fmtOut.format(today);
    }

    /**
     * The activity must not be null. A missing package or a NoSuchMethodError falls back to "0.0".
     */
    public static String getAppVersion(final Activity activity) {
        final PackageManager pm = activity.getPackageManager();

        try {
            final PackageInfo pkgInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            return pkgInfo.versionName;

        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodError e) {
            e.printStackTrace();
        }

        return "0.0";
    }

    /**
     * Returns true as soon as any network reported by ConnectivityManager is in CONNECTED state.
     * It returns false when the service is unavailable, the list is null, or no entry is
     * connected.
     */
    public final static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectMgr == null) {
            return false;
        } else {
            final NetworkInfo[] netInfo = connectMgr.getAllNetworkInfo();
            if (netInfo == null) return false;

            // For example, a disconnected Wi-Fi entry followed by a connected mobile entry still
            // returns true at the second entry.
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * All four preference helpers share the private file "pref_TW_MailBox". Reading a key stored
     * as a different type makes SharedPreferences throw ClassCastException.
     */
    public static String getPrefString(final Activity activity, final String key, final String defaultValue) {
        // A null activity yields null, not defaultValue.
        if (activity == null) return null;
        final SharedPreferences perf = activity.getSharedPreferences("pref_TW_MailBox", Context.MODE_PRIVATE);
        return perf.getString(key, defaultValue);
    }

    public static int getPrefInt(final Activity activity, final String key, final int defaultValue) {
        // A null activity yields -1 whatever defaultValue is, so callers cannot tell it apart from
        // a stored -1.
        if (activity == null) return -1;
        final SharedPreferences perf = activity.getSharedPreferences("pref_TW_MailBox", Context.MODE_PRIVATE);
        return perf.getInt(key, defaultValue);
    }

    public static void setPrefInt(final Activity activity, final String key, final int val) {
        if (activity == null) return;
        final SharedPreferences perf = activity.getSharedPreferences("pref_TW_MailBox", Context.MODE_PRIVATE);
        if (perf == null) return;

        final SharedPreferences.Editor editor = perf.edit();
        editor.putInt(key, val);
        // commit writes to disk synchronously on the calling thread. Its success result is
        // ignored.
        editor.commit();
    }

    public static void setPrefString(final Activity activity, final String key, final String val) {
        // Unlike setPrefInt, this also skips the write while the activity is finishing.
        if (activity == null || activity.isFinishing()) return;
        final SharedPreferences.Editor editor = activity.getSharedPreferences("pref_TW_MailBox", Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.commit();
    }


    public static final void showAboutDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        // The text is "v" plus the version name, followed by string resources separated by single
        // or double newlines.
        final String info = "v" + getAppVersion(activity) + "\n"
                + activity.getString(2131886123) + ".\n"
                + activity.getString(2131886126) + "\n"
                + activity.getString(2131886170) + "\n\n"
                + activity.getString(2131886112) + "\n\n"
                + activity.getString(2131886401) + "\n"
                + activity.getString(2131886398) + "\n\n"
                + activity.getString(2131886113) + "\n"
                + activity.getString(2131886399) + "\n"
                + activity.getString(2131886400) + "\n\n";


        final TextView view = new TextView(activity);
        view.setPadding(50, 50, 50, 50);
        view.setTypeface(null, Typeface.BOLD);
        // Email addresses inside the text become tappable links.
        view.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        view.setText(info);
        view.setTextAppearance(android.R.style.TextAppearance_Medium);

        // The dialog is posted to the UI thread, and its single button only dismisses it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(2131886255)
                        .setIcon(2131689472)
                        .setView(view)
                        .setPositiveButton(2131886418, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogX, final int which) {
                                dialogX.dismiss();
                            }
                        })
                        .show();
            }
        });


    }


    /**
     * Same as showAlertWithOptions with the positive-button label swap turned off.
     */
    public static void showAlert(final Activity activity, final boolean noPositiveBtn, final boolean finishIfOkClick, final String message) {
        showAlertWithOptions(activity, noPositiveBtn, finishIfOkClick, false, message);
    }

    /**
     * Buttons depend on the flags. noPositiveBtn adds a neutral button with no listener, which
     * only dismisses. finishIfOkClick or swapPositiveAndNegative adds a positive button that
     * finishes the activity, and swapPositiveAndNegative only changes its label. For example,
     * (true,false,false) shows only the neutral button, and (false,false,false) shows a message
     * with no buttons.
     */
    public static void showAlertWithOptions(final Activity activity, final boolean noPositiveBtn, final boolean finishIfOkClick, final boolean swapPositiveAndNegative, final String message) {
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Checked again because the activity may start finishing between posting and
                // running.
                if (activity != null && !activity.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setMessage(message);
                    if (noPositiveBtn) {
                        builder.setNeutralButton(2131886396, null);
                    }
                    if (finishIfOkClick || swapPositiveAndNegative) {
                        builder.setPositiveButton(
                                (swapPositiveAndNegative ?
                                        2131886392
                                        : 2131886258),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Guards against the activity already finishing by the
                                        // time the button is tapped.
                                        if (activity != null && !activity.isFinishing()) {
                                            activity.finish();
                                        }
                                    }
                                }
                        );
                    }

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    /**
     * An untitled dialog with a single dismiss button.
     */
    public static void showErrorDialog(final Activity activity, final String msg) {
        showTitledDialog(activity, null, msg);
    }


    public static void showTitledDialog(final Activity activity, final String title, final String msg) {
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // A null or empty title leaves the dialog untitled. A whitespace-only title
                    // passes this check and is set as an empty string after trim.
                    if (title != null && !title.isEmpty()) {
                        builder.setTitle(title.trim());
                    }

                    builder.setMessage(msg);
                    // A null listener means the button only dismisses the dialog.
                    builder.setPositiveButton(2131886418, null);

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    public static void showSnackbar(final Activity activity, final String msg, final RelativeLayout rootView) {
        // Blank messages are dropped before anything is posted.
        if (activity == null || activity.isFinishing() || msg == null || msg.trim().isEmpty()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a root view there is no anchor for a Snackbar, so a short toast is shown
                // instead.
                if (rootView == null) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                Snackbar.make(rootView, msg, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShortToast(final Activity activity, final String msg) {
        showToast(activity, false, msg);
    }

    /**
     * isLong picks LENGTH_LONG over LENGTH_SHORT. Blank messages are ignored, and exceptions from
     * Toast are logged, not thrown.
     */
    public static void showToast(final Activity activity, final boolean isLong, final String msg) {
        if (activity == null || activity.isFinishing() || msg == null || msg.trim().isEmpty()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    try {
                        if (msg == null) return;

                        int len;
                        if (isLong) len = Toast.LENGTH_LONG;
                        else len = Toast.LENGTH_SHORT;
                        Toast.makeText(activity, msg, len).show();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * URLs shorter than four characters are ignored. With no connection an error dialog is shown
     * instead.
     */
    public static void showUpdateDialog(final Activity activity, final String fullUrl, final String msg
            , final boolean clickCancelToKill, final boolean clickOkToKill) {
        if (activity == null || activity.isFinishing() || fullUrl == null || fullUrl.length() <= 3) return;

        // no internet connection? then warning user
        if (!isNetworkConnected(activity)) {
            showErrorDialog(activity, activity.getString(2131886335));
            return;
        }

        final String url;
        if (fullUrl.startsWith("http://") || fullUrl.startsWith("https://")) {
            url = fullUrl;
        } else {
            url = "https://" + fullUrl;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

                alertDialog.setTitle(activity.getString(2131886259));
                // The message is msg, a blank line, then a parenthesized resource string. A null
                // msg leaves only the parenthesized part.
                String info = "(" + activity.getString(2131886446) + ")";

                if (msg != null) info = msg + "\n\n" + info;

                alertDialog.setMessage(info);

                // With clickOkToKill, the neutral button cancels the dialog and finishes the
                // activity.
                if (clickOkToKill) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(2131886258), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                            activity.finish();
                        }
                    });
                }

                // The label is two resource strings joined by a comma. Tapping it opens the URL
                // with ACTION_VIEW, and failures such as no matching activity are logged.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(2131886433) + "," + activity.getString(2131886259), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            if (activity == null || activity.isFinishing() || url == null || url.length() <= 3) return;

                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            activity.startActivity(intent);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // With clickCancelToKill, the negative button only cancels the dialog, and the
                // activity keeps running.
                if (clickCancelToKill) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(2131886416), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    });
                }

                // Buttons that were never set are not shown, so the dialog has one to three
                // buttons.
                alertDialog.show();
            }
        });

    } // end of AppUtils.showUpdateDialog()

}
