/*
 * Shows the wallet entries from the local database, newest first, in a list that grows as the user
 * scrolls. When the wallet is empty it shows one of two empty-state cards. onCreateView loads the
 * first page, shows the coin total, and attaches a scroll listener that calls loadMore near the
 * end of the list. loadMore re-queries from the start with a growing limit. While the fragment is
 * resumed, a local broadcast whose message is updateWalletList reloads the first page. The buttons
 * navigate through MainActivity, and isGameInstalled decides whether they lead to My Games or
 * Games.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_WalletAdapter;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.CoinManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity_WalletFragment extends Fragment {

    private static final String PREFIX = "wallet_fragment";

    @Bind(R.id.walletList)
    RecyclerView walletList;

    @Bind(R.id.no_rewards)
    CardView noRewards;

    @Bind(R.id.no_rewards_but_games)
    CardView no_rewards_but_games;

    @Bind(R.id.units_sum)
    TextView unitsSum;

    /**
     * Each loadMore queries from the start with limit MAX_LOAD_ENTRIES * reloadCounter, so
     * successive calls ask for 40, 60, then 80 rows.
     */
    private static final long MAX_LOAD_ENTRIES = 20;
    /**
     * Last adapter item id seen by loadMore. If the id has not changed since the previous call,
     * loadMore runs no query.
     */
    private int lastItemId;
    /**
     * Starts at 2 because loadWalletList already loaded the first page. Each successful loadMore
     * raises it by one.
     */
    private int reloadCounter = 2;

    private GridLayoutManager layoutManager;
    /**
     * Makes sure the scroll event is logged only once per fragment instance.
     */
    private boolean userScrolled = false;

    private List<WalletEntity> walletEntities = null;

    private MainActivity_WalletAdapter adapter;

    /**
     * Handles local broadcasts for the my-event action, registered in onResume. Only the message
     * updateWalletList triggers a reload.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            switch (message) {
                case "updateWalletList":
                    updateWalletList();
                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallet, container, false);
        try {
            ButterKnife.bind(this, rootView);

            layoutManager = new GridLayoutManager(getActivity(), 1);

            walletList.setLayoutManager(layoutManager);

            walletEntities = loadWalletList();

            // The coin total is formatted by FormatUtils and followed by the localised coins word.
            int currentUnits = CoinManager.getAllCoins(getActivity());
            unitsSum.setText(FormatUtils.formatUnits(currentUnits) + " " + getString(R.string
                    .coins));

            adapter = new MainActivity_WalletAdapter(getActivity(), walletEntities);
            walletList.setAdapter(adapter);

            walletList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // A load starts when the unseen items left past the first visible one drop to this
                // many or fewer. With 20 items, 8 visible and the first visible at position 7, 12
                // <= 12 triggers it.
                private int visibleThreshold = 5;
                int visibleItemCount;
                int totalItemCount;
                int previousTotal;
                private boolean loading;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (!userScrolled) {
                        MyLog.logUserEvent(PREFIX + "_" + "on_scrolled_user_scrolled_wallet_list",
                                getContext());
                        userScrolled = true;
                    }
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // loading stays true until the item count grows past previousTotal. As a
                    // result, approaching the end of the list triggers only one loadMore until new
                    // rows arrive.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    if (!loading && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + visibleThreshold)) {
                        // End has been reached
                        loadMore();
                        // Set after the call, so following scroll events wait until the item count
                        // grows beyond previousTotal.
                        loading = true;
                    }

                }
            });
            updateNoGamesCards(walletEntities);
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create view of MainActivity_WalletFragment: ", t,
                    getActivity());
        }
        return rootView;
    }

    /**
     * A null or empty list shows exactly one card: the no-rewards-but-games card when
     * isGameInstalled finds a game, otherwise the plain no-rewards card. Any entries hide both
     * cards.
     */
    private void updateNoGamesCards(List<WalletEntity> walletEntities) {

        if (walletEntities == null || walletEntities.isEmpty()) {
            if (isGameInstalled()) {
                setVisiblityOfNoRewardsButGamesCard(true);
                setVisiblityOfNoRewardsCard(false);
            } else {
                setVisiblityOfNoRewardsCard(true);
                setVisiblityOfNoRewardsButGamesCard(false);
            }
        } else {
            setVisiblityOfNoRewardsCard(false);
            setVisiblityOfNoRewardsButGamesCard(false);
        }

    }

    public void setVisiblityOfNoRewardsButGamesCard(boolean visible) {

        // Hidden cards are set to INVISIBLE, not GONE, so they keep their space in the layout.
        int state = View.INVISIBLE;
        if (visible) {
            state = View.VISIBLE;
        }
        no_rewards_but_games.setVisibility(state);

    }

    public void setVisiblityOfNoRewardsCard(boolean visible) {

        int state = View.INVISIBLE;
        if (visible) {
            state = View.VISIBLE;
        }
        noRewards.setVisibility(state);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy MainActivity_WalletFragment", t);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are handled only between resume
        // and pause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("my-event"));
            // Reloads the first page on every resume so entries added while away are shown.
            updateWalletList();
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity_WalletFragment", t);
        }

    }

    @OnClick(R.id.awards_button)
    public void showAwards() {
        try {
            MyLog.logUserEvent(PREFIX + "_" + "show_awards_award_button_clicked", getContext());
            ((MainActivity) getActivity()).displayView(FragmentChooser.PAYOUT_PAYPAL, null);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @OnClick({R.id.find_games, R.id.try_games, R.id.no_rewards})
    public void findGames() {
        try {
            if (isGameInstalled()) {
                MyLog.logUserEvent(PREFIX + "_" + "find_games_button_clicked_to_My_Games",
                        getContext());
                ((MainActivity) getActivity()).displayView(FragmentChooser.MY_GAMES, null);
            } else {
                MyLog.logUserEvent(PREFIX + "_" + "find_games_button_clicked_to_Games", getContext());
                ((MainActivity) getActivity()).displayView(FragmentChooser.GAMES, null);
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    /**
     * Queries games whose installSource is WE or null. It returns true at the first game that is
     * installed on the device or whose source is WE, so a null-source game counts only if
     * installed. A database error is printed and treated as no game.
     */
    public boolean isGameInstalled() {
        List<GameEntity> gameList = null;
        try {
            gameList = DatabaseHelper.getHelper(getActivity()).getGameDao().queryBuilder()
                    .where().eq("installSource", GameEntity.InstallSource.WE).or().isNull
                            ("installSource").query();
            MyLog.debug("gameList.isEmpty(): " + gameList.isEmpty());
            MyLog.debug("gameList.size(): " + gameList.size());
            for (GameEntity game : gameList) {
                if (game.isInstalled(getActivity()) || game.getInstallSource() == GameEntity
                        .InstallSource.WE) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    private List<WalletEntity> loadWalletList() {
        List<WalletEntity> tempWalletEntityList = null;
        try {
            // First page: the newest 20 rows, ordered by created descending. On a query failure
            // the method returns null, which updateNoGamesCards and updateWalletList treat as
            // empty.
            tempWalletEntityList =
                    DatabaseHelper.getHelper(getActivity()).getWalletDao().queryBuilder()
                            .orderBy("created", false).limit(MAX_LOAD_ENTRIES).query();
        } catch (SQLException e) {
            MyLog.error("An error occurred while querying for all wallet items in the database: ", e, getActivity());
        }
        return tempWalletEntityList;
    }

    private void loadMore() {
        MainActivity_WalletAdapter adapter = (MainActivity_WalletAdapter) walletList.getAdapter();
        // Comparing the adapter's last item id with the stored one keeps reloadCounter from
        // growing when the list did not change.
        int lastItemId = adapter.getLastItemId();
        if (lastItemId != this.lastItemId) {
            MyLog.verbose("Loading more wallet items");

            this.lastItemId = lastItemId;

            try {
                // Queries again from the newest row with a larger limit and passes the whole
                // result to updateEntries. With reloadCounter at 3 the limit is 60.
                List<WalletEntity> walletEntities = DatabaseHelper.getHelper(getActivity()).getWalletDao().queryBuilder().orderBy("created", false)
                        .limit(MAX_LOAD_ENTRIES * reloadCounter).query();
                adapter.updateEntries(walletEntities);
                updateNoGamesCards(walletEntities);
                reloadCounter++;
            } catch (SQLException e) {
                MyLog.error("Could not load more wallet entries: ", e, getActivity());
            }
        }
    }

    /**
     * Reloads only the first page and does not reset reloadCounter. The adapter is created here if
     * onCreateView did not create one. With no entries the adapter is left untouched and only the
     * cards change.
     */
    private void updateWalletList() {
        walletEntities = loadWalletList();

        if (walletEntities != null && !walletEntities.isEmpty()) {
            MyLog.debug("walletEntities: " + walletEntities);
            updateNoGamesCards(walletEntities);
            if (adapter == null) {
                adapter = new MainActivity_WalletAdapter(getActivity(), walletEntities);
                walletList.setAdapter(adapter);
            } else {
                MyLog.debug("Updating  Adapter");
                adapter.updateEntries(walletEntities);
            }
        } else {
            // A null result from a failed query is replaced by an empty list, so this path never
            // leaves walletEntities null.
            walletEntities = new ArrayList<WalletEntity>();
            updateNoGamesCards(walletEntities);
        }
    }
}
