/*
 * Connects a wallet row's views to the fields of MainActivity_WalletAdapter.ViewHolder. bind looks
 * up each view by id in source, casts it to the field's type and stores it. unbind sets every
 * field back to null. ButterKnife.bind in the ViewHolder constructor picks this binder by its
 * generated class name.
 */
package de.miralor.gamr.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.miralor.gamr.R;

public class MainActivity_WalletAdapter$ViewHolder$$ViewBinder<T extends MainActivity_WalletAdapter.ViewHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.icon_view, "field 'gameIcon'");
        target.gameIcon = finder.castView(view, R.id.icon_view, "field 'gameIcon'");
        view = finder.findRequiredView(source, R.id.game_name_view, "field 'gameName'");
        target.gameName = finder.castView(view, R.id.game_name_view, "field 'gameName'");
        view = finder.findRequiredView(source, R.id.units_amount, "field 'unitsAmount'");
        target.unitsAmount = finder.castView(view, R.id.units_amount, "field 'unitsAmount'");
        // date, status and spentAmount are optional lookups because each row layout holds only
        // some of them. A view missing from the layout leaves its field null instead of failing.
        view = finder.findOptionalView(source, R.id.date, null);
        target.date = finder.castView(view, R.id.date, "field 'date'");
        view = finder.findOptionalView(source, R.id.payout_status, null);
        target.status = finder.castView(view, R.id.payout_status, "field 'status'");
        view = finder.findOptionalView(source, R.id.spentAmount, null);
        target.spentAmount = finder.castView(view, R.id.spentAmount, "field 'spentAmount'");
        // bottomLine is required but is kept as a plain View, so it needs no cast.
        view = finder.findRequiredView(source, R.id.bottom_line, "field 'bottomLine'");
        target.bottomLine = view;
    }

    @Override
    public void unbind(T target) {
        target.gameIcon = null;
        target.gameName = null;
        target.unitsAmount = null;
        target.date = null;
        target.status = null;
        target.spentAmount = null;
        target.bottomLine = null;
    }
}
