package de.miralor.gamr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.miralor.gamr.FragmentChooser;
import de.miralor.gamr.FragmentGroup;
import de.miralor.gamr.R;
import de.miralor.gamr.adapters.MainActivity_PagerAdapter;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.aqt.AlarmPermissionManager;
import de.miralor.gamr.databaseutils.DatabaseEntity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.dialogfragments.GamrDialog;
import de.miralor.gamr.dialogfragments.MainActivity_GoogleAccountDialog;
import de.miralor.gamr.dialogfragments.MainActivity_RatingDialog;
import de.miralor.gamr.dialogfragments.MainActivity_SurpriseDialog;
import de.miralor.gamr.utils.ExceptionHandler;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;
import de.miralor.gamr.utils.backend.DataLoader;
import de.miralor.gamr.utils.data.AccountUtils;
import de.miralor.gamr.utils.data.CoinManager;
import de.miralor.gamr.utils.data.GameManager;
import de.miralor.gamr.utils.layout.ProfilePictureHelper;
import de.miralor.gamr.utils.notification.Notificator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main screen: a coin header, tabs and a pager with the pages of one FragmentGroup, and a drawer
 * with the FragmentChooser entries. The intent extras "display_fragment" (a FragmentChooser name),
 * "display_fragment_args" (a Bundle for that page) and "user_event" choose the first screen;
 * fragments and dialogs switch screens with displayView.
 */
public class MainActivity extends AppCompatActivity implements DataLoader.DownloadListener {
    private static final String PREFIX = "main_activity";
    public static final String EXTRA_DISPLAY_FRAGMENT = "display_fragment";
    public static final String EXTRA_DISPLAY_FRAGMENT_ARGS = "display_fragment_args";
    /**
     * Default for getNextSurprise. Any stored value, 0 included, means a surprise is waiting; the
     * dialog removes it.
     */
    private static final int NO_SURPRISE = Integer.MIN_VALUE;

    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @Bind(R.id.main_header)
    LinearLayout header;
    @Bind(R.id.main_coins)
    TextView coinsView;
    @Bind(R.id.main_tabs)
    TabLayout tabs;
    @Bind(R.id.main_pager)
    ViewPager pager;
    @Bind(R.id.drawer_level)
    ImageView levelView;
    @Bind(R.id.drawer_nickname)
    TextView nicknameView;
    @Bind(R.id.drawer_email)
    TextView emailView;
    @Bind(R.id.drawer_list)
    ListView drawerList;

    private ActionBarDrawerToggle drawerToggle;
    /**
     * The drawer's entries by list position: the choosers with a drawer icon that the user's
     * cohort allows.
     */
    private final List<FragmentChooser> drawerEntries = new ArrayList<>();
    /**
     * The screen last shown by displayView; the pager holds the pages of its group.
     */
    private FragmentChooser currentChooser;

    /**
     * DataLoader reports rows one by one, partly from a background thread. Each kind of change is
     * folded into one refresh on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable walletChanged = new Runnable() {
        @Override
        public void run() {
            sendUpdate("updateWalletList");
            updateToolbarHeader();
        }
    };
    private final Runnable gamesChanged = new Runnable() {
        @Override
        public void run() {
            sendUpdate("updateGameList");
        }
    };

    @OnClick(R.id.drawer_header)
    public void openProfile() {
        MyLog.logUserEvent(PREFIX + "_open_profile_drawer_header_clicked", this);
        displayView(FragmentChooser.PROFILE, null);
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.loadConfig(this);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        try {
            setContentView(R.layout.activity_main);
            ButterKnife.bind(this);

            // The coin header continues the action bar, so the bar casts no shadow on it.
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_drawer_open, R.string.nav_drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);

            for (FragmentChooser chooser : FragmentChooser.values()) {
                if (chooser.isInNavDrawer() && chooser.isAllowed(this)) {
                    drawerEntries.add(chooser);
                }
            }
            drawerList.setAdapter(new ArrayAdapter<FragmentChooser>(this, R.layout.activity_main_drawer_item, drawerEntries) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView != null ? convertView
                            : getLayoutInflater().inflate(R.layout.activity_main_drawer_item, parent, false);
                    FragmentChooser entry = getItem(position);
                    ((ImageView) view.findViewById(R.id.drawer_item_icon)).setImageResource(entry.getNavgationIcon());
                    ((TextView) view.findViewById(R.id.drawer_item_title)).setText(entry.getMenuTitle(getContext()));
                    return view;
                }
            });
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FragmentChooser chooser = drawerEntries.get(position);
                    MyLog.logUserEvent(PREFIX + "_drawer_item_clicked_" + chooser.name(), MainActivity.this);
                    displayView(chooser, null);
                    drawerLayout.closeDrawers();
                }
            });

            // The title follows the page, also when the user swipes or taps a tab.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    setTitle(pager.getAdapter().getPageTitle(position));
                }
            });

            try {
                setNickname(GamrUser.getLocalUser(this).getNickname());
            } catch (SQLException e) {
                MyLog.error("Could not load local GamrUser for the drawer header: ", e, this);
            }
            setEmail(AndroidBackend.getInstance(this).getAndroidUser().getEmail());
            updateToolbarHeader();

            // On a restart the pager restores its own pages, so only the group is rebuilt and the
            // intent is not handled again.
            if (savedInstanceState != null && savedInstanceState.getString(EXTRA_DISPLAY_FRAGMENT) != null) {
                displayView(FragmentChooser.valueOf(savedInstanceState.getString(EXTRA_DISPLAY_FRAGMENT)), null);
            } else {
                handleIntent(getIntent());
            }
            // User events logged before there was a login wait in the cache.
            MyLog.sendCachedLogsToBackend(this);
        } catch (Throwable t) {
            MyLog.wtf("Fatal error: could not create MainActivity: ", t, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setIntent(intent);
            handleIntent(intent);
        } catch (Throwable t) {
            MyLog.error("Error onNewIntent MainActivity", t, this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            SharedPreferencesHelper.setIsInMainActivity(getApplicationContext(), true);
            DataLoader.getLoader().addDownloadListener(this);
            // Back from a game or the store: the installed apps, then the games and the wallet are
            // synced; their changes come back through this listener.
            if (AlarmPermissionManager.isServiceAllowed(this)) {
                DataLoader.getLoader().loadAllData(this, true, null);
            }
            updateToolbarHeader();
            showPendingDialogs();
        } catch (Throwable t) {
            MyLog.error("Error onResume MainActivity", t, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            SharedPreferencesHelper.setIsInMainActivity(getApplicationContext(), false);
            DataLoader.getLoader().removeDownloadListener(this);
            // The fragments and the header reload in onResume anyway.
            handler.removeCallbacks(walletChanged);
            handler.removeCallbacks(gamesChanged);
        } catch (Throwable t) {
            MyLog.error("Error onPause MainActivity", t, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentChooser != null) {
            outState.putString(EXTRA_DISPLAY_FRAGMENT, currentChooser.name());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == ProfilePictureHelper.REQUEST_IMAGE_PICKER) {
                // Started by the profile page through ProfilePictureHelper.showImagePicker.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    MyLog.logUserEvent(PREFIX + "_on_activity_result_profile_picture_picked", this);
                    ProfilePictureHelper.uploadProfilePicture(this, data.getData(), new ProfilePictureHelper.Callback() {
                        @Override
                        public void onPictureSent() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProfilePicture();
                                }
                            });
                        }

                        @Override
                        public void onSendingError() {
                            showPictureError();
                        }

                        @Override
                        public void onFileTooLarge() {
                            showPictureError();
                        }
                    });
                } else if (resultCode != RESULT_CANCELED) {
                    ProfilePictureHelper.showImagePickerError(this);
                }
            } else if (requestCode == MainActivity_GoogleAccountDialog.REQUEST_CODE_CREATE_ACCOUNT) {
                // The add-account screen gives no useful result code, so the accounts are checked.
                MyLog.logUserEvent(PREFIX + (AccountUtils.hasGoogleAccount(this)
                        ? "_on_activity_result_google_account_present" : "_on_activity_result_google_account_missing"), this);
            }
        } catch (Throwable t) {
            MyLog.error("Error onActivityResult MainActivity", t, this);
        }
    }

    /**
     * Shows chooser's page. A new group, or arguments, build the pager anew: arguments can only
     * be set on a fragment that is not attached yet, so they go to the fresh fragment of
     * chooser's page (for GAME "id_of_game"). A screen the user's cohort hides falls back to
     * FragmentChooser.DEFAULT.
     */
    public void displayView(FragmentChooser chooser, Bundle args) {
        try {
            if (chooser == null || !chooser.isAllowed(this)) {
                chooser = FragmentChooser.DEFAULT;
            }
            FragmentGroup group = chooser.getFragmentGroup();
            int position;
            if (currentChooser == null || currentChooser.getFragmentGroup() != group || args != null) {
                List<String> titles = group.getPagerTitles(this);
                List<Fragment> fragments = group.getFragments(this);
                position = Math.min(chooser.getPagerPosition(), fragments.size() - 1);
                if (args != null) {
                    fragments.get(position).setArguments(args);
                }
                pager.setAdapter(new MainActivity_PagerAdapter(getSupportFragmentManager(), titles, fragments));
                // The tabs must match the new pages before the pager reports the selected one.
                tabs.setupWithViewPager(pager);
                pager.setCurrentItem(position, false);
                tabs.setVisibility(group.useTabs() ? View.VISIBLE : View.GONE);
                header.getLayoutParams().height = getResources().getDimensionPixelSize(group.isTallHeader()
                        ? R.dimen.activity_main_header_height_tall : R.dimen.activity_main_header_height_short);
                header.requestLayout();
            } else {
                position = Math.min(chooser.getPagerPosition(), pager.getAdapter().getCount() - 1);
                pager.setCurrentItem(position);
            }
            currentChooser = chooser;
            setTitle(pager.getAdapter().getPageTitle(position));
            // Brings back the drawer icon where a page replaced it (MyGamesAdapter does for GAME).
            drawerToggle.syncState();
        } catch (Throwable t) {
            MyLog.error("Could not display " + chooser + ": ", t, this);
        }
    }

    /**
     * Re-reads the coin total from the stored wallet and the user's level, and shows them in the
     * header and the drawer header.
     */
    public void updateToolbarHeader() {
        if (coinsView != null) {
            coinsView.setText(FormatUtils.formatUnits(CoinManager.getAllCoins(this)) + " " + getString(R.string.coins));
        }
        if (levelView != null) {
            try {
                GameManager.setLevelIcon(GamrUser.getLocalUser(this).getLevel(), levelView);
            } catch (SQLException e) {
                MyLog.error("Could not load local GamrUser for the drawer header: ", e, this);
            }
        }
    }

    public void setNickname(String nickname) {
        if (nicknameView != null) {
            nicknameView.setText(nickname);
        }
    }

    public void setEmail(String email) {
        if (emailView != null) {
            emailView.setText(email);
        }
    }

    @Override
    public void newDatabaseObject(DatabaseEntity databaseObject) {
        dataChanged(databaseObject);
    }

    @Override
    public void updatedDatabaseObject(DatabaseEntity databaseObject) {
        dataChanged(databaseObject);
    }

    private void dataChanged(DatabaseEntity databaseObject) {
        Runnable refresh = databaseObject instanceof WalletEntity ? walletChanged
                : databaseObject instanceof GameEntity ? gamesChanged : null;
        if (refresh != null) {
            handler.removeCallbacks(refresh);
            handler.post(refresh);
        }
    }

    /**
     * WalletFragment and MyGamesFragment listen for "my-event" and reload on their message.
     */
    private void sendUpdate(String message) {
        Intent intent = new Intent("my-event");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleIntent(Intent intent) {
        String userEvent = intent.getStringExtra(Notificator.KEY_NOTIFICATION_USER_EVENT);
        if (userEvent != null) {
            MyLog.logUserEvent(userEvent, this);
        }
        FragmentChooser chooser = FragmentChooser.DEFAULT;
        String name = intent.getStringExtra(EXTRA_DISPLAY_FRAGMENT);
        if (name != null) {
            try {
                chooser = FragmentChooser.valueOf(name);
            } catch (IllegalArgumentException e) {
                MyLog.error("Unknown fragment to display: " + name, e, this);
            }
        }
        displayView(chooser, intent.getBundleExtra(EXTRA_DISPLAY_FRAGMENT_ARGS));
    }

    /**
     * Dialogs that only this screen shows, each when its preference says so. The rating and the
     * surprise dialog clear their preference themselves once shown.
     */
    private void showPendingDialogs() throws SQLException {
        // Set by the splash screen on every start of a registered user; checked once.
        if (SharedPreferencesHelper.getShowNoGamesDialog(this, false)) {
            SharedPreferencesHelper.setShowNoGamesDialog(this, false);
            if (DatabaseHelper.getHelper(this).getGameDao().countOf() == 0) {
                final GamrDialog dialog = GamrDialog.getDialog(R.layout.dialog_default,
                        getString(R.string.dialog_no_games_headline), getString(R.string.dialog_no_games_description), getString(R.string.ok));
                dialog.setCallback(new GamrDialog.Callback() {
                    @Override
                    public void onClick(int button) {
                        dialog.dismiss();
                    }
                });
                showDialog(dialog, "no_games_dialog");
            }
        }
        // Set by DataLoader when the wallet sync stores the start bonus (reward-create); shown once.
        if (SharedPreferencesHelper.getShowStartBonusDialog(this, false)) {
            SharedPreferencesHelper.setShowStartBonusDialog(this, false);
            WalletEntity bonus = DatabaseHelper.getHelper(this).getWalletDao().queryBuilder()
                    .where().eq(WalletEntity.C_TYPE, WalletEntity.TYPE_START_BONUS).queryForFirst();
            final GamrDialog dialog = GamrDialog.getDialog(R.layout.dialog_default, getString(R.string.dialog_start_bonus_headline),
                    getString(R.string.dialog_start_bonus_description, bonus == null ? 0 : (int) bonus.getItemAmount()), getString(R.string.ok));
            dialog.setImage(R.drawable.my_apps_coins);
            dialog.setCallback(new GamrDialog.Callback() {
                @Override
                public void onClick(int button) {
                    dialog.dismiss();
                }
            });
            showDialog(dialog, "start_bonus_dialog");
        }
        if (SharedPreferencesHelper.getShowRating(this, false) && !SharedPreferencesHelper.getUserHasRated(this, false)) {
            showDialog(new MainActivity_RatingDialog(), "rating_dialog");
        }
        if (SharedPreferencesHelper.getNextSurprise(this, NO_SURPRISE) != NO_SURPRISE) {
            // The coins won are those of the newest surprise bonus in the wallet.
            WalletEntity surprise = DatabaseHelper.getHelper(this).getWalletDao().queryBuilder().orderBy("created", false)
                    .where().eq(WalletEntity.C_TYPE, WalletEntity.TYPE_SURPRISE).queryForFirst();
            MainActivity_SurpriseDialog dialog = new MainActivity_SurpriseDialog();
            dialog.setUnitsAmount(surprise == null ? 0 : (int) surprise.getItemAmount());
            showDialog(dialog, "surprise_dialog");
        }
    }

    private void showDialog(DialogFragment dialog, String tag) {
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * After an upload the profile page's picture is loaded again, if that page is showing.
     */
    private void showProfilePicture() {
        View picture = findViewById(R.id.profilePicture);
        if (picture instanceof ImageView) {
            ProfilePictureHelper.loadProfilePicture(this, new ArrayList<>(Collections.singletonList((ImageView) picture)));
        }
    }

    private void showPictureError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProfilePictureHelper.showImagePickerError(MainActivity.this);
            }
        });
    }
}
