/*
 * Supplies a ViewPager with three pages, building a new fragment for each position and titling it
 * from the matching entry of TAB_TITLES. The page count is that array's length.
 */
package com.brabedor.marco.serialesimv2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The three tabs of MainActivity, in order: serial, contacts, about.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * The order must match the cases in getItem, since titles and fragments are looked up by the
     * same position.
     */
    private static final int[] TAB_TITLES = {R.string.tab_serial, R.string.tab_contacts, R.string.tab_about};
    private Context mContext;

    public SectionsPagerAdapter(FragmentManager fm, Context mContext) {
        super(fm);
        this.mContext = mContext;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new SerialFragment();
            case 1:
                return new ContactsFragment();
            // Any position other than 0 or 1 yields AboutFragment; getCount keeps positions within
            // 0 to 2.
            default:
                return new AboutFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
