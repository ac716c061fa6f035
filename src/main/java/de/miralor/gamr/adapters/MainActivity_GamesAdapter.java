/*
 * Backs a RecyclerView of game cards. Each card shows a feature image loaded in the background,
 * the game's name and short description, four stars reflecting its units factor, and a matching
 * difficulty label. The star size, star margin and difficulty labels are read from resources once,
 * in the constructor, and reused for every card. Recycling cancels a card's pending image task and
 * clears its image and stars, so binding starts from an empty card. Tapping a card either tells
 * MainActivity to display FragmentChooser.MY_GAMES or opens an install dialog for the game.
 */
package de.miralor.gamr.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.dialogfragments.GameFragment_InstallDialogFragment;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.util.List;

public class MainActivity_GamesAdapter extends RecyclerView.Adapter<MainActivity_GamesAdapter.ViewHolder> {

    /**
     * Prefix for the user-event name logged on every card tap.
     */
    private static final String PREFIX = "games_adapter";

    private List<GameEntity> games;
    private String[] unitFactorStrings;
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * This one LayoutParams object is set on every star view that onBindViewHolder creates.
     */
    private LinearLayout.LayoutParams starParams;
    /**
     * Holds the last parent passed to onCreateViewHolder. Binding and clicks take their context
     * from it, which works because RecyclerView creates a holder before binding it.
     */
    private ViewGroup parent;

    public MainActivity_GamesAdapter(Context context, FragmentManager fragmentManager, List<GameEntity> games) {
        this.fragmentManager = fragmentManager;
        this.games = games;
        this.context = context;

        Resources res = context.getResources();
        this.unitFactorStrings = res.getStringArray(R.array.unit_factor_strings);

        // getDimension returns pixels as a float; the cast truncates it to whole pixels.
        int factorStarSize = (int) res.getDimension(R.dimen.fragment_games_factor_star_size);
        int factorStarRightMargin = (int) res.getDimension(R.dimen.fragment_games_factor_star_right_margin);
        this.starParams = new LinearLayout.LayoutParams(factorStarSize, factorStarSize);
        this.starParams.setMargins(0, 0, factorStarRightMargin, 0);
    }

    @Override
    public MainActivity_GamesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remembered for onBindViewHolder, which needs a view context when it starts image loads.
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.new_game_card_big, parent, false));
    }

    @Override public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Any image load still running is cancelled before this card is reused for another game.
        if (holder != null && holder.gameFeatureImage != null) {
            if (holder.task != null) {
                holder.task.cancel(true);
            }
            holder.gameFeatureImage.setImageDrawable(null);
        }
        // Binding always appends four new stars, so they must be removed here. Without this, a
        // card bound three times would hold twelve stars.
        holder.factorImagesLayout.removeAllViews();
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // Clears the previous game's picture so it is not shown while the new image loads.
            holder.gameFeatureImage.setImageDrawable(null);
            final GameEntity game = games.get(position);
            // Zero-based index of the highest active star. For example, a units factor of 3 gives
            // 2, which lights stars 0 to 2 and leaves star 3 idle. A factor of 1 or less lights
            // none.
            int factor = game.getUnitsFactor() - 1;
            // The returned task is kept so onViewRecycled can cancel it.
            holder.task = ImageHelper.getHelper().loadImageAsync(parent.getContext(), game.getBigImage(), holder.gameFeatureImage);

            holder.gameNameView.setText(game.getName().toUpperCase());
            holder.gameSlogan.setText(game.getDescriptionShort());

            ImageView factorImage;
            // Exactly four stars are drawn, whatever the factor; a factor above 4 simply lights
            // all of them.
            for (int i = 0; i < 4; i++) {
                factorImage = new ImageView(context);
                factorImage.setLayoutParams(starParams);
                if (i <= factor) {
                    factorImage.setBackgroundResource(R.drawable.factor_star_active);
                } else {
                    factorImage.setBackgroundResource(R.drawable.factor_star_idle);
                }
                holder.factorImagesLayout.addView(factorImage);
            }

            // A factor outside the labels leaves the label empty, so binding goes on.
            holder.difficultyText.setText(factor >= 0 && factor < unitFactorStrings.length ? unitFactorStrings[factor] : "");

            // Each bind sets a new listener that captures this position's game, replacing the
            // listener from the holder's previous game.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    MyLog.logUserEvent(PREFIX + "_on_click_on_" + game.getAppId(), context);
                    // Installed games go to the installed-games screen. The cast requires the
                    // adapter's context to be a MainActivity.
                    if (game.isInstalled(context)) {
                        ((MainActivity) context).displayView(FragmentChooser.MY_GAMES, null);
                    } else {
                        // For games that are not installed, a second event under another name is
                        // logged before the dialog opens.
                        MyLog.logUserEvent("gamesadapter_click_game_" + game.getAppId(), parent.getContext());
                        GameFragment_InstallDialogFragment dialogFragment = new GameFragment_InstallDialogFragment();
                        dialogFragment.setGamePackage(game.getAppId());
                        dialogFragment.setAdjustLink(game.getAdjustLink());
                        dialogFragment.setInstallTrackerLink(game.getInstallTrackerLink());
                        // The dialog receives the package name and both tracking links before it
                        // is shown under an empty tag.
                        dialogFragment.show(fragmentManager, "");
                    }
                }
            });
        } catch (Exception e) {
            MyLog.error("Error binding view onBindViewHolder in MainActivity_GamesAdapter", e);
        }
    }


    /**
     * Takes the new list by reference and redraws every card, because notifyDataSetChanged does
     * not say which rows changed.
     */
    public void updateList(List<GameEntity> games) {
        this.games = games;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.card_view) CardView container;
        @Bind(R.id.game_feature_image) ImageView gameFeatureImage;
        @Bind(R.id.game_name_view) TextView gameNameView;
        @Bind(R.id.game_slogan) TextView gameSlogan;
        @Bind(R.id.difficulty_text) TextView difficultyText;
        @Bind(R.id.factor_images_layout) LinearLayout factorImagesLayout;
        @Bind(R.id.factor_row) RelativeLayout factorRow;
        /**
         * The image-loading task set during binding, kept so onViewRecycled can cancel it.
         */
        AsyncTask task;

        public ViewHolder(View view) {
            super(view);
            try {
                ButterKnife.bind(this, view);
            } catch (Throwable t) {
                MyLog.wtf("Fatal error: could not instantiate ViewHolder class of MainActivity_GamesAdapter: ", t,
                        view != null ? view.getContext() : null);
            }
        }

    }
}
