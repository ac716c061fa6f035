/*
 * Binds the game detail fragment's views and click handlers to its fields and takes those
 * references away again. `bind` runs once per inflated layout: for each required id it looks the
 * view up, casts it into the matching field, and attaches debounced click listeners where a method
 * is bound. `unbind` clears every field that `bind` filled. Callers must call `bind` before the
 * fragment touches any bound field, and `unbind` when its view is destroyed.
 */
package de.miralor.gamr.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.miralor.gamr.CustomGridView;
import de.miralor.gamr.R;

public class MainActivity_GameFragment$$ViewBinder<T extends MainActivity_GameFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Fills the target's fields in layout order from `source`, here the fragment's inflated root
   * view. A required view that is missing stops binding at that point with an exception.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only labels the error message when the id is absent or the view has
    // the wrong type; `castView` converts the found view to the field's declared type.
    view = finder.findRequiredView(source, R.id.game_feature_image, "field 'gameFeatureImage'");
    target.gameFeatureImage = finder.castView(view, R.id.game_feature_image, "field 'gameFeatureImage'");
    view = finder.findRequiredView(source, R.id.icon_view, "field 'gameIconImage'");
    target.gameIconImage = finder.castView(view, R.id.icon_view, "field 'gameIconImage'");
    view = finder.findRequiredView(source, R.id.walletList, "field 'walletList'");
    target.walletList = finder.castView(view, R.id.walletList, "field 'walletList'");
    // This one view is both stored in `walletExpander` and wired to `onExpandWalletList`, so its
    // description names the field and the method.
    view = finder.findRequiredView(source, R.id.wallet_expander, "field 'walletExpander' and method 'onExpandWalletList'");
    target.walletExpander = finder.castView(view, R.id.wallet_expander, "field 'walletExpander'");
    // ButterKnife's debouncing listener drops further clicks that arrive before the current one
    // has been handled, so a quick double tap does not toggle the list twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onExpandWalletList();
        }
      });
    view = finder.findRequiredView(source, R.id.title_text_view, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.title_text_view, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.difficulty_text, "field 'difficulty'");
    target.difficulty = finder.castView(view, R.id.difficulty_text, "field 'difficulty'");
    view = finder.findRequiredView(source, R.id.last_used, "field 'lastUsed'");
    target.lastUsed = finder.castView(view, R.id.last_used, "field 'lastUsed'");
    view = finder.findRequiredView(source, R.id.units_sum, "field 'unitsSum'");
    target.unitsSum = finder.castView(view, R.id.units_sum, "field 'unitsSum'");
    view = finder.findRequiredView(source, R.id.units_minutes, "field 'unitsMinutesView'");
    target.unitsMinutesView = finder.castView(view, R.id.units_minutes, "field 'unitsMinutesView'");
    view = finder.findRequiredView(source, R.id.units_amount, "field 'unitsAmountView'");
    target.unitsAmountView = finder.castView(view, R.id.units_amount, "field 'unitsAmountView'");
    // The floating button and the optional play button both lead to `onInstallButtonClick`, so
    // either one starts or installs the game.
    view = finder.findRequiredView(source, R.id.game_fab, "field 'gameFab'");
    target.gameFab = finder.castView(view, R.id.game_fab, "field 'gameFab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onInstallButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.game_scroll_view, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.game_scroll_view, "field 'scrollView'");
    view = finder.findRequiredView(source, R.id.last_used_layout, "field 'last_used_layout'");
    target.last_used_layout = finder.castView(view, R.id.last_used_layout, "field 'last_used_layout'");
    view = finder.findRequiredView(source, R.id.factor_images_layout, "field 'factorImagesLayout'");
    target.factorImagesLayout = finder.castView(view, R.id.factor_images_layout, "field 'factorImagesLayout'");
    view = finder.findRequiredView(source, R.id.factor_row, "field 'factorRow'");
    target.factorRow = finder.castView(view, R.id.factor_row, "field 'factorRow'");
    view = finder.findRequiredView(source, R.id.level_progress, "field 'levelProgressView'");
    target.levelProgressView = finder.castView(view, R.id.level_progress, "field 'levelProgressView'");
    // `play_button` is optional: if the layout lacks it, the lookup returns null and no listener
    // is set. It has no field, so `unbind` has nothing to clear for it.
    view = finder.findOptionalView(source, R.id.play_button, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onInstallButtonClick();
          }
        });
    }
  }

  /**
   * Nulls each field that `bind` set, so the fragment keeps no views after its view hierarchy is
   * gone. The optional play button is not listed because it was never stored.
   */
  @Override public void unbind(T target) {
    target.gameFeatureImage = null;
    target.gameIconImage = null;
    target.walletList = null;
    target.walletExpander = null;
    target.nameView = null;
    target.difficulty = null;
    target.lastUsed = null;
    target.unitsSum = null;
    target.unitsMinutesView = null;
    target.unitsAmountView = null;
    target.gameFab = null;
    target.scrollView = null;
    target.last_used_layout = null;
    target.factorImagesLayout = null;
    target.factorRow = null;
    target.levelProgressView = null;
  }
}
