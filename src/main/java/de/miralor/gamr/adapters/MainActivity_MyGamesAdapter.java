/*
 * Fills an AdapterView list of the user's games from a list of GameEntity rows. getView inflates
 * or recycles a row and binds it through ViewHolder. It shows the icon, name, remaining level
 * time, level progress and units, and attaches touch listeners. The info icon launches the game or
 * opens an install dialog through the stored FragmentManager, and the content area opens the
 * game's fragment in MainActivity. updateList swaps the backing list and addToList appends to it,
 * and both then call notifyDataSetChanged to redraw.
 */
package de.miralor.gamr.adapters;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.dialogfragments.GameFragment_InstallDialogFragment;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.layout.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity_MyGamesAdapter extends BaseAdapter {

  /**
   * Backing list; the constructor and updateList store the caller's list itself, so addToList
   * appends into that same list.
   */
  private List<GameEntity> games = new ArrayList<>();
  private FragmentManager fragmentManager;

  public MainActivity_MyGamesAdapter(List<GameEntity> gamesList, FragmentManager fManager) {
    this.games = gamesList;
    this.fragmentManager = fManager;
  }

  @Override public int getCount() {
    return games.size();
  }

  @Override public Object getItem(int i) {
    return games.get(i);
  }

  @Override public long getItemId(int i) {
    // The position doubles as the id, so an id follows the slot, not the game, when the list
    // changes.
    return i;
  }

  @Override public View getView(int position, View convertView, final ViewGroup viewGroup) {
    try {
      final GameEntity game = games.get(position);
      final int gameId = game.getId();

      ViewHolder holder;
      // A new row is inflated without attaching it to viewGroup, and its holder is kept in the
      // view's tag so a recycled row skips the view lookups.
      if (convertView == null) {
        convertView = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.fragment_my_game_time_row, viewGroup, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();

        // Clear the recycled image before the new one is loaded.
        holder.iconView.setImageDrawable(null);
      }

      // Display a bottom line in every item except last one.
      if (position == games.size() - 1) {
        holder.bottomLine.setVisibility(View.INVISIBLE);
      } else {
        // Must be reset explicitly, since a recycled row may have been the last row before.
        holder.bottomLine.setVisibility(View.VISIBLE);
      }

      // Image failures are logged and the rest of the row is still bound.
      try {
        ImageHelper.getHelper()
            .loadImageAsync(viewGroup.getContext(), game.getSmallImage(), holder.iconView);
      } catch (Exception exp) {
        MyLog.error(
            "An error occurred while loading the image for the GameEntity. The default icon was set instead.",
            exp, viewGroup.getContext());
      }
      holder.gameNameView.setText(game.getName());

      // Get needed values
      float playedSecondsInCurrentLevel =
          game.getPlayedSeconds();
      MyLog.verbose("playedSecondsInCurrentLevel: " + playedSecondsInCurrentLevel);
      float currentLevelTime = game.getCurrentTableEntry().getLevelTime();
      MyLog.verbose("currentLevelTime: " + currentLevelTime);

      // These defaults apply when the level has no positive time: 0 seconds remaining and a full
      // bar. Example: levelTime 600 and 150 played seconds give remainingSeconds 450 and
      // levelProgress 25.
      long remainingSeconds = 0;
      float levelProgress = 100f;
      if (currentLevelTime > 0) {
          // The cast truncates toward zero, and played time above the level time yields a negative
          // value.
          remainingSeconds = (long) (currentLevelTime - playedSecondsInCurrentLevel);
        MyLog.verbose("remainingSeconds: " + remainingSeconds);
        levelProgress = (playedSecondsInCurrentLevel / currentLevelTime) * 100f;
        MyLog.verbose("levelProgress: " + levelProgress);
      }

      holder.unitsMinutesView.setText(FormatUtils.formatSeconds(remainingSeconds));
      // The int cast drops the fraction, so 33.9 shows as 33.
      holder.levelProgressView.setProgress((int) levelProgress);

      int units = game.getCurrentTableEntry().getUnits();
      holder.unitsAmountView.setText(FormatUtils.formatUnits(units));

      // Holder is assigned in two branches and so is not final; this copy lets the anonymous
      // listeners below reach the row's views.
      final ViewHolder capturedHolder = holder;

      holder.infoIcon.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
          // drawableHotspotChanged exists from Lollipop on. The touch point is shifted by the
          // touched view's left and top so that it lies in its parent's coordinates before it
          // moves the container's hotspot.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float x = motionEvent.getX() + view.getLeft();
            float y = motionEvent.getY() + view.getTop();
            capturedHolder.container.drawableHotspotChanged(x, y);
          }

          switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              // Highlights the whole row while the finger is down.
              capturedHolder.container.setPressed(true);
              break;
            // There is no break after the launch or the dialog, so ACTION_UP falls through to
            // ACTION_CANCEL and the pressed state is cleared.
            case MotionEvent.ACTION_UP:

              // Check if the app is installed, to see what to do when clicking on the icon.
              if (game.isInstalled(viewGroup.getContext())) {
                // Launch the game by click.
                Intent i =
                    viewGroup.getContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage(game.getAppId());
                // A package without a launcher activity has no launch intent.
                if (i != null) {
                  viewGroup.getContext().startActivity(i);
                }
              } else {
                // Show install dialog.
                GameFragment_InstallDialogFragment installDialogFragment =
                    new GameFragment_InstallDialogFragment();
                // The dialog gets this game's package and both tracking links, captured when the
                // row was bound.
                installDialogFragment.setGamePackage(game.getAppId());
                installDialogFragment.setAdjustLink(game.getAdjustLink());
                installDialogFragment.setInstallTrackerLink(game.getInstallTrackerLink());
                installDialogFragment.show(fragmentManager, "");
              }
            case MotionEvent.ACTION_CANCEL:
              capturedHolder.container.setPressed(false);
              break;
            default:
              break;
          }
          // Returning false leaves the event unconsumed.
          return false;
        }
      });

      holder.contentContainer.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float x = motionEvent.getX() + view.getLeft();
            float y = motionEvent.getY() + view.getTop();
            capturedHolder.container.drawableHotspotChanged(x, y);
          }
          switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              capturedHolder.container.setPressed(true);
              break;
            // Opens the game fragment with this row's id under the key id_of_game. viewGroup's
            // context is cast to MainActivity, so the list must live in that activity.
            // setHomeAsUpIndicator(0) reverts to the theme's default up indicator. As with the
            // info icon, UP falls through to clear the pressed state.
            case MotionEvent.ACTION_UP:
              Bundle args = new Bundle();
              args.putInt("id_of_game", gameId);
              ((MainActivity) viewGroup.getContext()).displayView(FragmentChooser.GAME, args);
              ((MainActivity) viewGroup.getContext()).getSupportActionBar()
                  .setHomeAsUpIndicator(0);
            case MotionEvent.ACTION_CANCEL:
              capturedHolder.container.setPressed(false);
            default:
              break;
          }
          return false;
        }
      });
    } catch (Exception e) {
      // Any failure while binding is logged instead of propagated, and the row is returned as far
      // as it was bound.
      MyLog.error("Error binding view onBindViewHolder in MainActivity_MyGamesAdapter", e);
    }

    return convertView;
  }

  /**
   * Replaces the backing list with the caller's list, without copying it, and redraws.
   */
  public void updateList(List<GameEntity> data) {
    this.games = data;
    notifyDataSetChanged();
  }

  /**
   * Appends into the current backing list, which is the list last handed to the constructor or to
   * updateList.
   */
  public void addToList(List<GameEntity> data) {
    for (GameEntity g : data) {
      games.add(g);
    }
    notifyDataSetChanged();
  }

  /**
   * Holds one row's views. It is stored in the row's tag and its annotated fields are filled by
   * ButterKnife.bind in the constructor.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.container) RelativeLayout container;
    @Bind(R.id.icon_view) ImageView iconView;
    @Bind(R.id.level_progress) ProgressBar levelProgressView;
    @Bind(R.id.game_name_view) TextView gameNameView;
    @Bind(R.id.units_minutes) TextView unitsMinutesView;
    @Bind(R.id.units_amount) TextView unitsAmountView;
    @Bind(R.id.info_icon) LinearLayout infoIcon;
    @Bind(R.id.content_container) LinearLayout contentContainer;
    @Bind(R.id.bottom_line) View bottomLine;

    public ViewHolder(View itemView) {
      super(itemView);
      // A binding failure is logged as wtf rather than thrown, which leaves any unassigned fields
      // null for getView's catch to deal with.
      try {
        ButterKnife.bind(this, itemView);
      } catch (Throwable t) {
        MyLog.wtf("Fatal error: could not instantiate ViewHolder class of MainActivity_MyGamesAdapter: ", t, itemView != null ? itemView.getContext() : null);
      }
    }
  }
}
