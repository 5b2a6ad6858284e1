/*
 * Home is the start screen: a tap on a chooser view is routed by its view id to a list of one item
 * category, a zip-code screen, an image viewer, or a reachability check of a web address. onCreate
 * starts an update check and shows an ad view. The options menu offers exit and an about dialog. A
 * private Handler shows alert text carried by messages with one code, and onPause clears anything
 * still queued on it.
 */
package com.cyvirel.taiwanpostmailbox;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvirel.taiwanpostmailbox.func.viewer.ImageViewActivity;
import com.cyvirel.taiwanpostmailbox.mailbox.MainListActivity;
import com.cyvirel.taiwanpostmailbox.zip33.Zip33Activity;

import app.utils.AppUtils;
import app.utils.ItemType;

import app.core.AdManager;

import app.core.UpdateChecker;

import java.util.concurrent.Callable;

/**
 * 主要主畫面程式
 */
public class Home extends AppCompatActivity {
    /**
     * Created with the activity and never replaced, so onPause and handleMessage always work on
     * the same queue.
     */
    private final MessageHandler handler = new MessageHandler();

    /**
     * 變更頁面
     *
     * @param v 要變更的內容
     */
    public void goto_new_item(View v) {
        Intent intent = new Intent();
        // Cases come in pairs: both view ids of a pair lead to the same destination. An id
        // matching no case reaches default and nothing is started.
        switch (v.getId()) {
            case 2131296835:
            case 2131296527: // 主頁面選擇 -> 郵筒資訊
                // The category travels in the "str_item_type" extra, so the five cases that follow
                // all open the same MainListActivity class and differ only in the ItemType they
                // pass.
                intent.putExtra("str_item_type", ItemType.itemMailBox);
                intent.setClass(this, MainListActivity.class);
                break;

            case 2131296528:
            case 2131296838: // 主頁面選擇 -> 郵局資訊
                intent.putExtra("str_item_type", ItemType.itemPost);
                intent.setClass(this, MainListActivity.class);
                break;

            case 2131296525:
            case 2131296831: // 主頁面選擇 -> ATM資訊
                intent.putExtra("str_item_type", ItemType.itemATM);
                intent.setClass(this, MainListActivity.class);
                break;

            case 2131296526:
            case 2131296833: // 主頁面選擇 -> 智取提物櫃資訊
                intent.putExtra("str_item_type", ItemType.itemiBox);
                intent.setClass(this, MainListActivity.class);
                break;

            case 2131296524:
            case 2131296830: // 主頁面選擇 -> 委託代理商資訊
                intent.putExtra("str_item_type", ItemType.itemAgency);
                intent.setClass(this, MainListActivity.class);
                break;

            case 2131296845:
            case 2131296533:
                // Unlike the categories above, this case opens Zip33Activity, though it still sets
                // the same extra key.
                intent.putExtra("str_item_type", ItemType.itemZip33);
                intent.setClass(this, Zip33Activity.class);
                break;

            case 2131296839:
            case 2131296529:
                intent.putExtra("str_item_type", ItemType.itemZip3);
                intent.setClass(this, ImageViewActivity.class);
                break;

            case 2131296840: // 主頁面選擇 -> 連結到郵遞區號查詢網站
            case 2131296530:
                final String URL = "https://www.post.gov.tw/post/internet/SearchZone";
                // The address and a callback go to AppUtils.runIfUrlReachable. When the callback
                // runs, it shows a dialog built from that address and a string resource.
                AppUtils.runIfUrlReachable(this, URL, new Callable<Void>() {
                    @Override
                    public Void call() {
                        String message = getString(2131886205);
                        AppUtils.showUpdateDialog(Home.this, URL, message, true, false);
                        return null;
                    }
                });
                // Returns early because no activity is started here, so the shared flag-and-start
                // code below is skipped.
                return;

            default:
                return;
        }

        // setFlags replaces any flags the intent already had rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492894);

        // Initialize the default action bar.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme gives the activity no action bar, so the
        // title setting is skipped then.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // 新版本檢查
        UpdateChecker task = new UpdateChecker(this);
        // Runs on every onCreate, so the check repeats each time the activity is recreated, for
        // example after a rotation that is not handled in onConfigurationChanged.
        task.execute();

        // Ads
        AdManager.showAdView(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131623936, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button and one menu entry both close this screen.
            case android.R.id.home:
            case 2131296581:
                // 結束
                finish();
                break;

            case 2131296580:
                // 關於本程式
                AppUtils.showAboutDialog(this);
                break;
        }

        // Returns super's result even for items handled above, so the return value does not tell
        // whether this method acted on the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeCallbacksAndMessages(null) drops every pending message and callback, so an alert
        // queued before the pause is discarded instead of shown later.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Messages that arrive once the activity is finishing are logged and dropped, so no
            // alert is opened on a closing window.
            if (Home.this != null && Home.this.isFinishing()) {
                Log.e("TW_MailBox", "bypass because this activity was finished.");
                return;
            }

            switch (message.what) {
                case 152043537: {// show dialog window
                    // A message with a null obj is ignored. Any obj that is not a String throws a
                    // ClassCastException at the cast.
                    if (message.obj != null) {
                        AppUtils.showAlert(Home.this, true, false, (String) message.obj);
                    }
                    break;

                }

                default:
                    // Any other code goes to Handler's default handling.
                    super.handleMessage(message);
                    break;
            }
        }
    }
}
