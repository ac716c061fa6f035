/*
 * Shows payout options as cards and greys out those the user cannot afford. The constructor reads
 * the coin total from CoinManager and prepares a grey-scale colour filter. getView inflates or
 * recycles a card, looks up its views once into a ViewHolder, and loads both images. It then
 * applies or clears the filter and grey background by comparing that total with the option's
 * units. setUnitsSum replaces the total, but the cards change only once the list is redrawn.
 */
package de.miralor.gamr.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.CoinManager;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity_PayoutAdapter extends BaseAdapter {

    /**
     * Shared by every greyed card; it is built once in the constructor.
     */
    private ColorMatrixColorFilter filter;

    private List<PayoutOptionEntity> options = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Coin total compared with each option's units; a snapshot from construction until setUnitsSum
     * replaces it.
     */
    private int unitsSum;

    public MainActivity_PayoutAdapter(Context context, List<PayoutOptionEntity> options) {
        mInflater = LayoutInflater.from(context);
        this.options = options;
        this.unitsSum = CoinManager.getAllCoins(context);

        // for gray scale
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour and keeps only brightness, which gives grey scale.
        matrix.setSaturation(0);

        filter = new ColorMatrixColorFilter(matrix);
    }

    /**
     * Does not call notifyDataSetChanged; the caller must trigger a redraw for the new total to
     * show.
     */
    public void setUnitsSum(int unitsSum) {
        this.unitsSum = unitsSum;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int i) {
        return options.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final PayoutOptionEntity option = options.get(position);
            // Every option uses the same cash card layout, so any recycled view fits.
            final int layoutId = R.layout.fragment_payout_card_cash;

            final ViewHolder holder;
            // Views are looked up once per inflated card and kept in its tag for reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(layoutId, parent, false);

                holder = new ViewHolder();
                holder.logoView = (ImageView) convertView.findViewById(R.id.logoView);
                holder.euroView = (ImageView) convertView.findViewById(R.id.euroView);
                holder.payoutName = (TextView) convertView.findViewById(R.id.payout_name);
                holder.payoutUnitsAmount = (TextView) convertView.findViewById(R.id.payout_units_amount);
                holder.payoutEuroAmount = (TextView) convertView.findViewById(R.id.payout_euro_amount);

                holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageHelper.getHelper().loadImageAsync(parent.getContext(), option.getTempType().getTypeImage(), holder.logoView);

            ImageHelper.getHelper().loadImageAsync(parent.getContext(), option.getOptionImage(), holder.euroView);

            // The comparison is strict: with 500 coins, an option of 1000 units is greyed, while
            // one of exactly 500 is shown normally.
            if (unitsSum < option.getUnits()) {
                holder.logoView.setColorFilter(filter);
                holder.euroView.setColorFilter(filter);

                holder.linearLayout.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.grey_300));
            } else {
                // A recycled card may have been greyed for another option.
                holder.logoView.clearColorFilter();
                holder.euroView.clearColorFilter();
                // Resource 0 removes the background, undoing the grey_300 colour a recycled card
                // may carry.
                holder.linearLayout.setBackgroundResource(0);
            }


            holder.payoutName.setText(option.getTempType().getName());
            holder.payoutUnitsAmount.setText(FormatUtils.formatUnits(option.getUnits()));
            holder.payoutEuroAmount.setText(FormatUtils.formatEuroValue(option.getValue()));
        } catch (Throwable t) {
            // Any error is logged as wtf, and the card is returned as far as it was bound.
            MyLog.wtf("Fatal error: could not get view for MainActivity_PayoutAdapter: ", t, parent != null ? parent.getContext() : null);
        }

        return convertView;
    }

    /**
     * Plain holder kept in each card's tag; getView can reach its private fields because it is a
     * nested class.
     */
    public static class ViewHolder {
        private ImageView logoView;
        private ImageView euroView;
        private TextView payoutName;
        private TextView payoutEuroAmount;
        private TextView payoutUnitsAmount;
        private LinearLayout linearLayout;
    }
}
