/*
 * A bare settings screen that only inflates its preference hierarchy; the framework's preference
 * views save each change as it is made.
 */
package com.cyvirel.taiwanpostmailbox;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen built from res/xml/preferences.xml; its values live in the default shared
 * preferences that NavigationDrawerFragment reads.
 */
public class PreferencesFromXml extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
