/*
 * Lists installed apps that can receive a plain-text send and lets the user share an invite link
 * through one of them. On view creation, getSharingApps queries the package manager and loadApps
 * keeps the allowed packages with their icon and label. That one list feeds both the adapter and
 * the click handler, so a tapped position indexes the same entry the grid shows. A tap builds a
 * store link from the user's affiliate hash and the chosen package, then asks the URL-shortening
 * service for a short form. The response handler passes the short link to launch, or the long link
 * when the response is null, its id is empty, or a failure callback fires.
 */
package de.miralor.gamr.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.InstalledApp;
import de.miralor.gamr.R;
import de.miralor.gamr.adapters.MainActivity_InviteFriendsAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.InviteFriendsUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.listener.AppItemClickListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for inviting new users
 */
public class MainActivity_InviteFriendsFragment extends Fragment {

    /**
     * Prefix for the names of user events logged from this screen.
     */
    private static final String PREFIX = "invite_friends_fragment";
    /**
     * Built once in onCreateView, then shared by the adapter and the item click listener, so both
     * read it by the same position.
     */
    private List<InstalledApp> installedSharingApps;
    private MainActivity_InviteFriendsAdapter adapter;
    /**
     * Filled by the generated ViewBinder during ButterKnife.bind and cleared by its unbind.
     */
    @Bind(R.id.recycler)
    RecyclerView recyclerView;

    /**
     * Shortening endpoint; the click handler appends the API key from string resources as a key
     * query parameter.
     */
    private static final String address = "https://www.googleapis.com/urlshortener/v1/url";
    /**
     * Ends in '&' so that the referrer parameter can be appended directly after it.
     */
    private static final String PATH = "https://play.google.com/store/apps/details?id=de.miralor.gamr&";
    private static final String REFERRER_KEY = "referrer=";
    private static final String CHANNEL_TYPE_KEY = "channel_type=";
    /**
     * Joins the affiliate hash and the channel type inside the single referrer value, because no
     * '&' separates them; hash abc and package com.example.chat give
     * referrer=abc~channel_type=com.example.chat.
     */
    private static final String TILDE = "~";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        // Any failure in the setup below is logged, and the inflated view is still returned,
        // possibly without a layout manager, listener or adapter.
        try {

            ButterKnife.bind(this, rootView);

            List<ResolveInfo> sharingApps = getSharingApps();

            // getSharingApps returns null when its query throws, and loadApps turns that into an
            // empty list, so the adapter always gets a list.
            installedSharingApps = loadApps(sharingApps);

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Two columns only on screens wider than 1080 pixels: a width of 1440 gives 2 columns,
            // while exactly 1080 gives 1.
            int columns = dm.widthPixels > 1080 ? 2 : 1;

            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));

            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(false);

            recyclerView.addOnItemTouchListener(new AppItemClickListener(getActivity(), new AppItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    MyLog.logUserEvent(PREFIX + "_recycler_view_on_item_touch", getActivity());

                    // Ignores positions past the end of the list; in a five-item list, position 5
                    // does nothing.
                    if (installedSharingApps.size() > position) {

                        InstalledApp clicked = installedSharingApps.get(position);

                        // Package name of the chosen app, which is reused as the channel type in
                        // the link and as the target package in launch.
                        final String appId = clicked.getAppString();

                        // The link is the store page plus referrer=<hash>~channel_type=<package>,
                        // built fresh on each tap from the current user's affiliate hash.
                        final String longUrl = PATH + REFERRER_KEY + AndroidBackend.getInstance(getActivity()).getAndroidUser().getAffiliateHash() + TILDE + CHANNEL_TYPE_KEY + appId;

                        String pathToGoogle = address + "?key=" + getString(R.string.google_url_shortener_api_key);

                        NetworkCommunication networkCom = new NetworkCommunication();
                        // The request body is the JSON object {"longUrl": ...}, encoded as UTF-8.
                        JSONObject longUrlRequest = new JSONObject();
                        StringEntity requestEntity = null;
                        try {
                            longUrlRequest.put("longUrl", longUrl);
                            requestEntity = new StringEntity(longUrlRequest.toString(), "UTF-8");
                        } catch (JSONException | UnsupportedEncodingException exception) {
                            MyLog.error("could not build StringEntity from JSON");
                        }

                        // The anonymous handler captures longUrl and appId, so every callback can
                        // fall back to the long link without rebuilding it.
                        networkCom.postCustomJson(getActivity(), pathToGoogle, requestEntity, null, false, new HttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {

                                super.onSuccess(statusCode, response);

                                try {
                                    String shortUrl = null;
                                    if (response != null) {
                                        // getString throws JSONException when id is absent; the
                                        // catch below only logs it, so no share intent starts in
                                        // that case.
                                        shortUrl = response.getString("id");
                                    } else {
                                        MyLog.error("Error getting the shortened URL", getActivity());
                                    }

                                    // A null response or an empty id falls back to sharing the
                                    // unshortened link.
                                    if (shortUrl == null || shortUrl.equals("")) {
                                        launch(longUrl, appId);
                                    } else {
                                        launch(shortUrl, appId);
                                    }

                                } catch (JSONException e) {
                                    MyLog.error("JsonException in onSuccess", e, getActivity());
                                }
                            }

                            // Four onFailure overloads exist, one for each form of error body
                            // (bytes, JSON object, JSON array, string); each one logs the error
                            // and shares the long link.
                            @Override
                            public void onFailure(int statusCode, Headers headers, byte[] rawResponseData, Throwable throwable) {
                                super.onFailure(statusCode, headers, rawResponseData, throwable);
                                logUrlShortenerErrorAndProceed(statusCode, longUrl, appId, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Headers headers, JSONObject errorResponse, Throwable throwable) {
                                super.onFailure(statusCode, headers, errorResponse, throwable);
                                logUrlShortenerErrorAndProceed(statusCode, longUrl, appId, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Headers headers, JSONArray errorResponse, Throwable throwable) {
                                super.onFailure(statusCode, headers, errorResponse, throwable);
                                logUrlShortenerErrorAndProceed(statusCode, longUrl, appId, throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Headers headers, String rawResponseData, Throwable throwable) {
                                super.onFailure(statusCode, headers, rawResponseData, throwable);
                                logUrlShortenerErrorAndProceed(statusCode, longUrl, appId, throwable);
                            }
                        });
                    }
                }
            }));

            // The adapter gets the same list instance the click listener indexes.
            adapter = new MainActivity_InviteFriendsAdapter(getActivity(), installedSharingApps);

            recyclerView.setAdapter(adapter);

        } catch (Throwable t) {
            MyLog.error("Error create MainActivity_InviteFriendsFragment", t, getContext());
        }

        return rootView;
    }

    /**
     * Logs error during shortening of the url and calls launch(...) with the long url
     *
     * @param statusCode status-code of response
     * @param longUrl    long url
     * @param appId      app id
     * @param t          Throwable that may occured
     */
    private void logUrlShortenerErrorAndProceed(int statusCode, String longUrl, String appId, Throwable t) {
        // Logs the status code together with the throwable.
        MyLog.error("An error occured during shortening the url, state-code: " + statusCode, t, getActivity());
        // Sharing goes ahead with the long link, so a failure of the shortening service never
        // blocks the invite.
        launch(longUrl, appId);
    }

    /**
     * Launches intent to share the app
     *
     * @param link  the link to share
     * @param appId the chosen app id
     */
    private void launch(@Nullable String link, @Nullable String appId) {

        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            // Restricts the send to the chosen package; with a null package, Android resolves the
            // intent against any matching app.
            sharingIntent.setPackage(appId);

            sharingIntent.setType("text/plain");

            // Each of the three message templates takes the link as its format argument; only one
            // of them is attached below.
            String htmlMessage = getString(R.string.activity_invite_friends_email_html_message, link);
            String partlyHtmlMessage = getString(R.string.activity_invite_friends_email_partly_html_message, link);
            String plainMessage = getString(R.string.activity_invite_friends_email_plain_message, link);

            // Title and subject both come from the same resource, parsed from HTML into styled
            // text.
            sharingIntent.putExtra(Intent.EXTRA_TITLE, Html.fromHtml(getString(R.string.activity_invite_friends_email_subject)));
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(getString(R.string.activity_invite_friends_email_subject)));

            // EXTRA_HTML_TEXT needs API 16, which is the first level above ICE_CREAM_SANDWICH_MR1.
            // On API 15, every app gets the plain message; on newer levels, the full or partial
            // HTML variant goes to apps that InviteFriendsUtils accepts, with a rendered text
            // fallback.
            if (InviteFriendsUtils.canSendFullHTML(appId) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlMessage));
            } else if (InviteFriendsUtils.canSendPartlyHTML(appId) && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, partlyHtmlMessage);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(partlyHtmlMessage));
            } else {
                sharingIntent.putExtra(Intent.EXTRA_TEXT, plainMessage);
            }

            // If the package no longer handles the intent, startActivity throws, and the catch
            // below logs the error.
            startActivity(sharingIntent);
        } catch (Throwable t) {
            MyLog.error("Error launching the share intent", t, getContext());
        }
    }

    /**
     * Loads installed apps
     *
     * @param sharingApps resolve info for the installed apps
     * @return a list of apps, that is able to do the share intent
     */
    private List<InstalledApp> loadApps(@Nullable List<ResolveInfo> sharingApps) {

        // Returned empty for null input; if an exception occurs mid-loop, the apps already added
        // are kept.
        List<InstalledApp> resultList = new ArrayList<>();

        if (sharingApps != null) {

            try {

                for (ResolveInfo resolveInfo : sharingApps) {

                    // The package name serves as the app id that launch later passes to setPackage.
                    if (InviteFriendsUtils.isAllowed(resolveInfo.activityInfo.packageName)) {

                        InstalledApp newApp = new InstalledApp(resolveInfo.activityInfo.packageName);
                        // Icon and label are loaded through the package manager for each kept app
                        // while the view is being created.
                        newApp.setAppIcon(resolveInfo.loadIcon(getActivity().getPackageManager()));
                        newApp.setAppName(resolveInfo.loadLabel(getActivity().getPackageManager()).toString());

                        resultList.add(newApp);
                    }
                }
            } catch (Throwable t) {
                MyLog.error("Error getting installed apps, that are able to do the share intent", t, getContext());
            }
        }

        return resultList;
    }

    /**
     * Gets a list of the installed apps, that are able to do the share intent
     *
     * @return a list of ResoloveInfo for all installed apps, that are able to do the share intent
     */
    private List<ResolveInfo> getSharingApps() {

        List<ResolveInfo> sharingApps = null;

        try {
            // Same action and type as launch, so every listed app can take the later send.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // Extras play no part in intent resolution, so this empty text doesn't change which
            // apps match.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "");

            // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which implicit
            // startActivity calls require.
            sharingApps = getActivity().getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);

        } catch (Throwable t) {
            MyLog.error("Error loading apps from the package manager, that are able to do the share intent", t, getContext());
        }

        // Null when the query throws; loadApps handles that case.
        return sharingApps;
    }

}
