/*
 * Supplies a view pager with three tabs: getItem creates a fresh fragment for each position,
 * passing that position along, and getPageTitle reads the matching title from string resources.
 */
package app.mailbox;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.zip.AddressZipFragment;
import app.zip.CascadeZipFragment;
import app.zip.ZipCodeFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * The length of this array sets the page count, so its order must match the positions in
     * getItem.
     */
    private final static int[] titleResIds = new int[]{R.string.tab_main_tab_first, R.string.tab_main_tab_second, R.string.tab_main_tab_third};
    private final Context context;

    public TabPagerAdapter(FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        this.context = context;
    }

    @Override
    public int getCount() {
        return titleResIds.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return CascadeZipFragment.newInstance(position);

            case 1:
                return ZipCodeFragment.newInstance(position);

            case 2:
                return AddressZipFragment.newInstance(position);
        }

        // A position outside 0 to 2 falls back to the first tab's fragment type.
        return CascadeZipFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array is indexed directly, so position must lie within 0 to 2.
        return context.getResources().getString(titleResIds[position]);
    }
}
