/*
 * Persists small pieces of app state (flags, counters, version markers, a token and log settings)
 * in one SharedPreferences file and reads them back. Every accessor opens the same file, named by
 * DEFAULT_PREFS and opened with ConfigConstants.SHARED_PREFS_MODE, so all methods share one key
 * space. A value written by one setter is seen by the matching getter from any Context and across
 * restarts. Setters write through commit(), which blocks until the write is stored, and getters
 * fall back to the caller's default when a key was never written or was removed. No call order is
 * required, but each key must always be written and read with the same type, or the typed getter
 * throws ClassCastException.
 */
package de.miralor.gamr.utils;

import android.content.Context;

/**
 * Holds only static accessors and no fields with state; each call fetches the preferences from the
 * given Context instead of keeping a reference, so any Context of the app reaches the same data.
 */
public class SharedPreferencesHelper {
	/**
	 * Name of the single preferences file used by every method here; renaming it leaves all
	 * earlier values under the old name, and nothing in this class moves them across.
	 */
	private static final String DEFAULT_PREFS = "preferences";
	/**
	 * Keys for the two dialog flags, used by setShowCashbackDialog/getShowCashbackDialog and
	 * setShowNoGamesDialog/getShowNoGamesDialog further down.
	 */
	private static final String SHOW_CASHBACK_DIALOG = "show_cashback_dialog";
	private static final String SHOW_NO_GAMES_DIALOG = "show_no_games_dialog";
	/**
	 * Used by setScreenWasOff and getScreenWasOff, which sit next to the service-allowed accessors
	 * below.
	 */
	private static final String KEY_SCREEN_WAS_OFF = "screen_was_off";

    /**
     * The log keys are public, unlike the others, and this class only writes them. Reading them
     * through getConfiguration fails, because it calls getString on values stored as int or
     * boolean.
     */
    public static final String KEY_LOG_LEVEL = "log.level";
    public static final String KEY_MINIMUM_LOG_LEVEL = "log.level.minimum";
    public static final String KEY_DEFAULT_LOG_TO_FILE = "log.to.file";
    public static final String KEY_DEFAULT_LOG_TO_BACKEND = "log.to.backend";


    /**
     * Uses the literal key "campaign_name" rather than a constant, so the getter must spell it
     * identically. The boolean returned by commit() is dropped, so a failed write goes unnoticed.
     * Passing null removes the key, after which getCampaignName returns its default.
     */
    public static void setCampaignName(Context context, String campaignName){
		context
			.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
			.edit()
			.putString("campaign_name", campaignName)
			.commit();
	}


	/**
	 * Returns defaultValue only while "campaign_name" is absent; a stored empty string is returned
	 * as is.
	 */
	public static String getCampaignName(Context context, String defaultValue){
		return context
			.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
			.getString("campaign_name", defaultValue);
	}

	/**
	 * The literal key "currentLevel" is camelCase, unlike most keys here, and must match the
	 * getter below exactly.
	 */
	public static void setCurrentLevel(Context context, int level) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt("currentLevel", level)
				.commit();
	}

	/**
	 * getInt throws ClassCastException if "currentLevel" was ever stored with another type, for
	 * example as a string through setConfiguration.
	 */
	public static int getCurrentLevel(Context context, int defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt("currentLevel", defaultValue);
	}

	/**
	 * Int-typed app version key, independent of the string-typed DATA_VERSION below.
	 */
	private static final String CURRENT_VERSION = "current_version";

	public static void setCurrentVersion(Context context, int version) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt(CURRENT_VERSION, version)
				.commit();
	}

	/**
	 * Returns defaultValue until setCurrentVersion has run once, so callers can pass a value such
	 * as -1 to detect a first run.
	 */
	public static int getCurrentVersion(Context context, int defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt(CURRENT_VERSION, defaultValue);
	}

	/**
	 * Separate string-typed version key; nothing here keeps it in step with CURRENT_VERSION.
	 */
	private static final String DATA_VERSION= "data_version";

	/**
	 * A null dataVersion removes the key, so getDataVersion afterwards yields the caller's
	 * default.
	 */
	public static void setDataVersion(Context context, String dataVersion) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putString(DATA_VERSION, dataVersion)
				.commit();
	}

	public static String getDataVersion(Context context, String defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getString(DATA_VERSION, defaultValue);
	}

	/**
	 * The token is kept as a plain string in the shared file; a null token removes the key.
	 */
	private static final String GOOGLE_TOKEN = "google_token";

	public static void setGoogleToken(Context context, String token) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putString(GOOGLE_TOKEN, token)
				.commit();
	}

	/**
	 * Returns defaultValue while no token is stored or after a null was written.
	 */
	public static String getGoogleToken(Context context, String defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getString(GOOGLE_TOKEN, defaultValue);
	}

	/**
	 * HAD_FRAUD and KEY_FRAUD_COUNT are independent keys; setFraudCount(ctx, 3) does not touch the
	 * flag, so getHadFraud still returns its last stored value or the default.
	 */
	private static final String HAD_FRAUD = "had_fraud";

	public static void setHadFraud(Context context, boolean hadFraud) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(HAD_FRAUD, hadFraud)
				.commit();
	}

	public static boolean getHadFraud(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(HAD_FRAUD, defaultValue);
	}
	private static final String KEY_FRAUD_COUNT = "fraud_count";

	/**
	 * Stores the count as given; there is no increment helper, so callers read, add and write
	 * back, and two such sequences running at once can lose an update.
	 */
	public static void setFraudCount(Context context, int fraudCount) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt(KEY_FRAUD_COUNT, fraudCount)
				.commit();
	}

	/**
	 * With nothing stored, getFraudCount(ctx, 0) yields 0; after setFraudCount(ctx, 2) it yields
	 * 2.
	 */
	public static int getFraudCount(Context context, int defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt(KEY_FRAUD_COUNT, defaultValue);
	}



	/**
	 * Declared here but used only by setServiceAllowed and getServiceAllowed below; the screen-off
	 * key used by the next two methods is declared at the top.
	 */
	private static final String KEY_SERVICE_ALLOWED = "service_allowed";
	public static void setScreenWasOff(Context context, boolean screenWasOff) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(KEY_SCREEN_WAS_OFF, screenWasOff)
				.commit();
	}

	/**
	 * Returns defaultValue until setScreenWasOff has written the flag.
	 */
	public static boolean getScreenWasOff(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(KEY_SCREEN_WAS_OFF, defaultValue);
	}

	/**
	 * Writes the same boolean key that getServiceAllowed reads, so the stored value overrides any
	 * default a caller passes.
	 */
	public static void setServiceAllowed(Context context, boolean allowed) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(KEY_SERVICE_ALLOWED, allowed)
				.commit();
	}

	public static boolean getServiceAllowed(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(KEY_SERVICE_ALLOWED, defaultValue);
	}
	/**
	 * Int key for the maximum number of available games; no remove method exists, so once written
	 * it can only be overwritten.
	 */
	private static final String MAX_AVAILABLE_GAMES = "max_available_games";

	public static void setMaxAvailableGames(Context context, int maxAvailable) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt(MAX_AVAILABLE_GAMES, maxAvailable)
				.commit();
	}

	public static int getMaxAvailableGames(Context context, int defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt(MAX_AVAILABLE_GAMES, defaultValue);
	}


	/**
	 * Holds a duration in milliseconds as an int, so the largest storable value is 2,147,483,647
	 * ms, about 24.8 days.
	 */
	private static final String NEXT_SURPRISE = "next_surprise";

	/**
	 * Stores a relative delay, not a timestamp, so the value does not count down on its own;
	 * getNextSurprise returns exactly what was last stored.
	 */
	public static void setNextSurprise(Context context, final int millisUntilNextSurprise) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt(NEXT_SURPRISE, millisUntilNextSurprise)
				.commit();
	}

	public static int getNextSurprise(Context context, final int defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt(NEXT_SURPRISE, defaultValue);
	}

	/**
	 * Removing differs from storing 0: afterwards getNextSurprise(ctx, 5000) yields 5000 rather
	 * than 0.
	 */
	public static void removeNextSurprise(Context context) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.remove(NEXT_SURPRISE)
				.commit();
	}
	/**
	 * The key value "resetPassword" is camelCase, so it must match exactly when read elsewhere.
	 */
	private static final String RESET_PASSWORD = "resetPassword";

	public static void setResetPassword(Context context, boolean reset) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(RESET_PASSWORD, reset)
				.commit();
	}

	public static boolean getResetPassword(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(RESET_PASSWORD, defaultValue);
	}


	/**
	 * Uses the key declared at the top of the class.
	 */
	public static void setShowCashbackDialog(Context context, boolean showCashbackDialog) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_CASHBACK_DIALOG, showCashbackDialog)
				.commit();
	}

	public static boolean getShowCashbackDialog(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_CASHBACK_DIALOG, defaultValue);
	}

	public static void setShowNoGamesDialog(Context context, boolean showNoGamesDialog) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_NO_GAMES_DIALOG, showNoGamesDialog)
				.commit();
	}

	public static boolean getShowNoGamesDialog(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_NO_GAMES_DIALOG, defaultValue);
	}
	/**
	 * SHOW_RATING and SHOW_TUTORIAL use camelCase key values, unlike the snake_case keys around
	 * them.
	 */
	private static final String SHOW_RATING = "showRating";

	public static void setShowRating(Context context, boolean showRating) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_RATING, showRating)
				.commit();
	}

	public static boolean getShowRating(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_RATING, defaultValue);
	}
	private static final String SHOW_TUTORIAL = "showTutorial";

	public static void setShowTutorial(Context context, boolean showTutorial) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_TUTORIAL, showTutorial)
				.commit();
	}

	public static boolean getShowTutorial(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_TUTORIAL, defaultValue);
	}

	/**
	 * Boolean key with only set and get; clearing it means writing false, which then wins over any
	 * default.
	 */
	private static final String SHOW_UPGRADE_INFORMATION = "show_upgrade_information";

	public static void setShowUpgradeInformation(Context context, boolean showUpgradeInformation) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_UPGRADE_INFORMATION, showUpgradeInformation)
				.commit();
	}

	public static boolean getShowUpgradeInformation(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_UPGRADE_INFORMATION, defaultValue);
	}
	/**
	 * Kept apart from SHOW_RATING; setting one does not change the other.
	 */
	private static final String USER_HAS_RATED = "user_has_rated";

	public static void setUserHasRated(Context context, boolean rated) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(USER_HAS_RATED, rated)
				.commit();
	}

	public static boolean getUserHasRated(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(USER_HAS_RATED, defaultValue);
	}



	/**
	 * This flag has set, get and remove; the remove path returns reads to the caller's default.
	 */
	private static final String SHOW_START_BONUS_DIALOG = "show_start_bonus_dialog";

	public static void setShowStartBonusDialog(Context context, boolean show){
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_START_BONUS_DIALOG, show)
				.commit();
	}

	public static boolean getShowStartBonusDialog(Context context, boolean defaultValue){
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_START_BONUS_DIALOG, defaultValue);
	}


	/**
	 * Int coin amount; unlike the dialog flag it has no remove method.
	 */
	private static final String START_BONUS_COINS = "start_bonus_coins";

	public static void setStartBonusCoins(Context context, int coins){
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt(START_BONUS_COINS, coins)
				.commit();
	}

	/**
	 * Returns defaultCoins until setStartBonusCoins has run.
	 */
	public static int getStartBonusCoins(Context context, int defaultCoins){
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt(START_BONUS_COINS, defaultCoins);
	}



	/**
	 * After removal getShowStartBonusDialog(ctx, true) yields true, whereas after
	 * setShowStartBonusDialog(ctx, false) it yields false.
	 */
	public static void removeShowStartBonusDialog(Context context){
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.remove(SHOW_START_BONUS_DIALOG)
				.commit();
	}


	/**
	 * Tutorials A and B use two distinct keys, so each flag is set and read separately.
	 */
	private static final String SHOW_GAME_TUTORIAL_A = "show_game_a_tutorial";

	public static void setShowGameTutorialA(Context context, boolean show){
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_GAME_TUTORIAL_A, show)
				.commit();
	}

	public static boolean getShowGameTutorialA(Context context, boolean defaultValue){
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_GAME_TUTORIAL_A, defaultValue);
	}


	private static final String SHOW_GAME_TUTORIAL_B = "show_game_b_tutorial";

	public static void setShowGameTutorialB(Context context, boolean show){
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(SHOW_GAME_TUTORIAL_B, show)
				.commit();
	}

	public static boolean getShowGameTutorialB(Context context, boolean defaultValue){
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(SHOW_GAME_TUTORIAL_B, defaultValue);
	}
	/**
	 * LAST_LEVEL_UP (string), LAST_LEVEL_UP_LEVEL (int) and LAST_LEVEL_UP_TOAST (boolean) are
	 * three independent keys, each with its own remove; clearing one leaves the others.
	 */
	private static final String LAST_LEVEL_UP = "last_level_up";

	/**
	 * A null lastLevelUp removes the key, the same effect as removeLastLevelUp.
	 */
	public static void setLastLevelUp(Context context, String lastLevelUp) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putString(LAST_LEVEL_UP, lastLevelUp)
				.commit();
	}

	public static String getLastLevelUp(Context context, String defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getString(LAST_LEVEL_UP, defaultValue);
	}

	/**
	 * Afterwards getLastLevelUp returns the caller's default.
	 */
	public static void removeLastLevelUp(Context context) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.remove(LAST_LEVEL_UP)
				.commit();
	}

	/**
	 * Stored as int; reading this key as a string through getConfiguration throws
	 * ClassCastException.
	 */
	private static final String LAST_LEVEL_UP_LEVEL = "last_level_up_level";

	public static void setLastLevelUpLevel(Context context, int lastLevelUp) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putInt(LAST_LEVEL_UP_LEVEL, lastLevelUp)
				.commit();
	}

	public static int getLastLevelUpLevel(Context context, int defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getInt(LAST_LEVEL_UP_LEVEL, defaultValue);
	}

	/**
	 * Clears only the level number; the string and toast keys keep their values.
	 */
	public static void removeLastLevelUpLevel(Context context) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.remove(LAST_LEVEL_UP_LEVEL)
				.commit();
	}
	private static final String LAST_LEVEL_UP_TOAST = "last_level_up_toast";

	public static void setLastLevelUpToast(Context context, boolean lastLevelUpToast) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(LAST_LEVEL_UP_TOAST, lastLevelUpToast)
				.commit();
	}

	public static boolean getLastLevelUpToast(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(LAST_LEVEL_UP_TOAST, defaultValue);
	}

	/**
	 * Clears only the toast flag; getLastLevelUpToast then falls back to its default.
	 */
	public static void removeLastLevelUpToast(Context context) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.remove(LAST_LEVEL_UP_TOAST)
				.commit();
	}

	/**
	 * Boolean key with set and get only; no remove method exists for it.
	 */
	private static final String LAST_WAS_GAME = "last_was_game";

	public static void setLastWasGame(Context context, boolean lastWasGame) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(LAST_WAS_GAME, lastWasGame)
				.commit();
	}

	public static boolean getLastWasGame(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(LAST_WAS_GAME, defaultValue);
	}

	/**
	 * Boolean key for whether the usage history was sent; it stays set until overwritten, since no
	 * remove exists.
	 */
	private static final String USAGE_HISTORY_SENT = "usage_history_sent";

	public static void setUsageHistorySent(Context context, boolean sent) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(USAGE_HISTORY_SENT, sent)
				.commit();
	}

	public static boolean getUsageHistorySent(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(USAGE_HISTORY_SENT, defaultValue);
	}

    /**
     * Stored as int under the public KEY_LOG_LEVEL.
     */
    public static void setLogLevel(Context context, int logLevel) {
        context
            .getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
            .edit()
            .putInt(KEY_LOG_LEVEL, logLevel)
            .commit();
    }

    /**
     * Stored separately from KEY_LOG_LEVEL; nothing here checks that the level stays at or above
     * this minimum.
     */
    public static void setMinimumLogLevel(Context context, int minimumLogLevel) {
        context
            .getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
            .edit()
            .putInt(KEY_MINIMUM_LOG_LEVEL, minimumLogLevel)
            .commit();
    }

    /**
     * The two log-target flags are separate boolean keys, set independently.
     */
    public static void setDefaultLogToFile(Context context, boolean defaultLogToFile) {
        context
            .getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
            .edit()
            .putBoolean(KEY_DEFAULT_LOG_TO_FILE, defaultLogToFile)
            .commit();
    }

    public static void setDefaultLogToBackend(Context context, boolean defaultLogToBackend) {
        context
            .getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
            .edit()
            .putBoolean(KEY_DEFAULT_LOG_TO_BACKEND, defaultLogToBackend)
            .commit();
    }

    /**
     * Reads any key from the same file as the typed accessors, so it can reach their values too.
     * getString throws ClassCastException when the key holds an int or boolean, e.g.
     * getConfiguration(ctx, KEY_LOG_LEVEL, "0") after setLogLevel.
     */
    public static String getConfiguration(Context context, String key, String defaultValue) {
        return context
            .getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
            .getString(key, defaultValue);
    }

    /**
     * Can overwrite any named key with a string: setConfiguration(ctx, "currentLevel", "5") makes
     * a later getCurrentLevel throw ClassCastException. A null value removes the key.
     */
    public static void setConfiguration(Context context, String key, String value) {
        context
            .getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
            .edit()
            .putString(key, value)
            .commit();
    }

    /**
     * Performs the same lookup as getConfiguration on the same file, so equal key and default give
     * an equal result.
     */
    public static String getCohortPermission(Context context, String key, String defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getString(key, defaultValue);
	}
	/**
	 * Boolean flag for whether the main activity is current; it persists across process restarts
	 * like every key here.
	 */
	private static final String IS_IN_MAIN_ACTIVITY = "is_in_main_activity";


	/**
	 * Returns defaultValue until setIsInMainActivity has written the flag once.
	 */
	public static boolean getIsInMainActivity(Context context, boolean defaultValue) {
		return context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.getBoolean(IS_IN_MAIN_ACTIVITY, defaultValue);
	}

	/**
	 * Writes synchronously through commit(), so a getIsInMainActivity call that follows on any
	 * thread sees the new value.
	 */
	public static void setIsInMainActivity(Context context, boolean isInMainActivity) {
		context
				.getSharedPreferences(DEFAULT_PREFS, ConfigConstants.SHARED_PREFS_MODE)
				.edit()
				.putBoolean(IS_IN_MAIN_ACTIVITY, isInMainActivity)
				.commit();
	}

}
