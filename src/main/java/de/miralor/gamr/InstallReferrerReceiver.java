package de.miralor.gamr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This class receives the install referrer for the app.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String PREFIX = "install_referer_receiver";

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Logging config is loaded first so that the debug calls below honour it.
        MyLog.loadConfig(context);

        // This replaces the process-wide default handler, affecting every thread and not just this
        // receiver.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));

        MyLog.debug("INSTALL_REFERRER received");
        Bundle extras = intent.getExtras();

        Uri data = intent.getData();

        String referer = "";
        String campaign = "";
        if (data != null) {
            // getQueryParameterNames exists only from API 11. Both branches fall back to
            // everything after the first '=', or to the whole URI when there is none, since
            // indexOf returns -1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                if (data.getQueryParameterNames().contains("referrer")) {
                    referer = data.getQueryParameter("referrer");
                } else {
                    String uri = data.toString();
                    referer = uri.substring(uri.indexOf("=") + 1);
                }
            } else {
                if (data.getQueryParameter("referrer") != null)
                    referer = data.getQueryParameter("referrer");
                else {
                    String uri = data.toString();
                    referer = uri.substring(uri.indexOf("=") + 1);
                }
            }
        }

        // The extra is read only when the data URI produced nothing.
        if ((referer == null || referer.isEmpty()) && extras != null && extras.containsKey("referrer")) {
            referer = extras.getString("referrer");
        }

        if ((referer == null || referer.isEmpty())) {
            campaign = "no_campaign";
        } else {
            try {
                // Decoding first turns encoded separators into real ones:
                // "utm_campaign%3Dspring%26x%3D1" splits into "utm_campaign=spring" and "x=1",
                // giving campaign "spring". Any key containing "campaign" matches, and the last
                // match wins.
                referer = URLDecoder.decode(referer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                MyLog.warn("Charset UTF-8 not supported for URL-decoding.");
            } catch (IllegalArgumentException e) {
                // A '%' that starts no escape, as in "utm_campaign=save_20%": the referrer is
                // read as it came.
            }
            String[] tokens = referer.split("&");

            for (String token : tokens) {
                String[] params = token.split("=");
                String key = params[0];
                if (key.contains("campaign") && params.length > 1) {
                    campaign = params[1];
                }
            }
        }

        MyLog.debug("INSTALL_REFERRER Campaign: " + campaign);
        if (campaign != null && !campaign.isEmpty()) {
            SharedPreferencesHelper.setCampaignName(context, campaign);
        }
        MyLog.logUserEvent("install_referrer_" + referer, context);


        // A second, independent parse of the raw extra, split on "~" and not URL-decoded: the
        // invite link's "abc~channel_type=mail", or "referrer=abc~channel_type=mail", gives code
        // "abc" and channel "mail".
        String install_referer = intent.getStringExtra("referrer");
        String referralcode = "";
        String channeltype = "";
        if (install_referer != null) {
            String[] referralparts = install_referer.split("~");
            for (String part : referralparts) {
                String[] items = part.split("=");
                if (items.length == 2 && items[0] != null && items[1] != null) {
                    if (items[0].equals("referrer")) {
                        referralcode = items[1];
                    } else if (items[0].equals("channel_type")) {
                        channeltype = items[1];
                    }
                }
                if (items.length == 1 && part.equals(referralparts[0]) && referralcode.equals("")) {
                    referralcode = part;
                }
            }
        }

        // Affiliate fields are written only while still empty, so the first referral recorded is
        // kept.
        if (referralcode != null &&
                !referralcode.equals("") &&
                (AndroidBackend.getInstance(context).getAndroidUser().getAffiliateWith() == null ||
                        AndroidBackend.getInstance(context).getAndroidUser().getAffiliateWith().equals(""))) {
            AndroidBackend.getInstance(context).getAndroidUser().setAffiliateWith(referralcode);
        }
        if (channeltype != null &&
                !channeltype.equals("") &&
                (AndroidBackend.getInstance(context).getAndroidUser().getAffiliateChannel() == null ||
                        AndroidBackend.getInstance(context).getAndroidUser().getAffiliateChannel().equals(""))) {
            AndroidBackend.getInstance(context).getAndroidUser().setAffiliateChannel(channeltype);
        }
    }
}
