/*
 * Shows apps in a RecyclerView, one row per app with its icon and name. The list passed to the
 * constructor is held by reference and read on every bind. Nothing in this adapter replaces the
 * list or reacts to taps.
 */
package de.miralor.gamr.adapters;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.InstalledApp;
import de.miralor.gamr.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity_InviteFriendsAdapter extends RecyclerView.Adapter<MainActivity_InviteFriendsAdapter.ViewHolder> {

    /**
     * The empty list is replaced by the constructor argument, which may be null.
     */
    private List<InstalledApp> sharingApps = new ArrayList<>();

    public MainActivity_InviteFriendsAdapter(FragmentActivity context, List<InstalledApp> installedApps) {
        this.sharingApps = installedApps;
    }

    @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_invite_friends_item, parent, false);
        return new ViewHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Binding has no try/catch, so an exception from the list or from the app's getters
        // propagates to the RecyclerView.
        InstalledApp installedApp  = sharingApps.get(position);
        holder.nameView.setText(installedApp.getAppName());
        // The shared icon is used without mutate(), since this row changes no drawable state.
        Drawable icon = installedApp.getAppIcon();
        holder.iconView.setImageDrawable(icon);
    }

    @Override public int getItemCount() {
        // A null list counts as zero rows, so the view shows nothing.
        return sharingApps != null ? sharingApps.size() : 0;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.icon_view) public ImageView iconView;
        @Bind(R.id.name_view) public TextView nameView;
        @Bind(R.id.app_container) public LinearLayout container;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Binding is not wrapped here: if a required id is missing from the layout,
            // ButterKnife throws straight out of the constructor.
            ButterKnife.bind(this, itemView);
        }
    }
}
