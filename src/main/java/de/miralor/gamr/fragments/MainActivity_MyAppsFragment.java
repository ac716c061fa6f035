/*
 * Shows the user's installed apps in a four-column grid, flags those with a wallet entry created
 * today, and opens a tapped app, or first shows a dialog for a flagged one. onCreateView sets up
 * the grid, its click listener and the reusable dialog. Each onResume starts an AppsLoader: it
 * reads the wallet and game tables, drops partner games and this app from the installed list,
 * flags today's entries, sorts, and hands the list back on the main thread. onPostExecute replaces
 * the shared apps list and the adapter's data together, so click positions index what the grid
 * shows.
 */
package de.miralor.gamr.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.j256.ormlite.stmt.QueryBuilder;

import de.miralor.gamr.InstalledApp;
import de.miralor.gamr.R;
import de.miralor.gamr.adapters.MainActivity_InstalledAppAdapter;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.AppManager;
import de.miralor.gamr.utils.listener.AppItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class for showing all apps of the user
 */
public class MainActivity_MyAppsFragment extends Fragment {

    /**
     * Created in onCreateView; onPostExecute skips its update while this is still null.
     */
    private volatile MainActivity_InstalledAppAdapter adapter;
    @Bind(R.id.recycler) RecyclerView appsView;

    /**
     * Null until the first load completes, then replaced as a whole by each successful load.
     */
    private volatile List<InstalledApp> apps;
    /**
     * One dialog instance is reused for every flagged app; its tag carries the package of the app
     * that was tapped.
     */
    private GamrDialog appCompletedDialog;

    /**
     * Fragment on create callback
     * @param inflater The layout inflater
     * @param container The view group containing this fragment
     * @param savedInstanceState The saved instance state
     * @return the view belonging to this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_apps, container, false);

        try {

            ButterKnife.bind(this, rootView);

            // On first creation apps is still null, so the grid starts empty; on recreation, it
            // reuses the last loaded list.
            adapter = new MainActivity_InstalledAppAdapter(getActivity(), apps == null ? new ArrayList<InstalledApp>() : apps);
            appsView.setAdapter(adapter);
            GridLayoutManager allLayoutManager = new GridLayoutManager(getActivity(), 4);
            appsView.setLayoutManager(allLayoutManager);

            appsView.addOnItemTouchListener(new AppItemClickListener(getActivity(), new AppItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // Reads the same list that onPostExecute gave the adapter, so the position
                    // matches the tapped cell.
                    InstalledApp clicked = apps.get(position);

                    if (clicked.isCompleted()) {
                        appCompletedDialog.setImage(GamrDialog.NO_IMAGE_RES_ID);
                        appCompletedDialog.setImage(clicked.getAppIcon());
                        // Uses the package name as the tag, which the dialog callback reads back
                        // to know which app to launch.
                        appCompletedDialog.show(getChildFragmentManager(), clicked.getAppString());
                    } else {
                        String appId = clicked.getAppString();
                        launch(appId);
                    }
                }
            }));

            // The click listener reads this field only when a tap happens, so assigning it after
            // the listener is registered is enough.
            this.appCompletedDialog = GamrDialog.getDialog(R.layout.dialog_default, getString(R.string.dialog_my_app_completed_header), getString(R.string.dialog_my_app_completed_description), getString(R.string.dialog_my_app_completed_button));
            appCompletedDialog.setImage(R.drawable.my_apps_coins);
            appCompletedDialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int buttonId) {
                    switch (buttonId) {
                        // The positive button launches the app, and every button dismisses the
                        // dialog.
                        case GamrDialog.POSITIVE_BUTTON:
                            String appId = appCompletedDialog.getTag();
                            launch(appId);
                            break;
                    }

                    appCompletedDialog.getDialog().dismiss();
                }
            });
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of MainActivity_MyAppsFragment: ", t, getActivity());
        }

        return rootView;
    }

    /**
     * Calls loadApps()
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reloads on every resume, so the completion flags reflect wallet entries added while
            // the screen was hidden.
            loadApps();
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity_MyAppsFragment ", t);
        }
    }

    /**
     * Fragment on destroy callback
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy MyAppsFragment", t);
        }
    }

    /**
     * Executes an instance of AppsLoader
     */
    private void loadApps() {
        // Since Honeycomb, plain execute runs tasks one at a time on a shared serial executor; the
        // thread pool lets this load run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AppsLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        } else {
            new AppsLoader().execute(getActivity());
        }
    }

    /**
     * Starts the app with the given app id if possible
     * @param appId The given app id
     */
    private void launch(String appId) {
        // Null when the package has no launcher activity; the tap then does nothing.
        Intent launch = getActivity().getPackageManager().getLaunchIntentForPackage(appId);

        if (launch != null) {
            startActivity(launch);
        }
    }

    /**
     * Asynctask for loading all apps belonging to the MyAppsFragment class
     */
    private class AppsLoader extends AsyncTask<Context, Void, List<InstalledApp>> {

        /**
         * Gets the list of installed apps in the background
         * @param context the context
         * @return a list of all installed apps except partner games and this app, or null on error
         */
        @Override
        protected List<InstalledApp> doInBackground(Context... context) {

            // Stays null on any exception, and onPostExecute ignores a null result.
            List<InstalledApp> ret = null;

            try {

                // Cutoff at the start of the current day in the default time zone; wallet entries
                // created from then on count as completed today.
                Calendar todayAtMidnight = Calendar.getInstance();
                todayAtMidnight.set(Calendar.SECOND, 0);
                todayAtMidnight.set(Calendar.MINUTE, 0);
                todayAtMidnight.set(Calendar.HOUR_OF_DAY, 0);

                QueryBuilder<WalletEntity, Integer> queryBuilder = DatabaseHelper.getHelper(context[0]).getWalletDao().queryBuilder();
                // Only wallet rows with an app id can match an installed app.
                List<WalletEntity> completedToday = queryBuilder.where().ge("created", todayAtMidnight.getTime()).and().isNotNull("appId").query();

                // Only appId is selected, so other GameEntity fields stay unset.
                List<GameEntity> partnerGames = DatabaseHelper.getHelper(context[0]).getGameDao().queryBuilder().selectColumns("appId").query();
                // The capacity only pre-sizes the list; it holds partner games alone.
                List<InstalledApp> partnerGamesApps = new ArrayList<>(completedToday.size() + partnerGames.size());
                for (GameEntity game : partnerGames) {
                    partnerGamesApps.add(new InstalledApp(game.getAppId()));
                }

                List<InstalledApp> installedApps = AppManager.getInstalledApps(context[0], true, true);
                // removeAll and remove compare using InstalledApp.equals against objects built
                // only from an app id.
                installedApps.removeAll(partnerGamesApps);
                installedApps.remove(new InstalledApp(context[0].getPackageName()));

                // Each installed app is checked against today's entries and stops at the first
                // match, so the work grows with apps times entries.
                for (InstalledApp installedApp : installedApps) {
                    for (WalletEntity entity : completedToday) {
                        if (entity.getAppId().equals(installedApp.getAppString())) {
                            installedApp.setCompleted(true);
                            break;
                        }
                    }
                }

                Collections.sort(installedApps, new InstalledAppComparator());

                ret = installedApps;
            } catch (Exception e) {
                MyLog.error("Could not list all apps for MyAppsFragment: ", e, context[0]);
            }

            return ret;
        }

        /**
         * Adds all apps to the app list and set the data changed of the adapter
         * @param installedApps A list of all installed apps
         */
        @Override
        protected void onPostExecute(List<InstalledApp> installedApps) {

            // Skips the update if the view hasn't been created yet or the load failed, which keeps
            // the previously shown list.
            if (adapter != null && installedApps != null) {
                apps = installedApps;
                adapter.setInstalledApps(installedApps);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts apps that are not completed first and completed ones last, with case-insensitive name
     * order within each group. For example, Zed (open), Alpha (completed) and beta (open) sort as
     * beta, Zed, Alpha.
     */
    private static class InstalledAppComparator implements Comparator<InstalledApp> {

        @Override
        public int compare(InstalledApp lhs, InstalledApp rhs) {

            if (lhs.isCompleted()) {
                // Returns 1 when only lhs is completed, which sorts it after rhs.
                return rhs.isCompleted() ? lhs.getAppName().toLowerCase().compareTo(rhs.getAppName().toLowerCase()) : 1;
            } else {
                return rhs.isCompleted() ? -1 : lhs.getAppName().toLowerCase().compareTo(rhs.getAppName().toLowerCase());
            }
        }
    }
}
