/*
 * Classifies share-target apps by package name. isAllowed rejects anything on blackList, and the
 * two HTML lists say whether an app can take full or partial HTML content. The lists are public
 * and mutable, so entries added at runtime change these answers.
 */
package de.miralor.gamr.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteFriendsUtils {
    private static final String WHATS_APP = "com.whatsapp";
    private static final String FACEBOOK_MESSENGER = "com.facebook.orca";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String GOOGLE_PLUS = "com.google.android.apps.plus";
    private static final String GOOGLE_MAIL = "com.google.android.gm";
    private static final String BLOCKED_APP = "app.to.block";

    public static final List<String> blackList = new ArrayList<>(Arrays.asList(
            BLOCKED_APP
    ));

    public static final List<String> fullHtmlList = new ArrayList<>(Arrays.asList(
            GOOGLE_MAIL
    ));

    public static final List<String> partlyHtmlList = new ArrayList<>(Arrays.asList(
            GOOGLE_PLUS
    ));

    /**
     * Any package not in blackList is allowed, including null.
     */
    public static boolean isAllowed(String appString) {
        return !blackList.contains(appString);
    }

    public static boolean canSendFullHTML(String appString) {
        return fullHtmlList.contains(appString);
    }

    public static boolean canSendPartlyHTML(String appString) {
        return partlyHtmlList.contains(appString);
    }
}
