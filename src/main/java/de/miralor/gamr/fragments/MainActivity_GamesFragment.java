/*
 * Lists the games whose install source is PREWE or unset in a grid that has one column in portrait
 * and two otherwise. `onCreateView` binds the views, queries the database and installs the
 * adapter. `onResume` queries again and hands the new list to that same adapter. Orientation
 * changes swap the grid's column count, and the awards button switches the host activity to the
 * payout screen.
 */
package de.miralor.gamr.fragments;

import android.content.res.Configuration;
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
import butterknife.OnClick;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.adapters.MainActivity_GamesAdapter;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.utils.MyLog;

import java.sql.SQLException;
import java.util.List;

public class MainActivity_GamesFragment extends Fragment {

    private static final String PREFIX = "games_fragment";

    public static final int SCROLL_END = 1;

    @Bind(R.id.recycler)
    RecyclerView recyclerView;

    @OnClick(R.id.awards_button)
    public void showAwards() {
        try {
            // The host activity is cast to `MainActivity`; any other host fails the cast, and the
            // catch logs it.
            MyLog.logUserEvent(PREFIX + "_show_awards_award_button_clicked", getContext());
            ((MainActivity) getActivity()).displayView(FragmentChooser.PAYOUT_PAYPAL, null);
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_games, container, false);
        try {
            ButterKnife.bind(this, rootView);

            List<GameEntity> games = null;
            // The filter keeps games whose `installSource` is PREWE or null. If the query throws,
            // `games` stays null and is still passed to the adapter.
            try {
                games = DatabaseHelper.getHelper(getActivity()).getGameDao().queryBuilder().where().eq("installSource", GameEntity.InstallSource.PREWE).or().isNull("installSource").query();
            } catch (SQLException e) {
                MyLog.error("Could not load games from database: ", e, getActivity());
            }
            // Any orientation other than portrait, landscape included, gets two columns.
            boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            MainActivity_GamesAdapter adapter = new MainActivity_GamesAdapter(getActivity(), getChildFragmentManager(), games);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), !portrait ? 2 : 1));

            recyclerView.setAdapter(adapter);
        } catch (Throwable t) {
            MyLog.error("Error create MainActivity_GamesFragment View", t);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The list is refreshed on every resume, including the first one right after
            // `onCreateView`.
            updateGameList();
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity_GamesFragment ", t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy MainActivity_GamesFragment", t);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            // Any other value keeps the current layout manager. This callback only fires when the
            // activity handles orientation changes itself.
            case Configuration.ORIENTATION_PORTRAIT:
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                break;
        }
    }

    private void updateGameList() {
        try {
            List<GameEntity> games = DatabaseHelper.getHelper(getActivity()).getGameDao().queryBuilder().where().eq("installSource", GameEntity.InstallSource.PREWE).or().isNull("installSource").query();
            // Reuses the adapter set in `onCreateView`. If that setup failed, there is no adapter,
            // and the call throws into `onResume`'s catch.
            MainActivity_GamesAdapter adapter = (MainActivity_GamesAdapter) recyclerView.getAdapter();
            adapter.updateList(games);
        } catch (SQLException e) {
            MyLog.error("Could not load games from database: ", e, getActivity());
        }
    }
}
