/*
 * Binds the fields of MainActivity_MyGamesAdapter.ViewHolder to the views of one inflated row and
 * releases them again. bind looks up each id under source through the ButterKnife finder, casts
 * the match to the field's declared type and assigns it. unbind nulls the same nine fields so the
 * holder no longer keeps the row's views alive.
 */
package de.miralor.gamr.adapters;

import android.view.View;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class MainActivity_MyGamesAdapter$ViewHolder$$ViewBinder<T extends MainActivity_MyGamesAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {

    View view;
    // findRequiredView fails with the given field description when the id is absent under source,
    // so every one of these ids must exist in the row layout; castView then converts the match to
    // the field's type.
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
    view = finder.findRequiredView(source, R.id.icon_view, "field 'iconView'");
    target.iconView = finder.castView(view, R.id.icon_view, "field 'iconView'");
    view = finder.findRequiredView(source, R.id.level_progress, "field 'levelProgressView'");
    target.levelProgressView = finder.castView(view, R.id.level_progress, "field 'levelProgressView'");
    view = finder.findRequiredView(source, R.id.game_name_view, "field 'gameNameView'");
    target.gameNameView = finder.castView(view, R.id.game_name_view, "field 'gameNameView'");
    view = finder.findRequiredView(source, R.id.units_minutes, "field 'unitsMinutesView'");
    target.unitsMinutesView = finder.castView(view, R.id.units_minutes, "field 'unitsMinutesView'");
    view = finder.findRequiredView(source, R.id.units_amount, "field 'unitsAmountView'");
    target.unitsAmountView = finder.castView(view, R.id.units_amount, "field 'unitsAmountView'");
    view = finder.findRequiredView(source, R.id.info_icon, "field 'infoIcon'");
    target.infoIcon = finder.castView(view, R.id.info_icon, "field 'infoIcon'");
    view = finder.findRequiredView(source, R.id.content_container, "field 'contentContainer'");
    target.contentContainer = finder.castView(view, R.id.content_container, "field 'contentContainer'");
    // bottomLine is declared as a plain View, so the found view is assigned without a cast.
    view = finder.findRequiredView(source, R.id.bottom_line, "field 'bottomLine'");
    target.bottomLine = view;
  }

  /**
   * Nulls each field that bind set, so the row views can be collected once the holder is dropped;
   * the holder's fields are unusable afterwards.
   */
  @Override public void unbind(T target) {
    target.container = null;
    target.iconView = null;
    target.levelProgressView = null;
    target.gameNameView = null;
    target.unitsMinutesView = null;
    target.unitsAmountView = null;
    target.infoIcon = null;
    target.contentContainer = null;
    target.bottomLine = null;
  }
}
