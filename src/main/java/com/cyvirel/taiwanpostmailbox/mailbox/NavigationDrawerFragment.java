package com.cyvirel.taiwanpostmailbox.mailbox;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import mailbox.ListItemAdapter;

import app.utils.AppUtils;
import app.utils.Formats;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Set only when onCreate receives saved state; it suppresses the first-use auto-open in setUp.
     */
    private boolean savedStateRestored;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    private ListView drawerList;
    private View containerView;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Whether the user has already opened the drawer once.
     */
    private boolean drawerLearned;
    /**
     * -1 means nothing is selected; setUp and selectItem store only non-negative positions.
     */
    private int currentPosition = -1;
    private ListItemAdapter adapter;

    /**
     * Close the drawer.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(containerView);
        }
    }

    /**
     * @return true if the drawer is open.
     */
    public boolean isDrawerOpen() {
        return (drawerLayout != null && drawerLayout.isDrawerOpen(containerView));
    }

    /**
     * Open the drawer.
     */
    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(containerView);
        }
    }

    /**
     * Sets up the drawer list and its toggle.
     *
     * @param fragmentId   id to the current fragment
     * @param drawerLayout current DrawerLayout.
     * @param position     position
     * @param closeDrawer  whether the drawer should be closed after set up
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int position, boolean closeDrawer) {
        // A negative position keeps the current value, e.g. the one restored in onCreate.
        if (position >= 0) {
            currentPosition = position;
        }

        // read the list from string array, construct the drawer list
        final String[] myArray = getResources().getStringArray(2130903043);
        for (int i = 0; i < myArray.length; i++) {
            // Numbers entries from 1, e.g. " Post " at index 0 becomes "(1) Post"; trim affects
            // only the end, since the text now starts with "(".
            myArray[i] = ("(" + (i + 1) + ")" + myArray[i]).trim();
        }

        // Copied because Arrays.asList returns a fixed-size list backed by the array.
        ArrayList<String> myList = new ArrayList<String>(Arrays.asList(myArray));
        adapter = new ListItemAdapter(getActivity(), myList);
        drawerList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (currentPosition >= 0) {
            drawerList.setItemChecked(currentPosition, true);
            drawerList.setSelection(currentPosition);
            adapter.setSelectedPosition(currentPosition);
        }

        // Must be set before any openDrawer or closeDrawer call, since they all pass
        // containerView.
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(2131230877, GravityCompat.START);
        // set up the ActionBarDrawerToggle.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                null,
                2131886333, 2131886332) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) return;

                getActivity().invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;

                // Remember that the user has seen the drawer.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }

                getActivity().invalidateOptionsMenu();
                syncState();
            }
        };

        if (currentPosition >= 0) {
            // show the selected menu item
            adapter.setSelectedPosition(currentPosition);
            drawerList.setItemChecked(currentPosition, true);
            drawerList.setSelection(currentPosition);
            drawerList.smoothScrollToPosition(currentPosition);
        }

        drawerToggle.syncState();
        // Opens immediately only on first use without restored state, and only if closing wasn't
        // requested or nothing is selected.
        if ((!closeDrawer || currentPosition < 0) && !drawerLearned && !savedStateRestored) {
            // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
            // per the navigation drawer design guidelines.
            drawerLayout.openDrawer(containerView);
        }

        // Close or open the drawer as requested once the layout is ready.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                if (closeDrawer) {
                    closeDrawer();
                } else {
                    openDrawer();
                }
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // indicate that this fragment would ever add items to the action bar, so that the onCreateOptionsMenu() is called
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the hosting activity lacks the interface, instead of at the
            // first selection.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration to the drawer toggle
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);

        // retrieve selected item(so far) in saved instance state
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            savedStateRestored = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerList = (ListView) inflater.inflate(2131492920, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Without a location, clicks only show a toast and the selection never changes.
                if (Formats.currentLocation == null) {
                    // no current location data, give alarm.
                    AppUtils.showToast(getActivity(), false, "please enable gps.");
                    return;
                }
                // drawer item is clicked now, update the contents of the page.
                selectItem(position, true);
                // selectItem may reject the position; this restores the highlight to the stored
                // position.
                adapter.setSelectedPosition(currentPosition);
            }
        });
        return drawerList;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem never calls into a detached activity.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the drawer toggle handle the item first.
        if (drawerToggle == null) return false;
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A saved -1 is restored in onCreate as "nothing selected".
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    /**
     * @param position position
     * @param closeDrawer whether to close the drawer first
     */
    private synchronized void selectItem(int position, boolean closeDrawer) {
        // The drawer closes even when the position is then rejected as negative or unchanged.
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(containerView);
        }
        // Reselecting the current item or passing a negative position changes nothing, and
        // callbacks are not notified.
        if (position < 0 || position == currentPosition)
            return;
        if (null == adapter) return;

        currentPosition = position;
        if (drawerList != null) {
            drawerList.setSelection(position);
            adapter.setSelectedPosition(currentPosition);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(currentPosition);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         * @param position position
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
