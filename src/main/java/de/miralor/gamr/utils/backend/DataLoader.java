/*
 * Fetches game, wallet, configuration, category, payout and user-level data from the backend
 * through AndroidBackend and mirrors it into the local ORMLite database, creating, updating or
 * deleting rows so the tables match each response. One shared instance holds two pieces of state:
 * the taskRuns flag, which lets only one game load run at a time, and a listener list that is told
 * about wallet rows created and about game and wallet rows updated. loadAllData is the entry
 * point. With permission it sends the installed app list, then loads games, then reports to the
 * caller and loads wallet entries; without permission it fires the configuration, category, payout
 * type, user data and level requests independently. Game parsing runs on an AsyncTask, while the
 * other handlers do their database work inside the backend callbacks.
 */
package de.miralor.gamr.utils.backend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.databaseutils.DatabaseEntity;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GameCategoryEntity;
import de.miralor.gamr.databaseutils.GameEntity;
import de.miralor.gamr.databaseutils.GamrLevelEntity;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.databaseutils.PayoutOptionEntity;
import de.miralor.gamr.databaseutils.PayoutTypeEntity;
import de.miralor.gamr.databaseutils.UnitsTableEntity;
import de.miralor.gamr.databaseutils.WalletEntity;
import de.miralor.gamr.utils.FormatUtils;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.SharedPreferencesHelper;
import de.miralor.gamr.utils.data.AppManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler here compares fresh objects built from JSON with stored rows through the entities'
 * equals methods, so what counts as "changed" or "still present" is decided by those equals
 * implementations.
 */
public class DataLoader {

    /**
     * Tells a caller that a load has ended, whether it finished parsing, was skipped because
     * another game load runs, got a 204, failed, or needed a login; it carries no success flag.
     */
    public interface Callback {
        void finished();
    }

    /**
     * Lazily created shared instance; getLoader creates it on first use with a double check around
     * a lock on the class.
     */
    private static DataLoader loader;
    /**
     * Set before a game request is sent. Any second game load that starts while it is set is
     * skipped. It is cleared on a 204, on a request error, on a response that cannot be read, or
     * in parseGames once the background parse has finished.
     */
    private boolean taskRuns;
    /**
     * Listeners are called on whatever thread runs the handler that changed the row; for game
     * updates that is the AsyncTask background thread, so listeners must not touch views directly.
     */
    private List<DownloadListener> downloadListeners = new ArrayList<DataLoader.DownloadListener>();

    /**
     * Receives database entities right after they are written: newDatabaseObject after a wallet
     * row is created, updatedDatabaseObject after a game or wallet row is updated.
     */
    public interface DownloadListener {
        void newDatabaseObject(DatabaseEntity databaseObject);

        void updatedDatabaseObject(DatabaseEntity databaseObject);
    }

    /**
     * Private so the only instance comes from getLoader.
     */
    private DataLoader() {

    }

    public static DataLoader getLoader() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (loader == null) {
            synchronized (DataLoader.class) {
                if (loader == null) {
                    loader = new DataLoader();
                }
            }
        }
        return loader;
    }

    /**
     * Loads all games info from backend.
     *
     * @param c Context
     */
    public void getGameDataFromServer(final Context c, final Callback callback) {
        MyLog.debug("Load Game Data from Backend and save into Database");
        // A second call while a game load runs gets finished() at once, before the running load
        // has ended, so a callback does not prove that fresh data is stored.
        if (taskRuns) {
            MyLog.info("getGameDataFromServer() : already running");
            if (callback != null) {
                callback.finished();
            }
            return;
        }
        // Set before the request goes out so any call that starts while the request or its parse
        // is in flight is skipped.
        taskRuns = true;
        // On a normal response the JSON carries a version, a max_available count and an apps array
        // that is handed to parseGames.
        AndroidBackend.getInstance(c).getData(c,
                "/api/mobile/partner/apps", new AndroidBackendResponse() {

                    @Override
                    public void onSuccess(int statusCode) {
                        // Only a 204 clears taskRuns and calls back on this status-only path; any
                        // other code that arrives here leaves the flag as it was.
                        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                            MyLog.info("getGameDataFromServer: Versions seem to be the same. statusCode = "
                                    + statusCode);
                            taskRuns = false;
                            if (callback != null) {
                                callback.finished();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject responseObject) {
                        // A 204 means the stored game data is already current, so nothing is
                        // parsed and the flag is cleared here instead of in parseGames.
                        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                            MyLog.info("getGameDataFromServer: Versions seem to be the same. statusCode = "
                                    + statusCode + ", JSONObject obj = " + responseObject);
                            taskRuns = false;
                            if (callback != null) {
                                callback.finished();
                            }
                        } else {
                            try {
                                // The version is stored before the other fields are read, so if
                                // max_available or apps is missing the new version is already
                                // saved although no games were written.
                                String version = responseObject.getString("version");
                                saveDataVersion(c, version);
                                MyLog.verbose("Got answer: code = " + statusCode + ", version = " + version);

                                // getInt throws when max_available is absent, which ends up in the
                                // JSONException branch below.
                                int maxGames = responseObject.getInt("max_available");

                                SharedPreferencesHelper.setMaxAvailableGames(c, maxGames);

                                JSONArray games = responseObject.getJSONArray("apps");
                                // taskRuns stays set here; parseGames clears it and calls back
                                // from onPostExecute once the background parse is done.
                                parseGames(games, c, callback);
                            } catch (JSONException e) {
                                MyLog.error("An error occurred while parsing the returned JSONObject. The games cannot be updated: ", e, c);
                                // A response that cannot be read must clear the flag itself, since
                                // parseGames never starts on this path.
                                taskRuns = false;
                                if (callback != null) {
                                    callback.finished();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Errors clear the flag so the next call can try again.
                        MyLog.error("Failed to get games: ", e, c);
                        taskRuns = false;
                        if (callback != null) {
                            callback.finished();
                        }
                    }

                    @Override
                    public void onNeedsLogin(String emailHash) {
                        // A login demand ends the load like an error; the emailHash is not used
                        // here.
                        taskRuns = false;
                        if (callback != null) {
                            callback.finished();
                        }
                    }
                });

    }

    /**
     * Handles loading a specific game entity from the backend.
     *
     * @param c    The context
     * @param game The game
     * @param callback The callback
     */
    public void getGameDataFromServer(final Context c, final GameEntity game, final Callback callback) {
        // A null game does nothing at all: no request, no flag change and no callback.
        if (game != null) {
            MyLog.debug("Load data for " + game.getAppId() + " from backend");
            // Shares taskRuns with the full game load, so a single-game load is skipped while a
            // full load runs and a full load is skipped while a single one runs.
            if (taskRuns) {
                MyLog.info("getGameDataFromServer() : already running");
                if (callback != null) {
                    callback.finished();
                }
            } else {
                taskRuns = true;
                // The app id is appended to the list path to ask for one game only.
                AndroidBackend.getInstance(c).getData(c, "/api/mobile/partner/apps/" + game.getAppId(), new AndroidBackendResponse() {

                    @Override
                    public void onSuccess(int statusCode) {
                        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                            MyLog.info("getGameDataFromServer: Versions seem to be the same. statusCode = "
                                    + statusCode);
                            taskRuns = false;
                            if (callback != null) {
                                callback.finished();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject responseObject) {
                        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                            MyLog.info("getGameDataFromServer: Versions seem to be the same. statusCode = "
                                    + statusCode + ", JSONObject obj = " + responseObject);
                            taskRuns = false;
                            if (callback != null) {
                                callback.finished();
                            }
                        } else {
                            // Unlike the full load, no version or max_available value is read or
                            // saved on this path.
                            MyLog.verbose("Got answer for one game: code = " + statusCode);

                            // The single game object is wrapped in a one-element array so
                            // parseGames can treat it exactly like a full list.
                            JSONArray games = new JSONArray();
                            games.put(responseObject);
                            parseGames(games, c, callback);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        MyLog.error("Failed to get games: ", e, c);
                        taskRuns = false;
                        if (callback != null) {
                            callback.finished();
                        }
                    }

                    @Override
                    public void onNeedsLogin(String emailHash) {
                        taskRuns = false;
                        if (callback != null) {
                            callback.finished();
                        }
                    }
                });
            }
        }
    }

    /**
     * Shuffles the given JSONArray
     *
     * @param array the JSONArray to shuffle
     * @return the shuffled array
     * @throws org.json.JSONException
     */
    private JSONArray shuffleJsonArray(JSONArray array) throws JSONException {
        // Fisher–Yates shuffle in place; the returned array is the same object that was passed in.
        Random rnd = new Random();
        for (int i = array.length() - 1; i >= 0; i--) {
            // j is drawn from 0..i inclusive, so each element can stay where it is. For a
            // 3-element array: i=2 picks j in 0..2, i=1 picks j in 0..1, and i=0 always picks 0, a
            // swap with itself.
            int j = rnd.nextInt(i + 1);
            // Simple swap
            Object object = array.get(j);
            // put with an index replaces the element at that position, which together with the
            // next line swaps positions i and j.
            array.put(j, array.get(i));
            array.put(i, object);
        }

        return array;
    }

    /**
     * Parses JSONArrays with GameEntity data
     *
     * @param games   The JSONArray
     * @param c       The context
     * @param callback The callback
     */
    private void parseGames(final JSONArray games, final Context c, final Callback callback) {
        // doInBackground does all parsing and database writes off the main thread; onPostExecute
        // then clears taskRuns and calls back on the main thread.
        AsyncTask<JSONArray, Void, Void> gameLoader = new AsyncTask<JSONArray, Void, Void>() {

            @Override
            protected Void doInBackground(JSONArray... params) {
                // params[0] is the games array passed to execute or executeOnExecutor below.
                JSONArray array = params[0];
                MyLog.verbose("Game array: " + array.toString());

                // shuffle array
                try {
                    // The shuffled order decides in which order games are written and so in which
                    // order new rows get their ids; if the shuffle throws, the error is logged and
                    // the loop works on the array as the shuffle left it.
                    array = shuffleJsonArray(array);
                } catch (JSONException e) {
                    MyLog.error("shuffle json array games", e, c);
                }

                // loop all games
                try {
                    // The try wraps the whole loop, so the first game that throws ends the parse
                    // for all later games; games already handled stay stored because each one was
                    // committed in its own transaction.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject game = array.getJSONObject(i);

                        // optString with an empty default returns "" rather than throwing when the
                        // game has no video.
                        String videoUrl = game.optString("video", "");
                        if (videoUrl != null && !videoUrl.isEmpty()) {
                            // Keeps only the last path segment: "media/v/clip.mp4" becomes
                            // "clip.mp4". A value without a slash is kept whole, since lastIndexOf
                            // returns -1 and the substring starts at 0.
                            videoUrl = videoUrl
                                    .substring(videoUrl.lastIndexOf("/") + 1);
                        }

                        // Built fresh from the JSON each time; it is stored as is for a new game,
                        // or carries over fields from the stored row before an update.
                        final GameEntity gameEntity = new GameEntity();
                        // getString and getInt calls throw on missing keys, which stops the whole
                        // loop, while the optString and optInt calls below fall back to defaults.
                        gameEntity.setAddDate(FormatUtils
                                .formatFromBackendDate(game.getString("created")));
                        gameEntity.setAppId(game.getString("app_id"));
                        gameEntity.setName(game.getString("name"));
                        gameEntity.setDescriptionShort(game
                                .getString("description_short"));
                        gameEntity.setDescriptionLong(game
                                .getString("description_long"));
                        gameEntity.setCategoryIdBackend(game.getInt("categoryId"));
                        gameEntity.setRating(game.getDouble("rating"));
                        gameEntity.setDownloads(game.getInt("downloads"));
                        gameEntity.setVideoUrl(videoUrl);
                        // A game without usageBookingFactor gets a factor of 1.
                        gameEntity.setUnitsFactor(game.optInt("usageBookingFactor", 1));
                        // optString with no default yields an empty string when the key is absent.
                        gameEntity.setAdjustLink(game.optString("adjust_link"));
                        gameEntity.setInstallTrackerLink(game.optString("tracker_install_link"));

                        // An empty installed_at means the install was not recorded by the backend;
                        // the game is then marked BEFORE only if the package is on the device, and
                        // otherwise its install source is left unset.
                        String installedAt = game.getString("installed_at");
                        if (installedAt.isEmpty()) {
                            if (gameEntity.isInstalled(c)) {
                                // mark app as installed before using gamr
                                gameEntity.setInstallSource(GameEntity.InstallSource.BEFORE);
                            }
                        } else {
                            // mark app as installed with gamr
                            gameEntity.setInstallSource(GameEntity.InstallSource.WE);
                        }

                        // status is required, and its level and seconds become the game's current
                        // level and played time.
                        JSONObject statusObject = game.getJSONObject("status");
                        int currentLevel = statusObject.getInt("level");
                        gameEntity.setCurrentLevel(currentLevel);
                        int playedSeconds = statusObject.getInt("seconds");
                        gameEntity.setPlayedSeconds(playedSeconds);

                        // get image paths
                        JSONObject imagesObject = game.getJSONObject("images");
                        // Only the first entry of each images array is used; an empty array throws
                        // JSONException and ends the loop.
                        final String smallImagePath = imagesObject.getJSONArray(
                                "small").getString(0);
                        final String bigImagePath = imagesObject.getJSONArray(
                                "big").getString(0);

                        // check whether app exists. If yes, compare it to the
                        // data we've got.
                        TransactionManager.callInTransaction(DatabaseHelper
                                        .getHelper(c).getConnectionSource(),
                                new Callable<Void>() {

                                    // One transaction per game covers the game row, both image
                                    // rows and the units table, so they are committed together; an
                                    // exception inside leaves the transaction and ends the loop.
                                    public Void call() throws Exception {
                                        // Stored games are matched to the response by appId, not
                                        // by the local id.
                                        GameEntity databaseGameEntity = DatabaseHelper
                                                .getHelper(c).getGameDao()
                                                .queryBuilder().where()
                                                .eq("appId", gameEntity.getAppId())
                                                .queryForFirst();
                                        // For a new game the freshly built entity itself becomes
                                        // the stored row, so the image and units rows below
                                        // reference the entity that was just created.
                                        if (databaseGameEntity == null) {
                                            // put the entry into the database
                                            databaseGameEntity = gameEntity;
                                            databaseGameEntity.setCreated(new Date());
                                            databaseGameEntity.setUpdated(new Date());
                                            DatabaseHelper.getHelper(c)
                                                    .getGameDao()
                                                    .create(databaseGameEntity);
                                            MyLog.debug("GameEntity created: "
                                                    + databaseGameEntity.getAppId());
                                        } else {
                                            // check whether it's different to
                                            // the one we
                                            // already have
                                            if (!databaseGameEntity
                                                    .equals(gameEntity)) {
                                                // update the db with the new data;
                                                // we must keep the entity's id
                                                // and the wallet entries
                                                gameEntity.setId(databaseGameEntity
                                                        .getId());
                                                // On update, the stored row's id, created date,
                                                // wallet entries, status entries and prewe date are
                                                // copied onto the fresh entity, since the JSON does
                                                // not contain them and update writes every field.
                                                gameEntity.setUpdated(new Date());
                                                gameEntity
                                                        .setCreated(databaseGameEntity
                                                                .getCreated());
                                                gameEntity
                                                        .setWalletEntries(databaseGameEntity
                                                                .getWalletEntriesRaw());
                                                gameEntity
                                                        .setStatusEntries(databaseGameEntity
                                                                .getStatusEntriesRaw());
                                                gameEntity.setPreweDate(databaseGameEntity.getPreweDate());

                                                // The update is written from gameEntity, but the
                                                // image and units steps below keep working with
                                                // databaseGameEntity, the object loaded before the
                                                // update, which has the same id.
                                                DatabaseHelper.getHelper(c)
                                                        .getGameDao()
                                                        .update(gameEntity);
                                                // Listeners hear about updated games only; newly
                                                // created games are not announced.
                                                updateDatabaseObject(gameEntity);

                                                MyLog.debug("GameEntity updated: "
                                                        + gameEntity
                                                        .getAppId());
                                            }
                                        }

                                        // handle small image
                                        ImageEntity gameSmallImage = new ImageEntity();
                                        // Image rows store only the file name, the last path
                                        // segment of the URL, and not the full path.
                                        gameSmallImage
                                                .setFileName(smallImagePath
                                                        .substring(smallImagePath
                                                                .lastIndexOf("/") + 1));
                                        // Links the image to the stored game row, which for a new
                                        // game is the fresh entity created above.
                                        gameSmallImage
                                                .setGameEntitySmallImage(
                                                        databaseGameEntity);
                                        // Three cases: a stored image equal to the new one is left
                                        // untouched; a different one has its file deleted and its
                                        // row overwritten; with none stored a new row is created.
                                        if (databaseGameEntity.getSmallImage() != null) {
                                            // determine whether to overwrite
                                            if (!databaseGameEntity
                                                    .getSmallImage().equals(
                                                            gameSmallImage)) {
                                                // delete old File
                                                databaseGameEntity
                                                        .getSmallImage()
                                                        .deleteOnStorage(c, true);
                                                // Reusing the stored image id makes update overwrite
                                                // the existing row instead of leaving an orphan and
                                                // adding a second one.
                                                gameSmallImage
                                                        .setId(databaseGameEntity
                                                                .getSmallImage()
                                                                .getId());
                                                // update if name differs
                                                gameSmallImage
                                                        .setUpdated(new Date());
                                                DatabaseHelper
                                                        .getHelper(c)
                                                        .getImageDao()
                                                        .update(gameSmallImage);
                                            }
                                        } else {
                                            // Only the created date is set for a new image, while
                                            // an updated image gets only an updated date.
                                            gameSmallImage.setCreated(new Date());
                                            // create! we don't have one!
                                            DatabaseHelper.getHelper(c)
                                                    .getImageDao()
                                                    .create(gameSmallImage);
                                        }

                                        // handle big image
                                        ImageEntity gameBigImage = new ImageEntity();
                                        // The big image follows the same three cases as the small
                                        // image.
                                        gameBigImage
                                                .setFileName(bigImagePath
                                                        .substring(bigImagePath
                                                                .lastIndexOf("/") + 1));
                                        gameBigImage
                                                .setGameEntityBigImage(
                                                        databaseGameEntity);
                                        if (databaseGameEntity.getBigImage() != null) {
                                            // determine whether to overwrite
                                            if (!databaseGameEntity
                                                    .getBigImage().equals(
                                                            gameBigImage)) {
                                                // delete old File
                                                databaseGameEntity
                                                        .getBigImage()
                                                        .deleteOnStorage(c, true);
                                                // The stored big image row keeps its id so the game
                                                // keeps pointing at the same row.
                                                gameBigImage
                                                        .setId(databaseGameEntity
                                                                .getBigImage()
                                                                .getId());
                                                // update if name differs
                                                gameBigImage.setUpdated(new Date());
                                                DatabaseHelper
                                                        .getHelper(c)
                                                        .getImageDao()
                                                        .update(gameBigImage);
                                            }
                                        } else {
                                            gameBigImage.setCreated(new Date());
                                            // create! we don't have one!
                                            DatabaseHelper.getHelper(c)
                                                    .getImageDao()
                                                    .create(gameBigImage);
                                        }

                                        // handle UnitsTableEntries
                                        JSONArray unitsTableArray = game.getJSONArray("usageBookingData");

                                        // Collects the units table as sent by the backend, to be
                                        // compared with the stored table below.
                                        List<UnitsTableEntity> tableEntries = new ArrayList<UnitsTableEntity>();
                                        // Running total of the previous entry's cumulative
                                        // seconds, used to turn cumulative times into per-level
                                        // times.
                                        int lastLevelTime = 0;

                                        for (int i = 0; i < unitsTableArray.length(); i++) {
                                            JSONObject uta = unitsTableArray.getJSONObject(i);

                                            UnitsTableEntity entry = new UnitsTableEntity();
                                            int seconds = uta.getInt("seconds");
                                            entry.setLevelTimeCum(seconds);
                                            // Assumes entries come in ascending order of seconds.
                                            // With cumulative seconds 60, 180 and 300, the level
                                            // times become 60, 120 and 120.
                                            entry.setLevelTime(seconds - lastLevelTime);
                                            lastLevelTime = seconds;
                                            entry.setLevel(uta.getInt("level"));
                                            entry.setUnits(uta.getInt("units"));
                                            // Entries are linked to the stored game row so they
                                            // match rows already saved for that game.
                                            entry.setGame(databaseGameEntity);

                                            tableEntries.add(entry);
                                        }

                                        // Stored rows missing from the new list are deleted; rows
                                        // equal in both lists are kept as they are, so unchanged
                                        // entries keep their ids and dates.
                                        for (UnitsTableEntity entry : databaseGameEntity.getXpTable()) {
                                            if (!tableEntries.contains(entry)) {
                                                DatabaseHelper.getHelper(c)
                                                        .getXpTableEntityDao().delete(entry);
                                            }
                                        }

                                        // Only entries not already stored are created, so running
                                        // the same response twice adds nothing.
                                        for (UnitsTableEntity entry : tableEntries) {
                                            if (!databaseGameEntity.getXpTable().contains(entry)) {
                                                entry.setCreated(new Date());
                                                entry.setUpdated(new Date());
                                                DatabaseHelper.getHelper(c)
                                                        .getXpTableEntityDao().create(entry);
                                            }
                                        }

                                        return null;
                                    }
                                });

                    }
                    // Logged only when every game in the array was handled without an exception.
                    MyLog.info("Finished parsing game JSONArray");
                } catch (SQLException ex) {
                    // Errors are only logged; doInBackground still returns normally, so
                    // onPostExecute clears the flag and calls back in every case.
                    MyLog.error("SQL: ", ex, c);
                } catch (JSONException e) {
                    MyLog.error(
                            "An error occurred while reading a JSONObject and storing to database: ",
                            e, c);
                } catch (Exception ex) {
                    // Catches everything else thrown by a transaction, including exceptions raised
                    // inside the per-game callable.
                    MyLog.error("error in for loop, parsing json: ", ex, c);
                }

                return null;
            }

            // Runs on the main thread after doInBackground, whether the parse succeeded or not.
            @Override
            protected void onPostExecute(Void result) {
                // This is the only place where a game load that reached parseGames clears the
                // flag.
                taskRuns = false;
                if (callback != null) {
                    callback.finished();
                }
            }
        };

        // run on the thread pool where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 on, execute runs AsyncTasks one at a time on a shared serial executor;
            // the thread pool lets the parse run without waiting behind other tasks.
            gameLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, games);
        } else {
            // Older versions fall back to plain execute.
            gameLoader.execute(games);
        }

    }


    /**
     * Parses all wallet entries
     *
     * @param c
     */
    public void getWalletDataFromServer(Context c) {
        // Defaults to an incremental load that starts after the highest stored item id.
        getWalletDataFromServer(c, true);
    }

    /**
     * Parses all wallet entries
     *
     * @param c
     * @param useLastId    Defines whether the last id should be used for request filtering
     */
    public void getWalletDataFromServer(Context c, boolean useLastId) {
        // No callback is given, so nobody is told when this load ends.
        getWalletDataFromServer(c, useLastId, null);
    }

    /**
     * Parses all wallet entries
     *
     * @param c
     * @param useLastId    Defines whether the last id should be used for request filtering
     * @param callback     The callback
     */
    public void getWalletDataFromServer(final Context c, boolean useLastId, final Callback callback) {
        MyLog.debug("Get Wallet Data");
        // With useLastId the request asks only for entries after the highest stored itemid, for
        // example "/api/mobile/user/wallet?fromId=57"; when nothing is stored, or the query fails,
        // the id sent is 0.
        String link = "/api/mobile/user/wallet";
        if (useLastId) {
            link += "?fromId=" + getLastWalletId(c);
        }
        // No login handler is overridden here, so a login demand is left to the default behavior
        // of AndroidBackendResponse.
        AndroidBackend.getInstance(c).getData(c, link, new AndroidBackendResponse() {

            /**
             * Parses a cashback object
             * @param cashback The json cashback object
             * @param toApply The wallet entities which gets the data
             * @throws JSONException
             */
            private void parseCashback(JSONObject cashback, WalletEntity toApply) throws JSONException {
                // app data
                String appstring = cashback.getString("appId");
                // A failed game lookup is only logged; the entity then has no game and parsing
                // goes on.
                try {
                    toApply.setGameEntity(DatabaseHelper.getHelper(c).getGameDao().queryBuilder().where().eq("appId", appstring).queryForFirst());
                } catch (SQLException e) {
                    MyLog.error("Could not load game for " + appstring + " from database: ", e, c);
                }
                // Errors in the title or item fields are logged and not rethrown, so the entry is
                // still saved with whatever fields were set before the failure; only a missing
                // appId, read above this block, reaches the caller.
                try {
                    String gameName = cashback.getString("appTitle");

                    // cashback data
                    String itemName = cashback.getString("itemName");
                    double itemValue = cashback.getDouble("itemValue");

                    toApply.setGameName(gameName);
                    toApply.setItemName(itemName);
                    toApply.setSpentAmount(itemValue);
                } catch (Throwable t) {
                    MyLog.error("Error occurred during parsing the JSONObject in getWalletData", t, c);
                }
            }


            @Override
            public void onSuccess(int statusCode, JSONObject walletObject) {
                MyLog.info("Success loading getWalletDataFromServer");

                // The DAO is fetched once and reused for every entry below.
                Dao<WalletEntity, Integer> walletEntityDao = null;
                try {
                    walletEntityDao = DatabaseHelper.getHelper(c).getWalletDao();
                } catch (SQLException e) {
                    MyLog.error("An error occurred while getting the wallet DAO: ", e, c);
                }

                // entries stays null when the key is missing or is not an array.
                JSONArray entries = null;
                try {
                    entries = walletObject.getJSONArray("entries");
                } catch (JSONException e) {
                    MyLog.error("An error occurred while parsing a JSONObject: ", e, c);
                }

                // Without an entries array nothing is stored, but the callback is still called so
                // the caller is not left waiting.
                if (entries == null) {
                    MyLog.error("An error occurred while parsing a WalletEntity JSONObject: " + walletObject, c);

                    if (callback != null) {
                        callback.finished();
                    }
                    return;
                }

                // parse each entry
                for (int tempWallet = 0; tempWallet < entries.length(); tempWallet++) {
                    // Each entry has its own try, so a bad entry is logged and skipped while the
                    // others are still stored.
                    try {
                        JSONObject walletEntry = entries
                                .getJSONObject(tempWallet);

                        WalletEntity walletEntity = new WalletEntity();

                        // data that is present in any case
                        String comment = walletEntry.optString("comment", null);
                        // The comment may be null when the JSON has none; some types below replace
                        // it with a fixed text.
                        walletEntity.setWalletComment(comment);
                        String created = walletEntry.getString("created");
                        walletEntity.setCreated(FormatUtils
                                .formatFromBackendDate(created));
                        // The backend id becomes itemId, the key used to find an existing row and
                        // the value later sent as fromId.
                        int walletItemId = walletEntry.getInt("id");
                        walletEntity.setItemId(walletItemId);
                        double walletItemAmount = walletEntry.getDouble("units");
                        walletEntity.setItemAmount(walletItemAmount);
                        String type = walletEntry.getString("type");
                        // Maps the backend type string to a wallet type; an unknown string matches
                        // no case, so the entry is stored with no type set.
                        switch (type) {
                            case "deposit-manual":
                                walletEntity.setWalletType(WalletEntity.TYPE_BONUS);
                                break;
                            // A usage booking carries the level and the app id of the game that
                            // earned it; if that game is not stored yet the entry is saved without
                            // a game link.
                            case "usage-booking":
                                walletEntity.setWalletType(WalletEntity.TYPE_REWARD);
                                JSONObject context = walletEntry.getJSONObject("context");
                                walletEntity.setLevel(context.getInt("level"));
                                String appstring = context.getString("app_id");
                                try {
                                    GameEntity game = DatabaseHelper.getHelper(c).getGameDao().queryBuilder().where().eq("appId", appstring).queryForFirst();
                                    if (game != null) {
                                        walletEntity.setGameEntity(game);
                                    } else {
                                        MyLog.error("Could not find game for appstring " + appstring + " for WalletEntity " + walletEntity, c);
                                    }
                                } catch (SQLException e) {
                                    MyLog.error("Could not load game for " + appstring + " from database: ", e, c);
                                }
                                break;
                            // Reward for usage of another app: the app id is kept as is and the
                            // name comes from the package manager, or the default name when the
                            // app is not installed.
                            case "reward-usage-other":
                                walletEntity.setWalletType(WalletEntity.TYPE_REWARD_MY_APP);
                                JSONObject context2 = walletEntry.getJSONObject("context");
                                String otherAppId = context2.getString("app_id");
                                walletEntity.setAppId(otherAppId);

                                String otherAppName = getName(c, otherAppId);
                                walletEntity.setGameName(otherAppName);
                                break;
                            // The localized text replaces any comment that came with the entry.
                            case "reward-usage-add":
                                // surprise bonus
                                walletEntity.setWalletType(WalletEntity.TYPE_SURPRISE);
                                walletEntity.setWalletComment(c.getString(R.string.wallet_comment_surprise_reward));
                                break;
                            // A start bonus, once stored as new, also sets the flag for the start
                            // bonus dialog below.
                            case "reward-create":
                                // bonus by creation of gamr
                                walletEntity.setWalletType(WalletEntity.TYPE_START_BONUS);
                                walletEntity.setWalletComment(c.getString(R.string.wallet_comment_create_reward));
                                break;
                            // The three cashback types share parseCashback and differ only in the
                            // wallet type.
                            case "cash-back-first":
                                // first cashback
                                walletEntity.setWalletType(WalletEntity.TYPE_CASHBACK_FIRST);
                                parseCashback(walletEntry.getJSONObject("cashback"), walletEntity);
                                break;
                            case "cash-back-other":
                                // cashback in other apps
                                walletEntity.setWalletType(WalletEntity.TYPE_CASHBACK_OTHER);
                                parseCashback(walletEntry.getJSONObject("cashback"), walletEntity);
                                break;
                            case "cash-back-partner":
                                // cashback in partner apps
                                walletEntity.setWalletType(WalletEntity.TYPE_CASHBACK_PARTNER);
                                parseCashback(walletEntry.getJSONObject("cashback"), walletEntity);
                                break;
                            // The payout type name is stored in the game name field, and the type
                            // and option rows are looked up by backend id, so they resolve only if
                            // getPayoutTypes has already stored them; otherwise the lookups return
                            // null.
                            case "payout":
                                walletEntity.setWalletType(WalletEntity.TYPE_PAYOUT);

                                JSONObject payout = walletEntry.getJSONObject("payout");

                                JSONObject payoutType = payout.getJSONObject("type");
                                JSONObject payoutOption = payout.getJSONObject("option");

                                String payoutName = payoutType.getString("name");
                                // These lookups throw SQLException, which the per-entry catch
                                // below logs before skipping the entry.
                                final int typeId = payoutType.getInt("id");
                                final int optionId = payoutOption.getInt("id");
                                String status = payout.getString("status");

                                walletEntity.setStatus(status);
                                walletEntity.setGameName(payoutName);

                                walletEntity.setPayoutTypeEntity(DatabaseHelper.getHelper(c).getPayoutTypeDao().queryBuilder().where().eq("idType", typeId).queryForFirst());
                                walletEntity.setPayoutOptionEntity(DatabaseHelper.getHelper(c).getPayoutOptionDao().queryBuilder().where().eq("idOption", optionId).queryForFirst());

                                break;
                            // The affiliate's image row is written first so the user row can
                            // reference it, and the user row is written before the wallet entity
                            // that points to it.
                            case "affiliate":
                                walletEntity.setWalletType(WalletEntity.TYPE_AFFILIATE);

                                JSONObject gamrUser = walletEntry.getJSONObject("affiliateUserEntity");
                                JSONObject gamrUserImage = gamrUser.getJSONObject("affiliateUserImageEntity");

                                // create and insert image
                                ImageEntity imageEntity = new ImageEntity();
                                imageEntity.setFileName(gamrUserImage.getString("filename"));
                                // Only the file name is set on the image, with no owner link.
                                DatabaseHelper.getHelper(c).getImageDao().createOrUpdate(imageEntity);

                                // create and insert GamrUserEntry
                                GamrUser gu = new GamrUser();
                                gu.setProfilePicture(imageEntity);
                                gu.setUuid(gamrUser.getString("uuid"));
                                gu.setNickname(gamrUser.getString("nickname"));
                                gu.setLevel(gamrUser.getInt("level"));
                                DatabaseHelper.getHelper(c).getGamrUserDao().createOrUpdate(gu);

                                walletEntity.setAffiliateUser(gu);

                                break;
                        }

                        // Looks up the stored row by the backend item id; equal rows are left
                        // alone, so repeated loads do not rewrite unchanged entries.
                        WalletEntity databaseWalletEntity = walletEntityDao.queryBuilder().where().eq("itemid", walletEntity.getItemId()).queryForFirst();
                        // Listeners are told about the new entry only after create has succeeded.
                        if (databaseWalletEntity == null) {
                            MyLog.debug("Wallet Entity does not exist, so insert " + walletEntity.getItemId());
                            walletEntityDao.create(walletEntity);
                            addNewDatabaseObject(walletEntity);

                            // Raises the start bonus dialog flag only for a start bonus seen for
                            // the first time, not when it is updated.
                            if (walletEntity.getWalletType() == WalletEntity.TYPE_START_BONUS) {
                                // the registering bonus has been added
                                SharedPreferencesHelper
                                        .setShowStartBonusDialog(c, true);
                            }
                        } else if (!databaseWalletEntity.equals(walletEntity)) {
                            // Reusing the stored local id turns the write into an update of the
                            // existing row.
                            MyLog.debug("Update WalletEntity " + walletEntity.getItemId());
                            walletEntity.setId(databaseWalletEntity.getId());
                            walletEntity.setUpdated(new Date());
                            walletEntityDao.update(walletEntity);
                            updateDatabaseObject(walletEntity);
                        }
                    } catch (JSONException e) {
                        MyLog.error("An error occurred while parsing a JSONObject: " + walletObject, e, c);
                    } catch (SQLException e) {
                        MyLog.error("An error occurred while interacting with the database: ", e, c);
                    } catch (Throwable t) {
                        MyLog.error("An error occurred while parsing the wallet entity: ", t, c);
                    }
                }

                // The callback runs once after all entries, however many of them failed.
                MyLog.verbose("getWalletdata() onSuccess() done");
                if (callback != null) {
                    callback.finished();
                }
            }

            @Override
            public void onError(Exception e) {
                // On a failed request the callback is still called so the caller can go on.
                MyLog.error("Failed to get wallet items: ", e, c);
                if (callback != null) {
                    callback.finished();
                }
            }
        });
    }

    /**
     * Handles downloading the backend configurations
     *
     * @param c the context
     */
    public void loadBackendConfigurations(final Context c) {
        MyLog.debug("Getting backend configurations");
        // Each key of the config object is stored in shared preferences under the same name.
        AndroidBackend.getInstance(c).getData(c, "/api/mobile/config", new AndroidBackendResponse() {
            @Override
            public void onSuccess(int code, JSONObject configurationsObject) {
                Iterator<String> keys = configurationsObject.keys();
                // The number of keys, logged next to the number actually stored so that failed
                // keys show up as a gap between the two.
                int shouldLoad = configurationsObject.length();

                int loaded = 0;
                while (keys.hasNext()) {
                    String key = keys.next();

                    try {
                        // Values are stored as strings; a key whose value cannot be read as a
                        // string is logged and skipped while the remaining keys are still stored.
                        String value = configurationsObject.getString(key);
                        SharedPreferencesHelper.setConfiguration(c, key, value);
                        loaded++;
                    } catch (JSONException e) {
                        MyLog.error("An error occurred while parsing a JSONObject: ", e, c);
                    }
                }

                MyLog.verbose("BackendConfiguration loading done. "
                        + "Loaded " + loaded + " of " + shouldLoad + " items to database.");
            }

            @Override
            public void onError(Exception e) {
                MyLog.error("An error occurred while getting the configurations from the backend:", e, c);
            }
        });
    }

    /**
     * Handles loading the categories from the backend
     *
     * @param c Context
     */
    public void getCategories(final Context c) {
        // The response is a plain array of categories, each with id, name and image; there is no
        // error handler, so a failed request is not reported here.
        AndroidBackend.getInstance(c).getData(c, "/api/mobile/partner/app-categories", new AndroidBackendResponse() {

            @Override
            public void onSuccess(int code, JSONArray responseArray) {
                try {
                    // parse json data and save to database
                    final List<GameCategoryEntity> gameCategoryList = new ArrayList<GameCategoryEntity>();
                    // Image writes are gathered here and done in one transaction after the loop
                    // instead of inside the per-category transactions.
                    final List<ImageEntity> toUpdateList = new ArrayList<ImageEntity>();
                    final List<ImageEntity> toCreateList = new ArrayList<ImageEntity>();
                    // Each category has its own transaction, so categories handled before a
                    // failing one stay stored.
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject catObj = responseArray.getJSONObject(i);
                        // The backend id, stored as idBackend, is used to find the stored
                        // category; the local id is separate.
                        final int id = catObj.getInt("id");
                        final String name = catObj.getString("name");

                        final GameCategoryEntity cat = new GameCategoryEntity();
                        cat.setIdBackend(id);
                        cat.setName(name);
                        final ImageEntity catImg = new ImageEntity();
                        String imgPath = catObj.getString("image");
                        // Keeps only the file name after the last slash; a path with no slash is
                        // kept whole.
                        catImg.setFileName(imgPath.substring(imgPath
                                .lastIndexOf("/") + 1));
                        // Points at the fresh category for now; inside the transaction it is
                        // pointed at the stored row instead.
                        catImg.setCategory(cat);

                        // The fresh objects in this list decide which stored categories survive
                        // the removal pass.
                        gameCategoryList.add(cat);

                        TransactionManager.callInTransaction(DatabaseHelper
                                        .getHelper(c).getConnectionSource(),
                                new Callable<Void>() {

                                    public Void call() throws Exception {
                                        // add category if not in db
                                        GameCategoryEntity catDatabase = DatabaseHelper
                                                .getHelper(c)
                                                .getCategoryDao()
                                                .queryBuilder().where()
                                                .eq("idBackend", id)
                                                .queryForFirst();
                                        if (catDatabase == null) {
                                            // create if not in database
                                            catDatabase = cat;
                                            // A new category gets only a created date; no updated
                                            // date is set.
                                            cat.setCreated(new Date());
                                            DatabaseHelper.getHelper(c)
                                                    .getCategoryDao()
                                                    .create(cat);
                                            MyLog.verbose("GameCategoryEntity created: "
                                                    + cat);
                                        } else {
                                            // An equal stored category is left untouched, so its
                                            // updated date does not change.
                                            if (!catDatabase.equals(cat)) {
                                                // update
                                                cat.setId(catDatabase.getId());
                                                // The update is written from the fresh object with
                                                // the stored id, while catDatabase still holds the
                                                // old image link used below.
                                                cat.setUpdated(new Date());

                                                DatabaseHelper
                                                        .getHelper(c)
                                                        .getCategoryDao()
                                                        .update(cat);
                                                MyLog.verbose("GameCategoryEntity category updated:"
                                                        + cat);
                                            }
                                        }

                                        // add image; it belongs to the stored category row
                                        catImg.setCategory(catDatabase);
                                        // A different image has its old file deleted and its row
                                        // queued for update under the same id; with no stored
                                        // image a new row is queued for creation.
                                        if (catDatabase.getImage() != null) {
                                            // update if changed
                                            if (!catDatabase.getImage()
                                                    .equals(catImg)) {
                                                // delete
                                                catDatabase.getImage()
                                                        .deleteOnStorage(c, true);
                                                catImg.setId(catDatabase
                                                        .getImage().getId());
                                                catImg.setUpdated(new Date());
                                                // The update is only queued here; the row is written
                                                // in the second transaction.
                                                toUpdateList.add(catImg);
                                                MyLog.verbose("ImageEntity category updated: "
                                                        + catImg);
                                            }
                                        } else {
                                            catImg.setCreated(new Date());
                                            toCreateList.add(catImg);
                                            MyLog.verbose("ImageEntity category created: "
                                                    + catImg);
                                        }

                                        return null;
                                    }
                                });
                    }

                    // store the collected images and check if there is any category to remove
                    TransactionManager.callInTransaction(DatabaseHelper
                                    .getHelper(c).getConnectionSource(),
                            new Callable<Void>() {
                                // Writes the queued image rows, then deletes every stored category
                                // that has no equal in the response, together with its image file
                                // and row.
                                public Void call() throws Exception {
                                    for (ImageEntity img : toCreateList) {
                                        DatabaseHelper.getHelper(c).getImageDao().create(img);
                                    }
                                    for (ImageEntity img : toUpdateList) {
                                        DatabaseHelper.getHelper(c).getImageDao().update(img);
                                    }
                                    List<GameCategoryEntity> fromDatabase = DatabaseHelper
                                            .getHelper(c).getCategoryDao()
                                            .queryForAll();
                                    for (GameCategoryEntity oneCat : fromDatabase) {
                                        // An empty response therefore deletes every stored
                                        // category and its image.
                                        if (!gameCategoryList.contains(oneCat)) {
                                            // delete image
                                            if (oneCat.getImage() != null) {
                                                oneCat.getImage().deleteOnStorage(c, true);
                                                DatabaseHelper.getHelper(c)
                                                        .getImageDao()
                                                        .delete(oneCat.getImage());
                                            }
                                            DatabaseHelper
                                                    .getHelper(c)
                                                    .getCategoryDao()
                                                    .delete(oneCat);
                                        }
                                    }
                                    return null;
                                }
                            });


                } catch (JSONException e) {
                    // Errors are only logged; categories already committed stay stored, and the
                    // removal pass is skipped.
                    MyLog.error("Could not parse category JSONArray: " + responseArray, e, c);
                } catch (SQLException e) {
                    MyLog.error("An error occurred in the database while getting the game categories: ", e, c);
                }
            }
        });

    }

    /**
     * Handles loading the payout types from the backend,
     * updating the database and removing unnecessary data.
     *
     * @param c The context
     */
    public void getPayoutTypes(final Context c) {
        MyLog.debug("Getting the payout types");

        // The response holds a types array and an options array; options point to their type
        // through type_id.
        AndroidBackend.getInstance(c).getData(c, "/api/mobile/payout/types", new AndroidBackendResponse() {
            @Override
            public void onSuccess(int code, JSONObject responseObject) {
                try {
                    // Both arrays are required; if either is missing nothing is stored and no rows
                    // are deleted.
                    final JSONArray types = responseObject.getJSONArray("types");
                    final JSONArray options = responseObject.getJSONArray("options");

                    // These lists collect every type and option from the response for the deletion
                    // pass at the end.
                    final List<PayoutTypeEntity> typeEntities = new ArrayList<PayoutTypeEntity>(types.length());
                    final List<PayoutOptionEntity> optionEntities = new ArrayList<PayoutOptionEntity>(options.length());

                    for (int i = 0; i < types.length(); i++) {
                        JSONObject type = types.getJSONObject(i);

                        final PayoutTypeEntity entity = new PayoutTypeEntity();
                        entity.setName(type.getString("name"));
                        entity.setDescription(type.getString("description"));
                        entity.setIdType(type.getInt("id"));
                        entity.setMode(type.getString("mode"));

                        final ImageEntity image;
                        // An image is built only when the key exists and is not JSON null, so
                        // image can be null below.
                        if (type.has("image") && !type.get("image").equals(JSONObject.NULL)) {
                            String imgPath = type.getString("image");
                            imgPath = imgPath.substring(imgPath.lastIndexOf("/") + 1);
                            image = new ImageEntity();
                            image.setFileName(imgPath);
                        } else {
                            image = null;
                        }

                        // save to database
                        TransactionManager.callInTransaction(DatabaseHelper.getHelper(c).getConnectionSource(), new Callable<Void>() {

                            @Override
                            public Void call() throws Exception {
                                // Stored types are matched by the backend id idType.
                                PayoutTypeEntity databaseEntity = DatabaseHelper.getHelper(c).getPayoutTypeDao().queryBuilder().where().eq("idType", entity.getIdType()).queryForFirst();
                                // A new type is created first so the image can reference it.
                                if (databaseEntity == null) {
                                    // create as not present
                                    entity.setCreated(new Date());
                                    DatabaseHelper.getHelper(c).getPayoutTypeDao().create(entity);

                                    // add image
                                    if (image != null) {
                                        image.setPayoutTypeImage(entity);

                                        image.setCreated(new Date());
                                        DatabaseHelper.getHelper(c).getImageDao().create(image);
                                    }
                                } else {
                                    // compare and update
                                    if (!entity.equals(databaseEntity)) {
                                        // A changed type keeps its stored local id so update
                                        // rewrites the existing row.
                                        entity.setId(databaseEntity.getId());
                                        entity.setUpdated(new Date());
                                        DatabaseHelper.getHelper(c).getPayoutTypeDao().update(entity);

                                        // update image - if new one is not null
                                        if (databaseEntity.getTypeImage() != null && image != null) {
                                            // The image is replaced only when both the stored and
                                            // the new image exist and differ: a new image for a
                                            // type stored without one is not added, and an
                                            // unchanged type skips the image check completely.
                                            if (!databaseEntity.getTypeImage().equals(image)) {
                                                // delete old file
                                                databaseEntity.getTypeImage().deleteOnStorage(c, true);

                                                // update the existing image entry
                                                image.setId(databaseEntity.getTypeImage().getId());
                                                image.setPayoutTypeImage(entity);

                                                image.setUpdated(new Date());
                                                DatabaseHelper.getHelper(c).getImageDao().update(image);
                                            }
                                        }
                                    }
                                }

                                // Added whether created, updated or unchanged, so the deletion
                                // pass keeps every type that came in the response.
                                typeEntities.add(entity);

                                return null;
                            }
                        });
                    }

                    // Options follow the same create, update and image rules as types, keyed by
                    // idOption.
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);

                        final PayoutOptionEntity entity = new PayoutOptionEntity();
                        entity.setName(option.getString("name"));
                        entity.setUnits(option.getInt("units"));
                        entity.setValue(option.getDouble("value"));
                        entity.setIdOption(option.getInt("id"));
                        // type_id is stored as a plain id; it is not checked against the types
                        // just stored.
                        entity.setIdType(option.getInt("type_id"));

                        final ImageEntity image;
                        if (option.has("image") && !option.get("image").equals(JSONObject.NULL)) {
                            String imgPath = option.getString("image");
                            imgPath = imgPath.substring(imgPath.lastIndexOf("/") + 1);
                            image = new ImageEntity();
                            image.setFileName(imgPath);
                        } else {
                            image = null;
                        }

                        // save to database
                        TransactionManager.callInTransaction(DatabaseHelper.getHelper(c).getConnectionSource(), new Callable<Void>() {

                            @Override
                            public Void call() throws Exception {
                                PayoutOptionEntity databaseEntity = DatabaseHelper.getHelper(c).getPayoutOptionDao().queryBuilder().where().eq("idOption", entity.getIdOption()).queryForFirst();
                                if (databaseEntity == null) {
                                    // create as not present
                                    entity.setCreated(new Date());
                                    DatabaseHelper.getHelper(c).getPayoutOptionDao().create(entity);

                                    // add image
                                    if (image != null) {
                                        // A new option is created before its image so the image
                                        // can reference it.
                                        image.setPayoutOptionImage(entity);

                                        image.setCreated(new Date());
                                        DatabaseHelper.getHelper(c).getImageDao().create(image);
                                    }
                                } else {
                                    // compare and update
                                    if (!entity.equals(databaseEntity)) {
                                        entity.setId(databaseEntity.getId());
                                        entity.setUpdated(new Date());
                                        DatabaseHelper.getHelper(c).getPayoutOptionDao().update(entity);

                                        // update image - if new one is not null
                                        if (databaseEntity.getOptionImage() != null && image != null) {
                                            // As with types, an option image is replaced only when
                                            // both the stored and the new image exist and differ.
                                            if (!databaseEntity.getOptionImage().equals(image)) {
                                                // delete old file
                                                databaseEntity.getOptionImage().deleteOnStorage(c, true);

                                                // update the existing image entry
                                                image.setId(databaseEntity.getOptionImage().getId());
                                                image.setPayoutOptionImage(entity);

                                                image.setUpdated(new Date());
                                                DatabaseHelper.getHelper(c).getImageDao().update(image);
                                            }
                                        }
                                    }
                                }

                                // Added for every option in the response, changed or not, so the
                                // deletion pass keeps it.
                                optionEntities.add(entity);

                                return null;
                            }
                        });
                    }

                    // delete unnecessary
                    // types
                    List<PayoutTypeEntity> all = DatabaseHelper.getHelper(c).getPayoutTypeDao().queryForAll();
                    // This deletion pass runs outside any transaction; a stored type with no equal
                    // in the response loses its image file, its image row and then its own row,
                    // and an empty types array removes them all.
                    for (PayoutTypeEntity entity : all) {
                        if (!typeEntities.contains(entity)) {
                            if (entity.getTypeImage() != null) {
                                entity.getTypeImage().deleteOnStorage(c, true);
                                DatabaseHelper.getHelper(c).getImageDao().delete(entity.getTypeImage());
                            }
                            DatabaseHelper.getHelper(c).getPayoutTypeDao().delete(entity);
                        }
                    }

                    // options
                    List<PayoutOptionEntity> allOptions = DatabaseHelper.getHelper(c).getPayoutOptionDao().queryForAll();
                    // Options missing from the response are removed the same way, image file
                    // first, then the rows.
                    for (PayoutOptionEntity entity : allOptions) {
                        if (!optionEntities.contains(entity)) {
                            if (entity.getOptionImage() != null) {
                                entity.getOptionImage().deleteOnStorage(c, true);
                                DatabaseHelper.getHelper(c).getImageDao().delete(entity.getOptionImage());
                            }
                            DatabaseHelper.getHelper(c).getPayoutOptionDao().delete(entity);
                        }
                    }

                } catch (JSONException e) {
                    // A JSON error in the options loop comes after all types are stored and skips
                    // both deletion passes.
                    MyLog.error("An error occurred while parsing the JSONObject with PayoutTypes: ", e, c);
                } catch (SQLException e) {
                    MyLog.error("An error in the database while getting payout types: ", e, c);
                }
            }

            @Override
            public void onError(Exception e) {
                MyLog.error("An error occurred while getting payout types from backend: ", e, c);
            }
        });
    }

    /**
     * Handles loading the GamrUserLevels from the backend.
     *
     * @param c The context
     */
    public void getGamrUserLevels(final Context c) {
        // The response is an array of levels, each with level, units_threshold and units_reward.
        AndroidBackend.getInstance(c).getData(c, "/api/mobile/config/user-level", new AndroidBackendResponse() {
            @Override
            public void onSuccess(int code, final JSONArray array) {
                MyLog.verbose("Successfully loaded user level list from server:  " + code);

                try {
                    // The whole level table is replaced in one transaction, so it is committed all
                    // at once or not at all.
                    TransactionManager.callInTransaction(DatabaseHelper.getHelper(c).getConnectionSource(), new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            List<GamrLevelEntity> entities = new ArrayList<GamrLevelEntity>(array.length());
                            // Every level is linked to the local user, read once before the loop.
                            GamrUser gamrUser = GamrUser.getLocalUser(c);

                            // prepare list with all level from backend
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.getJSONObject(i);

                                GamrLevelEntity entity = new GamrLevelEntity();
                                entity.setLevel(json.getInt("level"));
                                entity.setUnitsThreshold(json.getInt("units_threshold"));
                                entity.setUnitsReward(json.getInt("units_reward"));
                                entity.setGamrUser(gamrUser);

                                entities.add(entity);
                            }

                            // delete unnecessary from database
                            List<GamrLevelEntity> databaseEntities = DatabaseHelper.getHelper(c).getGamrLevelEntityDao().queryForAll();
                            // Stored levels with no equal in the response are deleted; an empty
                            // response empties the table.
                            for (GamrLevelEntity entity : databaseEntities) {
                                if (!entities.contains(entity)) {
                                    DatabaseHelper.getHelper(c).getGamrLevelEntityDao().delete(entity);
                                }
                            }

                            // add new entries
                            for (GamrLevelEntity entity : entities) {
                                // Only levels not already stored are created, so equal rows keep
                                // their ids and dates.
                                if (!databaseEntities.contains(entity)) {
                                    entity.setCreated(new Date());
                                    entity.setUpdated(new Date());
                                    DatabaseHelper.getHelper(c).getGamrLevelEntityDao().create(entity);
                                }
                            }

                            return null;
                        }
                    });
                } catch (SQLException e) {
                    // A failure is only logged and no caller is told.
                    MyLog.error("Could not save user level list in database: ", e, c);
                }

            }

            @Override
            public void onError(Exception e) {
                MyLog.error("Could not load user level list from server: ", e, c);
            }
        });
    }

    /**
     * Retrieves the application name from the package manager if installed already
     *
     * @param c     the context
     * @param appId the package name of the app
     * @return the name of the app or the default string
     */
    private String getName(Context c, String appId) {
        String s;
        // The label is read only for installed packages; when the app is missing or the lookup
        // fails, the localized default name is returned.
        if (AppManager.isAppInstalled(appId, c)) {
            PackageManager pm = c.getPackageManager();
            try {
                // loadLabel returns a CharSequence, which String.valueOf turns into a String.
                s = String.valueOf(pm.getApplicationInfo(appId, 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                MyLog.error("Could not get name for package " + appId + ": ", e, c);
                s = c.getString(R.string.wallet_entity_default_my_app_name);
            }
        } else {
            s = c.getString(R.string.wallet_entity_default_my_app_name);
        }

        return s;
    }

    /**
     * Writes the raw image bytes to the entity's file unless it already exists
     *
     * @param bitmapdata    The raw bitmap
     * @param imageEntity   The entity
     * @param context       The context
     * @param imageViewSize The size to create
     */
    public void writeBitmapToFile(byte[] bitmapdata, ImageEntity imageEntity, Context context, Point imageViewSize) {
        // The file path depends on the requested size, so each size of the same image is a
        // separate file.
        File f = imageEntity.getFile(context, imageViewSize);
        // A non-empty file is taken as already downloaded and left alone; a missing or empty file,
        // whose length is 0, is written.
        if (f.length() > 0) {
            MyLog.info("Image already exists");
            return;
        }

        FileOutputStream fos = null;
        try {
            // FileOutputStream replaces any existing empty file instead of adding to it.
            fos = new FileOutputStream(f);
            fos.write(bitmapdata);
        } catch (FileNotFoundException e) {
            MyLog.error("Cannot find file " + imageEntity.getFileName(imageViewSize) + ": ", e, context);
        } catch (IOException e) {
            MyLog.error("Could not write image bytes to file: ", e, context);
        } catch (NullPointerException e) {
            // A NullPointerException from a null file name or data is caught and logged here
            // rather than passed to the caller.
            MyLog.error("The filename is null", e, context);
        } finally {
            // The stream is closed in finally whenever it was opened.
            if (fos != null) {
                try {
                    fos.close();
                    MyLog.verbose("Image successfully downloaded and saved with the size "
                                    + imageViewSize.x + "x" + imageViewSize.y + " : "
                                    + imageEntity
                    );
                } catch (IOException e) {
                    MyLog.error("Couldn't close FileOutputStream (" + fos + ") :", e, context);
                }
            }
        }
    }


    /**
     * Retrieves the current version for the data from the backend
     *
     * @param c the context
     * @return the version or "no_version_available" if none is available
     */
    public String getCurrentDataVersion(Context c) {
        // Returns "no_version_available" when no version has been stored yet.
        return SharedPreferencesHelper.getDataVersion(c,
                "no_version_available");
    }

    /**
     * Saves the data version into shared preferences
     *
     * @param c       the context
     * @param version the version as string
     */
    private void saveDataVersion(Context c, String version) {
        // Written from the full game load each time a response with a version is read.
        SharedPreferencesHelper.setDataVersion(c, version);
    }

    /**
     * Determines the last wallet id in the database
     *
     * @param c the context
     * @return the last wallet id
     */
    private int getLastWalletId(Context c) {
        // Stays 0 when the table is empty or the query fails, and then the wallet request asks for
        // entries from 0.
        int id = 0;
        try {
            // Sorts by itemid descending and takes the first row, giving the highest backend item
            // id stored.
            WalletEntity last = DatabaseHelper.getHelper(c)
                    .getWalletDao().queryBuilder()
                    .orderBy("itemid", false).limit(1L).queryForFirst();
            if (last != null) {
                id = last.getItemId();
            }
        } catch (SQLException e) {
        }
        return id;
    }

    /**
     * Starts the loading of the data from the backend
     *
     * @param c              the context
     * @param permissionWeam true if the app has needed permissions, false if not
     */
    public void loadAllData(Context c, boolean permissionWeam, Callback callback) {
        // With permission the caller's callback is called after the game load; without permission
        // it is not used and never called.
        if (permissionWeam) {
            loadDataWithPermission(c, callback);
        } else {
            loadDataWithoutPermission(c);
        }
    }

    /**
     * Downloads data from the backend which does not need any special permissions
     *
     * @param c the context
     */
    private void loadDataWithoutPermission(Context c) {
        // configurations, categories, payout types, user data and levels
        loadBackendConfigurations(c);
        // These requests are started one after another without waiting, so they finish in any
        // order.
        getCategories(c);
        getPayoutTypes(c);
        // The bare AndroidBackendResponse adds no handling of its own here.
        AndroidBackend.getInstance(c).getUserDataFromBackend(c, new AndroidBackendResponse());
        getGamrUserLevels(c);
    }

    /**
     * Handles downloading the data from the backend which needs permissions
     *
     * @param c the context
     */
    private void loadDataWithPermission(final Context c, final Callback callback) {
        // get and send data
        try {
            // The app list is sent first; only in its callback does the game load start.
            AppManager.sendInstalledAppList(false, c, new AppManager.Callback() {
                @Override
                public void onCallback() {
                    // getLoader returns this same shared instance, so the game load shares its
                    // taskRuns flag.
                    DataLoader.getLoader().getGameDataFromServer(c, new DataLoader.Callback() {
                        @Override
                        public void finished() {
                            // The caller is told before the wallet load starts, so at that point
                            // only the game data is done.
                            if (callback != null) {
                                callback.finished();
                            }
                            // The wallet load uses the incremental fromId request and has no
                            // callback.
                            DataLoader.getLoader().getWalletDataFromServer(c);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by sendInstalledAppList land here, and the
            // caller's callback is not called then.
            MyLog.error("Could not send applist to server when loading all app data: ", e, c);
        }
    }

    public void addDownloadListener(DownloadListener downloadListener) {
        // Duplicates are allowed, so a listener added twice is called twice for every event.
        downloadListeners.add(downloadListener);
    }

    /**
     * Public, so other code can announce objects too; here it is used after a wallet row is
     * created, and every listener is called in the order it was added.
     */
    public void addNewDatabaseObject(DatabaseEntity databaseObject) {
        if (downloadListeners != null) {
            for (DownloadListener downloadListener : downloadListeners) {
                downloadListener.newDatabaseObject(databaseObject);
            }
        }
    }

    /**
     * Used after a game or wallet row is updated.
     */
    private void updateDatabaseObject(DatabaseEntity databaseObject) {
        if (downloadListeners != null) {
            for (DownloadListener downloadListener : downloadListeners) {
                downloadListener.updatedDatabaseObject(databaseObject);
            }
        }
    }

    public void removeDownloadListener(DownloadListener downloadListener) {
        // Nothing happens when the list is empty.
        if (downloadListeners == null || downloadListeners.isEmpty()) {
            return;
        }
        // Removes only the first occurrence of a listener that was added more than once.
        downloadListeners.remove(downloadListener);
    }

}
