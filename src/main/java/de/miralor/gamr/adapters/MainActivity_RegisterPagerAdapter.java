/*
 * Feeds a ViewPager the fragments of one list in list order, with one page per entry and no page
 * titles.
 */
package de.miralor.gamr.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity_RegisterPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> adapterFragments = new ArrayList<>();

    public MainActivity_RegisterPagerAdapter(FragmentManager fm, List<Fragment> adapterFragments) {
        super(fm);
        // Stores the caller's list itself, so later changes to it reach the pager once the adapter
        // is notified.
        this.adapterFragments = adapterFragments;
    }

    @Override
    public Fragment getItem(int itemNumber) {
        return adapterFragments.get(itemNumber);
    }

    @Override
    public int getCount() {
        return adapterFragments.size();
    }

    /**
     * POSITION_NONE marks every page as changed, so notifyDataSetChanged destroys and recreates
     * all of them.
     */
    @Override
    public int getItemPosition(Object object) {
        // Always reload fragments.
        return POSITION_NONE;
    }
}
