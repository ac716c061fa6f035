/*
 * Lists installed apps in a RecyclerView, one row per app with its icon and name. Apps marked
 * completed get a dimmed icon and a visible badge. The text color is resolved once, in the
 * constructor, and applied to every row.
 */
package de.miralor.gamr.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.InstalledApp;
import de.miralor.gamr.R;
import de.miralor.gamr.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity_InstalledAppAdapter extends RecyclerView.Adapter<MainActivity_InstalledAppAdapter.ViewHolder> {

	/**
	 * The empty list is replaced by the constructor argument as soon as the adapter is built.
	 */
	private List<InstalledApp> installedApps = new ArrayList<>();
	private int textColor;

	public MainActivity_InstalledAppAdapter(FragmentActivity context, List<InstalledApp> installedApps) {
		this.installedApps = installedApps;
		textColor = ContextCompat.getColor(context, R.color.text_dark_primary);
	}

	/**
	 * Only swaps the list reference; no change notification is sent from here.
	 */
	public void setInstalledApps(List<InstalledApp> installedApps) {
		this.installedApps = installedApps;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_apps_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		try {
			InstalledApp installedApp = installedApps.get(position);
			holder.nameView.setText(installedApp.getAppName());
			holder.nameView.setTextColor(textColor);
			// mutate() gives this row its own drawable state, so the alpha change below is not
			// shared with other drawables from the same icon resource.
			Drawable icon = installedApp.getAppIcon().mutate();

			if (installedApp.isCompleted()) {
				// An alpha of 85 out of 255 draws the icon at one third opacity.
				icon.setAlpha(85);
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				// Hiding the badge explicitly matters because a recycled holder may still show it
				// from a completed app.
				holder.badge.setVisibility(View.GONE);
			}
			holder.iconView.setImageDrawable(icon);
		} catch (Exception e) {
			// A failure is logged and the row stays partly bound instead of crashing the list.
			MyLog.error("Error binding view onBindViewHolder in MainActivity_InstalledAppAdapter", e);
		}
	}

	@Override
	public int getItemCount() {
		return installedApps.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		@Bind(R.id.icon_view) ImageView iconView;
		@Bind(R.id.name_view) TextView nameView;
		@Bind(R.id.badge) ImageView badge;

	    public ViewHolder(View view) {
		    super(view);
		    // If binding fails, MyLog.wtf records it and the view fields stay null.
		    // onBindViewHolder's catch then logs the resulting errors.
		    try {
			    ButterKnife.bind(this, view);
		    } catch (Throwable t) {
			    MyLog.wtf("Fatal error: could not instantiate ViewHolder class of MainActivity_InstalledAppAdapter: ", t,
					    view != null ? view.getContext() : null);
		    }
	    }
	}
}
