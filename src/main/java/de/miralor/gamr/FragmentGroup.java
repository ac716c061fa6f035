package de.miralor.gamr;

import android.content.Context;
import android.support.v4.app.Fragment;

import de.miralor.gamr.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-group layout flags; a group's pages are the FragmentChooser constants that point to it.
 */
public enum  FragmentGroup {
    MAIN(true, true),
    WALLET(true, true),
    CONTACT(true, true),
    PROFILE(false, false),
    GAME(false, true),
    INVITE(false, false),
    IMPRINT(false, true);

    public static final FragmentGroup DEFAULT = MAIN;
    private boolean useTabs;
    private boolean tallHeader;

    FragmentGroup(boolean useTabs, boolean tallHeader) {
        this.useTabs = useTabs;
        this.tallHeader = tallHeader;
    }

    public List<String> getPagerTitles(Context c) {
        List<String> titles = new ArrayList<>();
        for (FragmentChooser chooser : FragmentChooser.values()) {
            if (chooser.getFragmentGroup() == this && chooser.isAllowed(c)) {
                // A position past the current size is appended, because add(index, ...) throws
                // when index > size. So pages after a hidden one move up: MAIN with MY_APPS hidden
                // gives 3 titles.
                if (chooser.getPagerPosition() > titles.size()) titles.add(chooser.getTitle(c));
                else titles.add(chooser.getPagerPosition(), chooser.getTitle(c));
            }
        }
        return titles;
    }

    /**
     * Uses the same filter and placement as getPagerTitles, so titles and fragments match by
     * index. A class that cannot be instantiated is logged and skipped.
     */
    public List<Fragment> getFragments(Context c) {
        List<Fragment> fragments = new ArrayList<>();
        for (FragmentChooser chooser : FragmentChooser.values()) {
            if (chooser.getFragmentGroup() == this && chooser.isAllowed(c)) {
                try {
                    if (chooser.getPagerPosition() > fragments.size()) fragments.add(chooser.getFragmentClass().newInstance());
                    else fragments.add(chooser.getPagerPosition(), chooser.getFragmentClass().newInstance());
                } catch (InstantiationException e) {
                    MyLog.error("Could not create new instance of " + chooser.getFragmentClass(), e);
                } catch (IllegalAccessException e) {
                    MyLog.error("Could not access constructor of " + chooser.getFragmentClass(), e);
                }
            }
        }
        return fragments;
    }

    public boolean useTabs() {
        return useTabs;
    }

    public boolean isTallHeader() {
        return tallHeader;
    }
}
