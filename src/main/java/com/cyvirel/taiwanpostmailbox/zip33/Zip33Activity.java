/*
 * Hosts the three zip tabs in a ViewPager tied to a TabLayout. A tab registers itself through
 * setActiveFragment, and archiveCallback passes MailArchiveTask's load result on to it.
 * onResultShown lets a tab dismiss the soft keyboard.
 */
package com.cyvirel.taiwanpostmailbox.zip33;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvirel.taiwanpostmailbox.R;
import com.google.android.material.tabs.TabLayout;

import app.core.AdManager;
import app.mailbox.TabPagerAdapter;

/**
 * 3+3 zip look-up: the three tabs of TabPagerAdapter and the banner below them.
 */
public class Zip33Activity extends AppCompatActivity {

    /**
     * Implemented by each tab; told when the zip table has been loaded.
     */
    public interface FragmentResultListener {
        void onFragmentResult(int requestCode, int resultCode);
    }

    /**
     * Null until a tab registers; messages that arrive while it is null are dropped.
     */
    private FragmentResultListener activeFragment;

    /**
     * Receives MailArchiveTask's report and hands it to the shown tab.
     */
    public final Handler archiveCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || activeFragment == null) {
                return;
            }
            // msg.what is not checked: any message is forwarded as request 7340546 with its arg1,
            // which MailArchiveTask sets to RESULT_OK or RESULT_CANCELED.
            activeFragment.onFragmentResult(7340546, msg.arg1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zip33);

        ViewPager pager = findViewById(R.id.zip33_pager);
        // With this behaviour only the visible tab is moved to resumed, and the others stop at
        // started.
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, this));
        ((TabLayout) findViewById(R.id.zip33_tabs)).setupWithViewPager(pager);

        AdManager.showBanner(this, findViewById(R.id.zip33_banner), false);
    }

    public void setActiveFragment(FragmentResultListener listener) {
        activeFragment = listener;
    }

    /**
     * Hides the soft keyboard so the result shows.
     */
    public void onResultShown() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
