/*
 * Lists the games the user brought in through the app, or shows an empty-state card that leads to
 * the game catalog. onCreateView binds the views and does a first load. onResume registers a local
 * broadcast receiver for "my-event" and reloads, and onPause unregisters it, so refresh messages
 * only act while the fragment is resumed. Loading runs a database query inside a transaction,
 * filters the rows by install source and installed state, and may write rows back along the way.
 * The two buttons log a user event and ask MainActivity to switch to another screen.
 */
package de.miralor.gamr.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_MyGamesAdapter;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.utils.MyLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class MainActivity_MyGamesFragment extends Fragment {
    /**
     * Prefixes the logged event names, for example "my_games_fragment_find_games_button_clicked".
     */
    private static final String PREFIX = "my_games_fragment";
    /**
     * Replaced on every load; a null result from loadGamesList is swapped for an empty list, so
     * the rest of the code can call isEmpty without a null check.
     */
    private List<GameEntity> gameList = new ArrayList<>();
    /**
     * Created only when the first non-empty list arrives, so it stays null while every load so far
     * was empty.
     */
    private MainActivity_MyGamesAdapter myGamesAdapter;

    @Bind(R.id.listView)
    ListView gamesListView;
    @Bind(R.id.nothing_installed)
    CardView nothingInstalled;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only the "message" extra value "updateGameList" triggers a reload; any other value
            // is ignored.
            switch (intent.getStringExtra("message")) {
                case "updateGameList":
                    updateGameList();
                    break;
                default:
                    break;
            }
        }
    };

    public MainActivity_MyGamesFragment() {
        // Required empty public constructor
    }

    /**
     * Logs the tap, then asks MainActivity to show the PAYOUT_PAYPAL screen; any throwable, such
     * as a failed cast of the activity, is logged instead of crashing.
     */
    @OnClick(R.id.awards_button)
    public void showAwards() {
        try {
            MyLog.logUserEvent(PREFIX + "_show_awards_award_button_clicked", this.getContext());
            ((MainActivity) getActivity()).displayView(FragmentChooser.PAYOUT_PAYPAL, null);
        }catch (Throwable t){
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_games, container, false);

        try {
            // Binding must come first, because the branches below read nothingInstalled and
            // gamesListView.
            ButterKnife.bind(this, rootView);
            gameList = loadGamesList();

            if (gameList == null) {
                gameList = new ArrayList<>();
            }
            // An empty first load leaves the list view with no adapter; updateGameList later
            // detects this through getAdapter() == null and creates the adapter then.
            if (gameList.isEmpty()) {
                nothingInstalled.setVisibility(View.VISIBLE);
            } else {
                nothingInstalled.setVisibility(View.INVISIBLE);
                myGamesAdapter = new MainActivity_MyGamesAdapter(gameList, getChildFragmentManager());
                gamesListView.setAdapter(myGamesAdapter);
            }
        }catch (Throwable t){
            // Even after this failure the inflated view is returned, so the screen appears,
            // possibly without data.
            MyLog.wtf("Fatal error: could not create view of MainActivity_MyGamesFragment: ", t, getActivity());
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registering here and unregistering in onPause keeps the pair balanced across every
            // resume and pause cycle.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                    new IntentFilter("my-event"));

            // Reloading on each resume picks up games installed or removed while the fragment was
            // in the background; on first display this repeats the load that onCreateView just
            // did.
            updateGameList();
        }catch (Throwable t){
            MyLog.error("Error onResume MainActivity_MyGamesFragment ", t);
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReceiver);
        super.onPause();
    }

    /**
     * Called from onResume, which catches failures, and from the broadcast receiver; it needs the
     * bound views, so it must run between onCreateView and onDestroyView.
     */
    private void updateGameList() {
        gameList = loadGamesList();
        if (gameList == null) {
            gameList = new ArrayList<>();
        }
        if (gameList.isEmpty()) {
            nothingInstalled.setVisibility(View.VISIBLE);
            // Games listed before are gone now.
            if (myGamesAdapter != null) {
                // Handing the adapter the empty list removes old rows that would otherwise remain
                // behind the card.
                myGamesAdapter.updateList(gameList);
            }
        } else {
            MyLog.debug("gameList: "+ gameList);
            nothingInstalled.setVisibility(View.INVISIBLE);
            // This branch covers the first non-empty result after the view started empty, also
            // when the view was made anew. The adapter is created and attached here.
            if (gamesListView.getAdapter() == null) {
                myGamesAdapter = new MainActivity_MyGamesAdapter(gameList, getChildFragmentManager());
                gamesListView.setAdapter(myGamesAdapter);
                myGamesAdapter.notifyDataSetChanged();
            } else {
                MyLog.debug("Updating Adapter");
                // Reuses the adapter that is already attached rather than setting a new one.
                myGamesAdapter.updateList(gameList);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        }catch(Throwable t){
            MyLog.error("Error onDestroy Dialog", t);
        }
    }

    /**
     * The empty-state card and the find-games button both lead here, and the handler sends the
     * user to the GAMES screen.
     */
    @OnClick(value = {R.id.nothing_installed, R.id.find_games})
    public void findGames() {
        try {
            MyLog.logUserEvent(PREFIX + "_find_games_button_clicked", this.getContext());
            ((MainActivity) getActivity()).displayView(FragmentChooser.GAMES, null);
        }catch (Throwable t){
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * Returns null only when the transaction throws SQLException; otherwise it returns a list,
     * possibly empty, in the query's order.
     */
    private List<GameEntity> loadGamesList() {
        List<GameEntity> list;
        try {
            Callable<List<GameEntity>> callable = new Callable<List<GameEntity>>() {
                @Override
                public List<GameEntity> call() throws Exception {
                    /*
                    Choose the relevant games to display: installed games we brought in,
                    plus games we brought in that are not installed anymore.
                    Installed games without a source are marked as installed afterwards and skipped.
                     */
                    List<GameEntity> gameList = new ArrayList<>();
                    QueryBuilder<GameEntity, Integer> qb = DatabaseHelper.getHelper(getActivity()).getGameDao().queryBuilder();
                    // Selects rows whose installSource is WE or null; rows with any other source,
                    // such as AFTER, never reach the loop below.
                    qb.where().eq("installSource", GameEntity.InstallSource.WE).or().isNull("installSource");
                    // Ascending playedSeconds, so the least-played games come first, and the list
                    // keeps this order on screen.
                    qb.orderBy("playedSeconds",true);
                    for (GameEntity game : qb.query()) {
                        // Cases: installed with null source becomes AFTER, is saved and is not
                        // shown, and the query no longer picks it up afterwards; installed with WE
                        // is shown; not installed with WE is shown; not installed with null is
                        // skipped and checked again on the next load.
                        if (game.isInstalled(getActivity())) {
                            if (game.getInstallSource() == null) {
                                game.setInstallSource(GameEntity.InstallSource.AFTER);
                                DatabaseHelper.getHelper(getActivity()).getGameDao().update(game);
                            } else {
                                gameList.add(game);
                            }
                        } else if (game.getInstallSource() == GameEntity.InstallSource.WE){
                            gameList.add(game);
                        }
                    }
                    return gameList;
                }
            };
            // Running the callable in one transaction lets its AFTER updates commit together; an
            // SQLException from inside leads to the null return below.
            list = TransactionManager.callInTransaction(DatabaseHelper.getHelper(getActivity()).getConnectionSource(), callable);
        } catch (SQLException e) {
            MyLog.error("Could not load games for my_games: ", e, getActivity());
            return null;
        }
        return list;
    }

    private class GameEntityComparator implements Comparator<GameEntity> {
        @Override
        public int compare(GameEntity lhs, GameEntity rhs) {
            if (lhs.isInstalled(getActivity())) {
                if (rhs.isInstalled(getActivity())) {
                    return rhs.getUpdated().compareTo(lhs.getUpdated());
                } else {
                    return -1;
                }
            } else {
                if (rhs.isInstalled(getActivity())) {
                    return 1;
                } else {
                    return rhs.getUpdated().compareTo(lhs.getUpdated());
                }
            }
        }
    }
}
