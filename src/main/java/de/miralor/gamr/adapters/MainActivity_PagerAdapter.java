/*
 * Supplies a ViewPager with fragments and their tab titles from two parallel lists, where index i
 * of adapterStrings titles the fragment at index i. The page count comes from the titles list, so
 * both lists must have the same length.
 */
package de.miralor.gamr.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity_PagerAdapter extends FragmentStatePagerAdapter {

  private List<String> adapterStrings = new ArrayList<>();
  private List<Fragment> adapterFragments = new ArrayList<>();

  public MainActivity_PagerAdapter(FragmentManager fm, List<String> adapterStrings,
      List<Fragment> adapterFragments) {
    super(fm);
    this.adapterStrings = adapterStrings;
    this.adapterFragments = adapterFragments;
  }

  @Override public Fragment getItem(int itemNumber) {
    return adapterFragments.get(itemNumber);
  }

  @Override public int getCount() {
    return adapterStrings.size();
  }

  @Override public CharSequence getPageTitle(int position) {
    return adapterStrings.get(position);
  }

  /**
   * POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so all pages
   * are rebuilt instead of kept.
   */
  @Override public int getItemPosition(Object object) {
    // Always reload fragments
    return POSITION_NONE;
  }
}
