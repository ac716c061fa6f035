/*
 * Shows one game's details, looked up by an id passed in the fragment arguments. The details are
 * name, difficulty stars, last use, coin units, level progress and a wallet list that opens and
 * closes. `onCreateView` binds the views, loads the game from the database and builds the screen,
 * and may start a guided tutorial. `onResume` reloads the same game and refreshes the texts, the
 * wallet list and the row visibility. The action button either launches the installed app or opens
 * an install dialog. The fields `game`, `expanded` and `mTourGuideHandler` are shared between the
 * lifecycle callbacks and the click handlers.
 */
package de.miralor.gamr.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.CustomGridView;
import de.miralor.gamr.R;
import de.miralor.gamr.adapters.GameFragment_WalletAdapter;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.dialogfragments.GameFragment_InstallDialogFragment;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;
import de.miralor.gamr.utils.data.CoinManager;
import de.miralor.gamr.utils.layout.ImageHelper;
import de.miralor.gamr.utils.tourguide.Overlay;
import de.miralor.gamr.utils.tourguide.Sequence;
import de.miralor.gamr.utils.tourguide.ToolTip;
import de.miralor.gamr.utils.tourguide.TourGuide;

public class MainActivity_GameFragment extends Fragment {

    /**
     * Argument key for the database id of the game to show; when it is absent, 0 is used as the
     * id.
     */
    public static final String KEY_ID_OF_GAME = "id_of_game";
    /**
     * Prepended to every user event name this fragment logs.
     */
    private static final String PREFIX = "game_fragment";

    /**
     * Whether the wallet list is currently shown; it starts false, so the first tap on the
     * expander opens the list.
     */
    private boolean expanded;

    @Bind(R.id.wallet_expander)
    ImageView walletExpander;
    @Bind(R.id.title_text_view)
    TextView nameView;
    @Bind(R.id.difficulty_text)
    TextView difficulty;
    @Bind(R.id.factor_images_layout)
    LinearLayout factorImagesLayout;
    @Bind(R.id.factor_row)
    RelativeLayout factorRow;
    @Bind(R.id.last_used)
    TextView lastUsed;
    @Bind(R.id.game_feature_image)
    ImageView gameFeatureImage;
    @Bind(R.id.icon_view)
    ImageView gameIconImage;
    @Bind(R.id.units_sum)
    TextView unitsSum;
    @Bind(R.id.units_minutes)
    TextView unitsMinutesView;
    @Bind(R.id.units_amount)
    TextView unitsAmountView;
    @Bind(R.id.game_fab)
    Button gameFab;
    @Bind(R.id.walletList)
    CustomGridView walletList;
    @Bind(R.id.game_scroll_view)
    ScrollView scrollView;
    @Bind(R.id.last_used_layout)
    RelativeLayout last_used_layout;
    @Bind(R.id.level_progress)
    ProgressBar levelProgressView;

    /**
     * The game entity being shown. It is set in `onCreateView` and reloaded in `onResume`, and
     * both click handlers read it.
     */
    private GameEntity game;

    /**
     * The tutorial sequence player; the overlay click listeners call `next()` on it to move to the
     * following tooltip.
     */
    private TourGuide mTourGuideHandler;

    /**
     * Launches the game through its package's launch intent when it is installed; otherwise opens
     * the install dialog for the package. Any error, including a null `game`, is logged instead of
     * being thrown.
     */
    @Nullable
    @OnClick({R.id.game_fab, R.id.play_button})
    public void onInstallButtonClick() {
        try {
            if (game.isInstalled(getActivity())) {
                MyLog.logUserEvent(PREFIX + "_on_install_button_clicked_starting_" + game.getAppId(), getContext());
                // The package manager returns null for a package with no launchable activity, and
                // then the click does nothing.
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(game.getAppId());
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                MyLog.logUserEvent(PREFIX + "_on_install_button_clicked_show_install_dialog_for_" + game.getAppId().toString(), getContext());
                GameFragment_InstallDialogFragment dialog = new GameFragment_InstallDialogFragment();
                dialog.setGamePackage(game.getAppId());
                dialog.show(getChildFragmentManager(), "");
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }

    }

    @OnClick(R.id.wallet_expander)
    public void onExpandWalletList() {
        try {
            // Flips between shown and hidden. The list and the arrow icon change together so that
            // the icon always points the way the next tap will move.
            if (expanded) {
                MyLog.logUserEvent(PREFIX + "_on_expand_wallet_list_close_wallet_list", getContext());
                walletList.setVisibility(View.GONE);
                walletExpander.setImageResource(R.drawable.ic_expand_more);
                expanded = false;
            } else {
                MyLog.logUserEvent(PREFIX + "_on_expand_wallet_list_open_wallet_list", getContext());
                walletList.setVisibility(View.VISIBLE);
                walletExpander.setImageResource(R.drawable.ic_expand_less);
                expanded = true;
            }
        } catch (Throwable t) {
            MyLog.error("Error clicking Button ", t);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is always inflated and returned. Binding and filling happen only when
        // arguments exist, so without arguments every bound field stays null.
        View rootView = inflater.inflate(R.layout.fragment_game, container, false);
        try {
            if (getArguments() != null) {
                int gameId = getArguments().getInt(KEY_ID_OF_GAME, 0);

                // Binding must come before any use of the bound fields below.
                ButterKnife.bind(this, rootView);
                // Any failure from here on, such as an unknown id, lands in the catch below and
                // leaves the rest of the screen unfilled.
                game = DatabaseHelper.getHelper(getActivity()).getGameDao().queryForId(gameId);
                ImageHelper.getHelper().loadImageAsync(getActivity(), game.getBigImage(), gameFeatureImage);
                ImageHelper.getHelper().loadImageAsync(getActivity(), game.getSmallImage(), gameIconImage);
                settingTextViews();
                GameFragment_WalletAdapter adapter = new GameFragment_WalletAdapter(getActivity(), game.getWalletEntries());
                walletList.setAdapter(adapter);

                Resources resources = getActivity().getResources();
                // Dimensions come back as floats in pixels and are truncated to whole pixels for
                // the star layout params.
                int factorStarSize = (int) resources.getDimension(R.dimen.fragment_games_factor_star_size);
                int factorStarRightMargin = (int) resources.getDimension(R.dimen.fragment_games_factor_star_right_margin);

                LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(factorStarSize, factorStarSize);
                starParams.setMargins(0, 0, factorStarRightMargin, 0);

                // Always adds four stars, and star `i` is active when `i <= unitsFactor - 1`. For
                // example, a units factor of 2 gives factor 1, so stars 0 and 1 are active and
                // stars 2 and 3 are idle. A factor of 0 or less leaves all four idle.
                int factor = game.getUnitsFactor() - 1;
                for (int i = 0; i < 4; i++) {
                    ImageView star = new ImageView(getActivity());
                    star.setLayoutParams(starParams);
                    if (i <= factor) {
                        star.setBackgroundResource(R.drawable.factor_star_active);
                    } else {
                        star.setBackgroundResource(R.drawable.factor_star_idle);
                    }
                    factorImagesLayout.addView(star);

                }

                // An uninstalled game or an empty wallet has no last-used row and nothing to
                // expand, so both are hidden.
                if (!game.isInstalled(getActivity()) || game.getWalletEntries().isEmpty()) {
                    last_used_layout.setVisibility(View.GONE);
                    walletExpander.setVisibility(View.GONE);
                }
                settingWalletList();

                if (!game.isInstalled(getActivity()) || game.getWalletEntries().isEmpty()) {
                    last_used_layout.setVisibility(View.GONE);
                    walletExpander.setVisibility(View.GONE);
                }

                // The tutorial starts while either tutorial flag is still set (both default to
                // true), and only on Honeycomb or newer.
                if ((SharedPreferencesHelper.getShowGameTutorialA(getActivity(), true) || SharedPreferencesHelper.getShowGameTutorialB(getActivity(), true)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setTourGuides();
                }
            }
        } catch (Throwable t) {
            MyLog.error("Error create MainActivity_GameFragment View", t);
        }
        return rootView;
    }

    /**
     * Builds three tooltips anchored at the difficulty, last-used and units views, then picks
     * which sequence plays from the install state, the wallet and the tutorial flags.
     */
    private void setTourGuides() {
        // Fades of 600 ms each; `setFillAfter` keeps the end opacity once the animation ends.
        Animation mEnterAnimation = new AlphaAnimation(0f, 1f);
        mEnterAnimation.setDuration(600);
        mEnterAnimation.setFillAfter(true);

        Animation mExitAnimation = new AlphaAnimation(1f, 0f);
        mExitAnimation.setDuration(600);
        mExitAnimation.setFillAfter(true);

        // `playLater` only attaches the tooltip to its view; nothing shows until a sequence plays
        // it.
        TourGuide tourGuide1 = TourGuide.init(getActivity()).setToolTip(
                new ToolTip().setTitle(getString(R.string.tutorial_game_title_1))
                        .setGravity(Gravity.TOP)).playLater(difficulty);

        TourGuide tourGuide2 = TourGuide.init(getActivity()).setToolTip(
                new ToolTip()
                        .setTitle(getString(R.string.tutorial_game_title_2))
                        .setGravity(Gravity.TOP)).playLater(lastUsed);
        TourGuide tourGuide3 = TourGuide.init(getActivity()).setToolTip(
                new ToolTip()
                        .setTitle(getString(R.string.tutorial_game_title_3))
                        .setGravity(Gravity.TOP)).playLater(unitsSum);

        // Since `&&` binds tighter than `||`, the full three-step tutorial is chosen when the game
        // is installed with wallet entries, or when tutorial A is already done. In that branch it
        // plays only if the wallet has entries, so with tutorial A done and an empty wallet
        // nothing is shown.
        if (game.isInstalled(getActivity()) && !game.getWalletEntries().isEmpty()
                || !SharedPreferencesHelper.getShowGameTutorialA(getActivity(), true)) {
            if (!game.getWalletEntries().isEmpty()) {
                Sequence sequence = new Sequence.SequenceBuilder()
                        .setName("GameBTutorial")
                        .add(tourGuide1, tourGuide2, tourGuide3)
                        .setDefaultOverlay(
                                new Overlay().setEnterAnimation(mEnterAnimation)
                                        .setExitAnimation(mExitAnimation)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Each overlay tap scrolls to the bottom and clears
                                                // both tutorial flags, so the tutorial is not
                                                // offered again, then moves on to the next tooltip.
                                                scrollView.scrollTo(0,
                                                        scrollView.getBottom());
                                                SharedPreferencesHelper
                                                        .setShowGameTutorialA(
                                                                getActivity(),
                                                                false);
                                                SharedPreferencesHelper
                                                        .setShowGameTutorialB(
                                                                getActivity(),
                                                                false);
                                                mTourGuideHandler.next();
                                            }
                                        }))
                        .setDefaultPointer(null)
                        .setContinueMethod(
                                Sequence.ContinueMethod.OVERLAY_LISTENER)
                        .build();
                // The handler is assigned before any overlay tap can happen, so the listener's
                // `mTourGuideHandler.next()` finds it set.
                mTourGuideHandler = TourGuide.init(getActivity())
                        .playInSequence(sequence);
            }
        } else {
            // The short tutorial skips the last-used tooltip, because that row is hidden for
            // uninstalled games and empty wallets.
            Sequence sequence = new Sequence.SequenceBuilder()
                    .setName("GameATutorial")
                    .add(tourGuide1, tourGuide3)
                    .setDefaultOverlay(
                            new Overlay().setEnterAnimation(mEnterAnimation)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            scrollView.scrollTo(0,
                                                    scrollView.getBottom());
                                            // Only flag A is cleared here, so the full tutorial
                                            // can still run later once its conditions hold.
                                            SharedPreferencesHelper
                                                    .setShowGameTutorialA(
                                                            getActivity(),
                                                            false);
                                            mTourGuideHandler.next();
                                        }
                                    }))
                    .setDefaultPointer(null)
                    .setContinueMethod(
                            Sequence.ContinueMethod.OVERLAY_LISTENER)
                    .build();
            mTourGuideHandler = TourGuide.init(getActivity())
                    .playInSequence(sequence);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads the game from the database on each resume, so that changes made while the
            // fragment was in the background appear.
            game = DatabaseHelper.getHelper(getActivity()).getGameDao().queryForId(getArguments().getInt(KEY_ID_OF_GAME, 0));
            settingTextViews();
            settingWalletList();

            // As in onCreateView: both rows show only for an installed game with wallet entries.
            if (game.isInstalled(getActivity()) && !game.getWalletEntries().isEmpty()) {
                last_used_layout.setVisibility(View.VISIBLE);
                walletExpander.setVisibility(View.VISIBLE);
            } else {
                last_used_layout.setVisibility(View.GONE);
                walletExpander.setVisibility(View.GONE);
            }
            // The action button shows the play icon for an installed game and the shop icon
            // otherwise, matching what `onInstallButtonClick` will do.
            if (game != null) {
                if (game.isInstalled(getActivity())) {
                    gameFab.setBackgroundResource(R.drawable.circle_play);
                } else {
                    gameFab.setBackgroundResource(R.drawable.circle_shop);
                }
            }
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity_GameFragment ", t);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clears the bound view fields through the view binder's `unbind`.
            ButterKnife.unbind(this);
        } catch (Throwable t) {
            MyLog.error("Error onDestroy MainActivity_GameFragment", t);
        }
    }

    /**
     * Writes the game's name, date, coin totals, level progress and difficulty into the bound text
     * views and the progress bar; it needs `game` and the bindings to be set first.
     */
    private void settingTextViews() {
        nameView.setText(game.getName());

        lastUsed.setText(FormatUtils.formatToFeedDate(getActivity(), game.getUpdated()));
        // The unit total comes from `CoinManager` rather than straight from the entity.
        int units = CoinManager.getCoinsForGame(getActivity(), game, false);

        unitsSum.setText(FormatUtils.formatUnits(units));

        int levelUnits = game.getCurrentTableEntry().getUnits();
        unitsAmountView.setText(FormatUtils.formatUnits(levelUnits));

        float playedSecondsInCurrentLevel = game.getPlayedSeconds();
        MyLog.verbose("playedSecondsInCurrentLevel: " + playedSecondsInCurrentLevel);
        float currentLevelTime = game.getCurrentTableEntry().getLevelTime();
        MyLog.verbose("currentLevelTime: " + currentLevelTime);
        // With no level time the defaults remain: 0 seconds left and a full bar of 100. For
        // example, a level time of 600 with 150 seconds played gives 450 seconds remaining and a
        // progress of 25.
        long remainingSeconds = 0;
        float levelProgress = 100;
        if (currentLevelTime > 0) {
            remainingSeconds = (long) (currentLevelTime - playedSecondsInCurrentLevel);
            MyLog.verbose("remainingSeconds: " + remainingSeconds);
            levelProgress = (playedSecondsInCurrentLevel / currentLevelTime) * 100f;
            MyLog.verbose("levelProgress: " + levelProgress);
        }
        unitsMinutesView.setText(FormatUtils.formatSeconds(remainingSeconds));
        levelProgressView.setProgress((int) levelProgress);

        // Index 0 of the string array belongs to units factor 1, so the factor must lie between 1
        // and the array length. Otherwise the indexing throws, and the caller's catch logs it.
        int factor = game.getUnitsFactor() - 1;
        String[] unitFactorStrings = getActivity().getResources().getStringArray(R.array.unit_factor_strings);
        difficulty.setText(unitFactorStrings[factor]);

        lastUsed.setText(FormatUtils.formatToFeedDate(getActivity(), game.getUpdated()));
    }

    /**
     * Replaces the adapter only when wallet entries exist; with an empty wallet the list keeps
     * whatever adapter it already had.
     */
    private void settingWalletList() {
        GameFragment_WalletAdapter adapter;
        if (!game.getWalletEntries().isEmpty()) {
            adapter = new GameFragment_WalletAdapter(getActivity(), game.getWalletEntries());
            walletList.setAdapter(adapter);
        }
    }
}
