package de.miralor.gamr.dialogfragments;

import android.content.Context;
import android.content.DialogInterface;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;
import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.License;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

/**
 * Class to encapsulate the creation of the licences dialog to show in fragment_imprint
 */
public class FragmentImprint_GamrLicencesDialog {

    /**
     * Prefix of the user-event name logged on dismiss; it is static, so every instance shares it.
     */
    private static String PREFIX = "gamr_licences_dialog";

    private Notices notices;
    private DialogInterface dialogInterface;

    public FragmentImprint_GamrLicencesDialog() {
        // Any failure while building is logged and swallowed, so construction always succeeds.
        // notices then holds only the entries added before the failure, or stays null if the
        // Notices constructor itself threw.
        try {
            this.notices = new Notices();


            notices.addNotice(new Notice("support-v4", "http://developer.android.com/tools/support-library/index.html", "", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("appcompat-v7", "https://developer.android.com/intl/zh-cn/tools/support-library/features.html#v7-appcompat", "", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("cardview-v7", "https://developer.android.com/intl/zh-cn/tools/support-library/features.html#v7-cardview", "", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("recyclerview-v7", "https://developer.android.com/intl/zh-cn/tools/support-library/features.html#v7-recyclerview", "", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("google-play-services", "https://developers.google.com/android/", "", new ApacheSoftwareLicense20()));
            // This licence is not shipped with the dialog library, so it is built here. Its name,
            // version and URL are fixed strings, and its text comes from a raw resource through
            // the inherited getContent helper.
            notices.addNotice(new Notice("facebook-android-sdk", "https://developers.facebook.com/docs/android", "", new License() {
                @Override
                public String getName() {
                    return "Facebook Platform License";
                }

                @Override
                public String readSummaryTextFromResources(Context context) {
                    // Summary and full text read the same resource, so the dialog shows the whole
                    // licence in both places.
                    return getContent(context, R.raw.facebook_licence);
                }

                @Override
                public String readFullTextFromResources(Context context) {
                    return getContent(context, R.raw.facebook_licence);
                }

                @Override
                public String getVersion() {
                    return "1.0";
                }

                @Override
                public String getUrl() {
                    return "https://github.com/facebook/facebook-android-sdk/blob/master/LICENSE.txt";
                }
            }));
            // Same resource-backed pattern, but with empty name and version, so only the resource
            // text and the URL identify the licence.
            notices.addNotice(new Notice("ormlite", "http://ormlite.com/", "", new License() {
                @Override
                public String getName() {
                    return "";
                }

                @Override
                public String readSummaryTextFromResources(Context context) {
                    return getContent(context, R.raw.ormlite_licence);
                }

                @Override
                public String readFullTextFromResources(Context context) {
                    return getContent(context, R.raw.ormlite_licence);
                }

                @Override
                public String getVersion() {
                    return "";
                }

                @Override
                public String getUrl() {
                    return "https://github.com/j256/ormlite-core";
                }
            }));
            notices.addNotice(new Notice("jsoup", "http://jsoup.org/", "Copyright \u00a9 2009 - 2013 Jane Example (jane@mail.example)", new MITLicense()));
            notices.addNotice(new Notice("parallaxscroll", "https://github.com/nirhart/ParallaxScroll", "", new MITLicense()));
            // Another resource-backed licence, with its own raw text file and URL.
            notices.addNotice(new Notice("libwebp", "https://developers.google.com/speed/webp/", "", new License() {
                @Override
                public String getName() {
                    return "";
                }

                @Override
                public String readSummaryTextFromResources(Context context) {
                    return getContent(context, R.raw.libwebp_licence);
                }

                @Override
                public String readFullTextFromResources(Context context) {
                    return getContent(context, R.raw.libwebp_licence);
                }

                @Override
                public String getVersion() {
                    return "";
                }

                @Override
                public String getUrl() {
                    return "http://www.webmproject.org/license/software/";
                }
            }));
            // Same pattern again, reading its own raw resource for both summary and full text.
            notices.addNotice(new Notice("Bolts-android", "https://github.com/BoltsFramework/Bolts-Android", "", new License() {
                @Override
                public String getName() {
                    return "";
                }

                @Override
                public String readSummaryTextFromResources(Context context) {
                    return getContent(context, R.raw.bolts_licence);
                }

                @Override
                public String readFullTextFromResources(Context context) {
                    return getContent(context, R.raw.bolts_licence);
                }

                @Override
                public String getVersion() {
                    return "";
                }

                @Override
                public String getUrl() {
                    return "https://github.com/BoltsFramework/Bolts-Android/blob/master/LICENSE";
                }
            }));
            notices.addNotice(new Notice("Support-Annotations", "https://developer.android.com/intl/zh-cn/tools/support-library/features.html#annotations", "", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Butterknife", "https://github.com/JakeWharton/butterknife", "", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Tour Guide", "https://github.com/worker8/TourGuide", "", new MITLicense()));
        } catch (Throwable t) {
            MyLog.error("Error create FragmentImprint_GamrLicencesDialog", t);
        }
    }

    /**
     * c is final because the dismiss listener uses it for logging. setIncludeOwnLicense(true)
     * makes the library list its own licence alongside these notices. The listener is attached to
     * the built dialog before showAppCompat displays it, so any way of closing the dialog logs the
     * event.
     */
    public void show(final Context c) {
        new LicensesDialog.Builder(c)
                .setNotices(notices)
                .setIncludeOwnLicense(true)
                .build()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MyLog.logUserEvent(PREFIX + "_show_on_dismiss__user_closed_licences_dialog", c);
                    }
                })
                .showAppCompat();
    }

}
