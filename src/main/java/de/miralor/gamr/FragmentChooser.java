package de.miralor.gamr;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import de.miralor.gamr.fragments.MainActivity_ContactFragment;
import de.miralor.gamr.fragments.MainActivity_FAQFragment;
import de.miralor.gamr.fragments.MainActivity_GameFragment;
import de.miralor.gamr.fragments.MainActivity_GamesFragment;
import de.miralor.gamr.fragments.MainActivity_ImprintFragment;
import de.miralor.gamr.fragments.MainActivity_InviteFriendsFragment;
import de.miralor.gamr.fragments.MainActivity_MyAppsFragment;
import de.miralor.gamr.fragments.MainActivity_MyGamesFragment;
import de.miralor.gamr.fragments.MainActivity_PayoutGiftcardsFragment;
import de.miralor.gamr.fragments.MainActivity_PayoutPaypalFragment;
import de.miralor.gamr.fragments.MainActivity_WalletFragment;
import de.miralor.gamr.fragments.profile.MainActivity_ProfileFragment;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * Each constant is one screen: its tab group, its slot in that group's pager, its drawer icon and
 * an optional cohort gate. Declaration order matters, because countDisallowed and countNotInDrawer
 * walk the constants by ordinal.
 */
public enum FragmentChooser {
    /**
     * Arguments: pager title, menu title, fragment class, group, pager position within the group,
     * drawer icon (0 keeps it out of the drawer), cohort permission key (null means always
     * allowed), and the fallback for that key.
     */
    GAMES(R.string.pager_title_games, R.string.pager_title_games, MainActivity_GamesFragment.class, FragmentGroup.MAIN, 0, R.drawable.games, null, true),
    MY_GAMES(R.string.pager_title_my_games, R.string.pager_title_my_games, MainActivity_MyGamesFragment.class, FragmentGroup.MAIN, 1, R.drawable.my_games, null, true),
    WALLET(R.string.pager_title_wallet, R.string.pager_title_wallet, MainActivity_WalletFragment.class, FragmentGroup.MAIN, 2, R.drawable.wallet, null, true),
    MY_APPS(R.string.pager_title_my_apps, R.string.pager_title_my_apps, MainActivity_MyAppsFragment.class, FragmentGroup.MAIN, 3, R.drawable.my_apps, "reward.usage.other.active", false),
    PAYOUT_PAYPAL(R.string.pager_title_payout_paypal, R.string.nav_drawer_title_payout, MainActivity_PayoutPaypalFragment.class, FragmentGroup.WALLET, 0, R.drawable.payout, null, true),
    PAYOUT_GIFTCARDS(R.string.pager_title_payout_giftcards, R.string.pager_title_payout_giftcards, MainActivity_PayoutGiftcardsFragment.class, FragmentGroup.WALLET, 1, 0, null, true),
    FAQ(R.string.pager_title_faq, R.string.pager_title_faq, MainActivity_FAQFragment.class, FragmentGroup.CONTACT, 0, R.drawable.contact, null, true),
    CONTACT(R.string.pager_title_contact, R.string.pager_title_contact, MainActivity_ContactFragment.class, FragmentGroup.CONTACT, 1, 0, null, true),
    PROFILE(R.string.pager_title_profile, R.string.pager_title_profile, MainActivity_ProfileFragment.class, FragmentGroup.PROFILE, 0, 0, null, true),
    INVITE(R.string.pager_title_invite, R.string.pager_title_invite, MainActivity_InviteFriendsFragment.class, FragmentGroup.INVITE, 0, R.drawable.icon_gender, "reward.affiliate.active", false),
    GAME(R.string.pager_title_game, R.string.pager_title_game, MainActivity_GameFragment.class, FragmentGroup.GAME, 0, 0, null, true),
    IMPRINT(R.string.pager_title_imprint, R.string.pager_title_imprint, MainActivity_ImprintFragment.class, FragmentGroup.IMPRINT, 0, R.drawable.ic_link, null, true);

    public static final FragmentChooser DEFAULT = GAMES;
    @StringRes private int titleResource;
    @StringRes private final int menutitleResource;
    private Class<? extends Fragment> fragmentClass;
    private FragmentGroup fragmentGroup;
    private int pagerPosition;
    @DrawableRes private int navgationIcon;
    private String cohortPermissionString;
    private boolean defaultCohortPermission;

    FragmentChooser(@StringRes int titleResource, @StringRes int menuTitleResource, Class<? extends Fragment> fragmentClass, FragmentGroup fragmentGroup, int pagerPosition, int navgationIcon, String cohortPermissionString, boolean defaultCohortPermission) {
        this.titleResource = titleResource;
        this.menutitleResource = menuTitleResource;
        this.fragmentClass = fragmentClass;
        this.fragmentGroup = fragmentGroup;
        this.pagerPosition = pagerPosition;
        this.navgationIcon = navgationIcon;
        this.cohortPermissionString = cohortPermissionString;
        this.defaultCohortPermission = defaultCohortPermission;
    }

    /**
     * Counts constants declared before last that cohort permissions hide; last itself is not
     * counted. For INVITE with MY_APPS hidden the result is 1.
     */
    public static int countDisallowed(Context c, FragmentChooser last) {
        int unallowed = 0;
        for (int i = 0; i < last.ordinal(); i++) {
            if (!values()[i].isAllowed(c)) unallowed++;
        }
        return unallowed;
    }

    /**
     * Counts earlier constants missing from the drawer, either because their icon is 0 or because
     * they are hidden. For FAQ this is 1 (PAYOUT_GIFTCARDS), or 2 if MY_APPS is also hidden.
     */
    public static int countNotInDrawer(Context c, FragmentChooser last) {
        int not = 0;
        for (int i = 0; i < last.ordinal(); i++) {
            if (!values()[i].isInNavDrawer() || !values()[i].isAllowed(c)) not++;
        }
        return not;
    }

    public String getTitle(Context c) {
        return c.getString(titleResource);
    }

    public String getMenuTitle(Context c) {
        return c.getString(menutitleResource);
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public FragmentGroup getFragmentGroup() {
        return fragmentGroup;
    }

    public int getPagerPosition() {
        return pagerPosition;
    }

    /**
     * An icon of 0 doubles as the "not in drawer" flag, so every drawer entry needs a real
     * drawable.
     */
    public boolean isInNavDrawer() {
        return navgationIcon != 0;
    }

    /**
     * Only keyed entries are gated. The default is passed to the lookup as a string, and
     * Boolean.parseBoolean yields true only for "true" (any case), so any other stored value hides
     * the screen.
     */
    public boolean isAllowed(Context c) {
        return cohortPermissionString == null || Boolean.parseBoolean(SharedPreferencesHelper.getCohortPermission(c, cohortPermissionString, String.valueOf(defaultCohortPermission)));
    }

    public int getNavgationIcon() {
        return navgationIcon;
    }
}
