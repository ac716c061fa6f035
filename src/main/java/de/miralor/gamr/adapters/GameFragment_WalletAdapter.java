/*
 * Feeds a list view with one row per wallet entry, showing the credited unit amount and the time
 * the entry was created. Rows are inflated only when the list has none to reuse. Each new row gets
 * a ViewHolder that binds its two text views, and the holder is stored as the row's tag. Later
 * calls read the holder back from the tag and only refill the text.
 */
package de.miralor.gamr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class GameFragment_WalletAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<WalletEntity> walletEntities;
    /**
     * Built once and reused for every row, since creating a SimpleDateFormat per row costs more.
     */
    private SimpleDateFormat userDisplayFormat;

    public GameFragment_WalletAdapter(Context context, List<WalletEntity> walletEntities) {
        this.layoutInflater = LayoutInflater.from(context);
        this.walletEntities = walletEntities;
        // The German locale is fixed, so rows show day.month.year with a 24-hour clock whatever
        // the device language is.
        userDisplayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
    }

    @Override
    public int getCount() {
        return walletEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return walletEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only names the same entry while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            WalletEntity wallet = walletEntities.get(position);
            ViewHolder holder;
            // A null convertView means there is no row to recycle. Inflating with attachToRoot
            // false lets the list view attach the row itself.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.fragment_game_wallet_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The formatted amount fills the placeholder in the plus_units string resource.
            holder.unitsAmount.setText(parent.getContext().getString(R.string.plus_units, FormatUtils.formatUnits(wallet.getItemAmount())));
            holder.date.setText(userDisplayFormat.format(wallet.getCreated()));
        } catch (Exception e) {
            MyLog.error("Error getView in GameFragment_WalletAdapter", e);
        }
        return convertView;
    }

    /**
     * Caches the row's two text views so getView does not look them up each time it reuses a row.
     */
    public static class ViewHolder {
        @Bind(R.id.unitsAmount) TextView unitsAmount;
        @Bind(R.id.date) TextView date;

        public ViewHolder(View view) {
            // If binding fails, MyLog.wtf records it and the fields stay null. The
            // NullPointerException that follows in getView is then caught and logged there.
            try {
                ButterKnife.bind(this, view);
            } catch (Throwable t) {
                MyLog.wtf("Fatal error: could not instantiate ViewHolder class of GameFragment_WalletAdapter: ", t,
                        view != null ? view.getContext() : null);
            }
        }

    }
}
