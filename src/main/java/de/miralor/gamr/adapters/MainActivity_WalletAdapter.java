/*
 * Feeds wallet entries into a RecyclerView, one row per entry; the entry's wallet type chooses
 * both the row layout and which fields get filled. The constructor and updateEntries first run
 * collapseEntries, which merges same-day type 1 entries of one app by editing the given list in
 * place. getItemViewType hands the type to onCreateViewHolder, which inflates the layout and also
 * stores the parent. onBindViewHolder takes its Context from that parent, so a holder must have
 * been created before binding. Two switch helpers turn a payout status string into a label and a
 * colour.
 */
package de.miralor.gamr.adapters;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.R;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.data.AppManager;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MainActivity_WalletAdapter extends RecyclerView.Adapter<MainActivity_WalletAdapter.ViewHolder> {

    private List<WalletEntity> walletEntities;
    private ViewGroup parent;
    private SimpleDateFormat userDisplayFormat;

    /**
     * Collapsing runs before the formatter is built. If it throws, the error is logged and the
     * list is shown as far as it got collapsed.
     */
    public MainActivity_WalletAdapter(Context context, List<WalletEntity> walletEntities) {
        this.walletEntities = walletEntities;
        try {
            collapseEntries();
        } catch (Exception e) {
            MyLog.error("Error while collapseEntries in MainActivity_WalletAdapter", e);
        }
        // The time pattern comes from a string resource, while the locale stays fixed to Germany
        // whatever the device setting.
        this.userDisplayFormat = new SimpleDateFormat(context.getString(R.string.wallet_entity_adapter_user_display_time_format), Locale.GERMANY);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The last parent seen is kept so onBindViewHolder can reach a Context for images, strings
        // and colours.
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // viewType is the wallet type from getItemViewType. Each type must map to a layout that
        // holds the fields its case in onBindViewHolder uses: date for 1, 2, 7 to 10, status
        // for 3, spentAmount for 4 to 6.
        switch (viewType) {
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
                view = inflater.inflate(R.layout.fragment_wallet_item_reward, parent, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.fragment_wallet_item_payout, parent, false);
                break;
            case 4:
            case 5:
            case 6:
                view = inflater.inflate(R.layout.fragment_wallet_item_cashback, parent, false);
                break;
            default:
                view = null;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception here is logged and swallowed, so one bad entry does not stop the list. The
        // row then keeps only the fields set before the failure.
        try {
            WalletEntity wallet = walletEntities.get(position);
            // A type outside 1 to 10 matches no case, and the row is left as it was.
            switch (wallet.getWalletType()) {
                case 1:
                    // If starting the image load throws, the app icon is set instead and the error
                    // is logged.
                    try {
                        ImageHelper.getHelper().loadImageAsync(parent.getContext(), wallet.getGameEntity().getSmallImage(), holder.gameIcon);
                    } catch (Exception e) {
                        holder.gameIcon.setImageResource(R.drawable.icon);
                        MyLog.error("An error occurred while loading the image for the GameEntity. The default icon was set instead.", e, parent.getContext());
                    }
                    holder.gameName.setText(wallet.getGameEntity().getName());
                    holder.unitsAmount.setText(FormatUtils.formatUnits(wallet.getItemAmount()) + " " + parent.getContext().getString(R.string.coins));
                    holder.date.setText(userDisplayFormat.format(wallet.getCreated()));
                    break;
                case 2:
                case 7:
                case 8:
                case 10:
                    // These types have no game, so the app's own icon and name are shown.
                    holder.gameIcon.setImageResource(R.drawable.icon);
                    holder.gameName.setText(R.string.app_name);
                    holder.unitsAmount.setText(FormatUtils.formatUnits(wallet.getItemAmount()) + " " + parent.getContext().getString(R.string.coins));
                    holder.date.setText(userDisplayFormat.format(wallet.getCreated()));
                    break;
                case 3:
                    // Payout rows show the payout type's image and a status label coloured by
                    // status. They have no date.
                    ImageHelper.getHelper().loadImageAsync(parent.getContext(), wallet.getPayoutTypeEntity().getTypeImage(), holder.gameIcon);
                    holder.gameName.setText(wallet.getGameName());
                    holder.status.setText(getNameForPayoutStatus(parent.getContext(), wallet.getStatus()));
                    holder.status.setTextColor(ContextCompat.getColor(parent.getContext(), getColorForPayoutStatus(wallet.getStatus())));
                    holder.unitsAmount.setText(FormatUtils.formatUnits(wallet.getItemAmount()) + " " + parent.getContext().getString(R.string.coins));
                    break;
                case 4:
                case 5:
                case 6:
                    // Cashback rows load a game image only when a game entity is attached;
                    // otherwise the icon is not set here.
                    if (wallet.getGameEntity() != null) {
                        ImageHelper.getHelper().loadImageAsync(parent.getContext(), wallet.getGameEntity().getSmallImage(), holder.gameIcon);
                    }
                    holder.gameName.setText(wallet.getGameName());
                    holder.unitsAmount.setText(FormatUtils.formatUnits(wallet.getItemAmount()) + " " + parent.getContext().getString(R.string.coins));
                    holder.spentAmount.setText(FormatUtils.formatEuroValue(wallet.getSpentAmount()));
                    break;
                case 9:
                    // Type 9 takes its icon from the installed app that matches the entry's appId.
                    holder.gameIcon.setImageDrawable(AppManager.getInstalledAppIcon(parent.getContext(), wallet.getAppId()));
                    holder.gameName.setText(wallet.getGameName());
                    holder.unitsAmount.setText(FormatUtils.formatUnits(wallet.getItemAmount()) + " " + parent.getContext().getString(R.string.coins));
                    holder.date.setText(userDisplayFormat.format(wallet.getCreated()));
                    break;
            }
        } catch (Exception e) {
            MyLog.error("Error binding view onBindViewHolder in MainActivity_WalletAdapter", e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The wallet type doubles as the view type, which is how onCreateViewHolder picks a
        // layout.
        return walletEntities.get(position).getWalletType();
    }

    @Override
    public int getItemCount() {
        return walletEntities.size();
    }

    /**
     * Replaces the list, collapses it in place as the constructor does, then redraws every row.
     */
    public void updateEntries(List<WalletEntity> walletEntities) {
        this.walletEntities = walletEntities;
        try {
            collapseEntries();
        } catch (Exception e) {
            MyLog.error("Error while collapseEntries in MainActivity_WalletAdapter", e);
        }
        notifyDataSetChanged();
    }

    /**
     * Gives the item id of the last entry after collapsing. The list must not be empty.
     */
    public int getLastItemId() {
        return walletEntities.get(walletEntities.size() - 1).getItemId();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.icon_view) ImageView gameIcon;
        @Bind(R.id.game_name_view) TextView gameName;
        @Bind(R.id.units_amount) TextView unitsAmount;

        // For All entries with date:
        @Nullable @Bind(R.id.date) TextView date;

        // For Payout entries:
        @Nullable @Bind(R.id.payout_status) TextView status;

        @Nullable @Bind(R.id.spentAmount) TextView spentAmount;

        @Bind(R.id.bottom_line) View bottomLine;

        /**
         * Binding errors are logged instead of thrown, which leaves the view fields null.
         */
        public ViewHolder(View view) {
            super(view);
            try {
                ButterKnife.bind(this, view);
            } catch (Throwable t) {
                MyLog.wtf("Fatal error: could not instantiate ViewHolder class of MainActivity_WalletAdapter: ", t, view != null ? view.getContext() : null);
            }
        }
    }

    /**
     * Maps a known status to its string resource; any other string is returned unchanged. A null
     * status throws, and the catch in onBindViewHolder absorbs it.
     */
    private String getNameForPayoutStatus(Context context, String status) {
        switch (status) {
            case "unverified":
                status = context.getResources().getString(R.string.payout_status_unverified);
                break;
            case "pending":
                status = context.getResources().getString(R.string.payout_status_pending);
                break;
            case "done":
                status = context.getResources().getString(R.string.payout_status_done);
                break;
        }
        return status;
    }

    /**
     * Picks red for unverified, orange for pending, green for done and the dark text colour for
     * anything else. It returns a colour resource id, which the caller resolves with
     * ContextCompat.getColor.
     */
    private @ColorRes int getColorForPayoutStatus(String status) {
        @ColorRes int res;
        switch (status) {
            case "unverified":
                res = R.color.red_700;
                break;
            case "pending":
                res = R.color.orange;
                break;
            case "done":
                res = R.color.green_700;
                break;
            default:
                res = R.color.text_dark_primary;
        }
        return res;
    }

    /**
     * Merges type 1 entries of one app created on the same day as the previous type 1 entry. The
     * later amount is added into the first entry and the later entry is removed. indices maps an
     * appId to that first entry's position and is cleared whenever a type 1 entry falls on a new
     * day, so merging happens only within one day's stretch. Lists with fewer than two entries are
     * left alone.
     */
    private void collapseEntries() {
        long start = System.currentTimeMillis();
        if (walletEntities == null || walletEntities.size() < 2) return;
        Iterator<WalletEntity> iter = walletEntities.iterator();
        HashMap<String, Integer> indices = new HashMap<>();
        // lastDay starts from the first entry's day even when that entry is not type 1.
        int lastDay = getDay(walletEntities.get(0).getCreated());
        int index = 0;
        while (iter.hasNext()) {
            WalletEntity cur = iter.next();
            // Entries of other types still advance index, so the stored positions keep matching
            // the list.
            if (cur.getWalletType() != 1) {
                // Only entries of type 1 are collapsed
                index++;
                continue;
            }

            int curDay = getDay(cur.getCreated());
            if (lastDay == curDay) {
                String curAppId = cur.getGameEntity().getAppId();
                if (indices.containsKey(curAppId)) {
                    int oldIndex = indices.get(curAppId);
                    WalletEntity old = walletEntities.get(oldIndex);
                    // Example: app X with 2 coins at position 0 and X with 3 at position 1, both
                    // on the same day. Position 0 becomes 5 and the second entry is removed. index
                    // drops and then rises back to 1 for the next entry.
                    double newAmount = old.getItemAmount() + cur.getItemAmount();
                    old.setItemAmount(newAmount);
                    iter.remove(); // Remove current entry and adapt both indexes
                    index--;
                } else {
                    indices.put(curAppId, index);
                }
            } else {
                // A new day resets the map and makes this entry the first one for its app.
                lastDay = curDay;
                indices.clear();
                indices.put(cur.getGameEntity().getAppId(), index);
            }
            index++;
        }
        MyLog.verbose("Took " + (System.currentTimeMillis() - start) + "ms to collapse list to " + walletEntities.size() + " wallet entries");
    }

    /**
     * Year and day of year (1 to 366) in the default time zone, so equal days of different years
     * differ.
     */
    private int getDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For day 33 of year Y this gives Y*1000+33. Because a day of year never reaches 1000,
        // each day gets a distinct number.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }
}
