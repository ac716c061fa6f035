/*
 * Dialog that asks the user to confirm a game install and then sends them to the store, optionally
 * through tracking links. Before the dialog is shown, the caller supplies the package id, an
 * optional adjustLink and an optional installTrackerLink through the setters. onCreateView binds
 * the views, installs a WebViewClient on a hidden WebView, and fills the icon and description from
 * the game row with that package id. confirm stamps the game row, fires a background GET to
 * adjustLink, and then either loads installTrackerLink in the WebView or opens the market link
 * directly. The webViewLoading flag, shared by confirm and the client, blocks repeated confirms
 * while the tracker loads and tells the client when a finished page should open the store.
 */
package de.miralor.gamr.dialogfragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.appevents.AppEventsLogger;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.sql.SQLException;
import java.util.Date;

public class GameFragment_InstallDialogFragment extends DialogFragment {

    /**
     * Package id of the game, used as the appId database key and in store URLs.
     */
    private String appstring;
    private String adjustLink;
    private String installTrackerLink;
    /**
     * True while the hidden WebView follows installTrackerLink; confirm and the client set it, and
     * every path that opens the store clears it.
     */
    private boolean webViewLoading;

    private static final String PREFIX = "install_dialog_fragment";

    @Bind(R.id.webView)
    WebView goneWebView;
    @Bind(R.id.iconView)
    ImageView iconView;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.positive_button)
    Button positiveButton;
    @Bind(R.id.negative_button)
    Button cancelButton;



    /**
     * Reached through the negative-button listener; it logs and closes without touching the
     * database.
     */
    @OnClick(R.id.negative_button)
    public void exit() {
        MyLog.logUserEvent(PREFIX + "_exit_cancel_button_clicked", getContext());
        getDialog().dismiss();
    }

    @OnClick(R.id.positive_button)
    public void confirm() {
        try {
            //User clicked "Confirm"
            if(!webViewLoading) {
                //Try to get game from database (maybe, we need to set preweprepare date)
                try {
                    // Uses the first row whose appId matches. An empty result throws from get(0),
                    // which is not a SQLException. The outer catch then logs it, and the rest of
                    // confirm, including opening the store, is skipped.
                    GameEntity game = DatabaseHelper.getHelper(getActivity()).getGameDao().queryForEq("appId", this.appstring).get(0);

                    //If for some reason install source is not set, set it.
                    if(game.getInstallSource() == null) {
                        // A missing install source is treated as PREWE, which makes the next check
                        // true, so the date gets stamped.
                        game.setInstallSource(GameEntity.InstallSource.PREWE);
                    }

                    //Set Prewe date if necessary
                    if (game.getInstallSource() == GameEntity.InstallSource.PREWE || game.getInstallSource() == GameEntity.InstallSource.WE) {
                        // Only PREWE and WE sources get the current time stored and the row saved;
                        // rows with other sources stay unchanged.
                        game.setPreweDate(new Date());
                        DatabaseHelper.getHelper(getActivity()).getGameDao().update(game);
                    }
                } catch (SQLException e) {
                    MyLog.error("Could not get game from database for appstring " + this.appstring, e, getActivity());
                }

                // Analytics events are sent only outside develop mode: one generic event and one
                // that carries the package id.
                if (!ConfigConstants.DEVELOP_MODE) {
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity(), getResources().getString(R.string.facebook_app_id_dev));
                    logger.logEvent("fragment_game_dialog_install_button");
                    logger.logEvent("fragment_game_dialog_install_button_game_" + this.appstring);
                }
                MyLog.logUserEvent(PREFIX + "_confirm_install_button_clicked_for_" + this.appstring, getContext());

                // Market deep link for the package, used by the direct branch and in its error
                // messages.
                String url = "market://details?id=" + this.appstring;

                //Now we have to differ various cases:
                if (adjustLink != null && !adjustLink.isEmpty()) {
                    //First case: We have an adjustLink, so just make a GET request with faked user agent
                    NetworkCommunication networkCommunication = new NetworkCommunication();
                    Headers headers = new Headers();
                    //Fake user agent
                    headers.add("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                    // The response is only logged and does not gate the next step, so the store
                    // opens without waiting for this request.
                    networkCommunication.getRaw(getActivity(), adjustLink, null, headers, true, new HttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Headers headers, byte[] responseData, Throwable error) {
                            MyLog.error("GET request to adjust failed with code: " + statusCode + " and response data: " + (responseData == null ? "null" : new String(responseData)), error, getActivity());
                        }

                        @Override
                        public void onSuccess(int statusCode, byte[] responseData) {
                            // %50s left-pads a body shorter than 50 characters and leaves a longer
                            // one whole.
                            MyLog.info("Successfully did GET request to adjust with code " + statusCode + " and response data: " + String.format("%50s", (responseData == null ? "null" : new String(responseData))));
                        }
                    });
                }

                // With a tracker link, the store is not opened here; the WebViewClient opens it
                // once the page chain settles, and webViewLoading blocks further confirms
                // meanwhile.
                if (installTrackerLink != null && !installTrackerLink.isEmpty()) {
                    //Second case: we have an webview link. Just load it and wait until, we forward to Playstore and say dialog dismiss
                    goneWebView.loadUrl(this.installTrackerLink);
                    this.webViewLoading = true;
                } else {
                    //Last case: We have no installTrackerLink, just open Playstore Intent like always
                    try {
                        Uri uri = Uri.parse(url);
                        Intent playstoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // If the target activity is already in the task, activities above it are
                        // cleared and it receives this intent instead of a new instance starting.
                        playstoreIntent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        );
                        // The dialog is closed before the store starts, so it does not remain open
                        // behind it.
                        getDialog().dismiss();
                        startActivity(playstoreIntent);

                    } catch (ActivityNotFoundException e) {
                        //This exception should only occur, if there is no Playstore installed or the deeplink is changed
                        MyLog.error("No Playstore installed, or Market deeplink changed: " + url, e, getActivity());

                    } catch (Exception e) {
                        MyLog.error("Could not start playstore market with: " + url, e, getActivity());
                    }
                }
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        //safety check
        try {
            if (getDialog() != null) {
                MyLog.logUserEvent(PREFIX + "_on_start_user_sees_install_dialog", getContext());
                // Full-width window with height fitted to the content, plus a fade animation; this
                // is skipped when there is no dialog.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            }
        } catch (Throwable t) {
            MyLog.error("Error onStart Button ", t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clears the bound view fields once the view is gone.
            ButterKnife.unbind(this);
        } catch(Throwable t) {
            MyLog.error("Error ondestroy Dialog", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_game_install, container, false);
        try {
            ButterKnife.bind(this, rootView);

            // The redirect flag marks that a new URL was loaded while another was still loading,
            // so the next onPageFinished belongs to an intermediate page and is ignored.
            WebViewClient webClient = new WebViewClient(){
                //For some reason, it might happen, that onPageFinished is called twice
                //and we only have loaded one Url (without any redirects)
                //so just remember if we were directed
                private boolean redirect;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any store URL, web or market scheme, ends the chain: the dialog is
                    // dismissed, the flag cleared, the WebView stopped and the URL handed to the
                    // store app.
                    if(url.contains("play.google.com") || url.startsWith("market://")) {
                        //Best will be, to open the Playstore app
                        Intent psi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        psi.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        );
                        getDialog().dismiss();
                        webViewLoading = false;
                        view.stopLoading();
                        startActivity(psi);
                        // Handled here, so the WebView does not load the store link as well.
                        return true;
                    } else {
                        //Just remember, that we tried to redirect
                        if(webViewLoading) {
                            redirect = true;
                        }
                        //just do as always
                        webViewLoading = true;
                        // Other URLs load in this WebView. If a load was already running, redirect
                        // was set first, so that earlier page's onPageFinished does not open the
                        // store.
                        view.loadUrl(url);
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Example: tracker URL A redirects to B. shouldOverrideUrlLoading(B) sets
                    // redirect, so onPageFinished(A) only resets it; onPageFinished(B) then sees
                    // loading with no redirect and opens B as a VIEW intent. A store link never
                    // gets here with the flag set, because the branch above cleared it.
                    if(webViewLoading && !redirect) {
                        //No Redirect, so now try to open Playstore
                        Intent psi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        psi.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        );
                        getDialog().dismiss();
                        webViewLoading = false;
                        startActivity(psi);
                    } else {
                        //if we are loading (and will be redirected) or dont have loading anymore, just start from the beginning
                        redirect = false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error falls back to the plain store web page for the package, so
                    // the install still proceeds, just without the tracker's referrer.
                    MyLog.warn("WebView failed with code " + errorCode + " and desc " + description + " on url " + failingUrl + ". Loading default playstore (without referrer.");
                    // Handle the error, just load Playstore without referrer
                    String psUrl = "http://play.google.com/store/apps/details?id=" + appstring;
                    Intent psi = new Intent(Intent.ACTION_VIEW, Uri.parse(psUrl));
                    psi.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
                    getDialog().dismiss();
                    webViewLoading = false;
                    startActivity(psi);
                }
            };
            goneWebView.setWebViewClient(webClient);

            // requestFeature only works before the dialog's content is set, which DialogFragment
            // does after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


            // Same first-row lookup as in confirm. If no row exists, the icon and description stay
            // unset and the error is only logged.
            GameEntity game = DatabaseHelper.getHelper(getActivity()).getGameDao().queryForEq("appId", this.appstring).get(0);
            ImageHelper.getHelper().loadImageAsync(getContext(), game.getSmallImage(), iconView);
            // The game name fills the string resource's placeholder, and the result is parsed as
            // HTML so its markup is rendered.
            description.setText(Html.fromHtml(getString(R.string.fragment_game_install_dialog_description, game.getName())));

        } catch (Throwable t) {
            MyLog.error("Error create Dialog View", t);
        }
        return rootView;
    }

    /**
     * Must be called before the dialog is shown, because onCreateView already queries the database
     * with this value.
     */
    public void setGamePackage(String appstring) {
        this.appstring = appstring;
    }

    /**
     * Optional; null or empty skips the background GET in confirm.
     */
    public void setAdjustLink(String link) {
        this.adjustLink = link;
    }

    /**
     * Optional; null or empty makes confirm open the market link directly instead of loading this
     * link in the WebView.
     */
    public void setInstallTrackerLink(String link) {
        this.installTrackerLink = link;
    }

}
