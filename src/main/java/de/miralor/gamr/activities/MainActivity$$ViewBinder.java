package de.miralor.gamr.activities;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.R;

/**
 * Binds the drawer, coin header, tabs, pager and drawer views of activity_main, all required, and
 * sends clicks on the drawer header to openProfile.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.drawer_layout, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.main_header, "field 'header'");
    target.header = finder.castView(view, R.id.main_header, "field 'header'");
    view = finder.findRequiredView(source, R.id.main_coins, "field 'coinsView'");
    target.coinsView = finder.castView(view, R.id.main_coins, "field 'coinsView'");
    view = finder.findRequiredView(source, R.id.main_tabs, "field 'tabs'");
    target.tabs = finder.castView(view, R.id.main_tabs, "field 'tabs'");
    view = finder.findRequiredView(source, R.id.main_pager, "field 'pager'");
    target.pager = finder.castView(view, R.id.main_pager, "field 'pager'");
    view = finder.findRequiredView(source, R.id.drawer_level, "field 'levelView'");
    target.levelView = finder.castView(view, R.id.drawer_level, "field 'levelView'");
    view = finder.findRequiredView(source, R.id.drawer_nickname, "field 'nicknameView'");
    target.nicknameView = finder.castView(view, R.id.drawer_nickname, "field 'nicknameView'");
    view = finder.findRequiredView(source, R.id.drawer_email, "field 'emailView'");
    target.emailView = finder.castView(view, R.id.drawer_email, "field 'emailView'");
    view = finder.findRequiredView(source, R.id.drawer_list, "field 'drawerList'");
    target.drawerList = finder.castView(view, R.id.drawer_list, "field 'drawerList'");
    view = finder.findRequiredView(source, R.id.drawer_header, "method 'openProfile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openProfile();
      }
    });
  }

  /**
   * Clears the fields only. The click listener stays on the drawer header.
   */
  @Override public void unbind(T target) {
    target.drawerLayout = null;
    target.header = null;
    target.coinsView = null;
    target.tabs = null;
    target.pager = null;
    target.levelView = null;
    target.nicknameView = null;
    target.emailView = null;
    target.drawerList = null;
  }
}
