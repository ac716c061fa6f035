package de.miralor.gamr.utils.backend;

import android.content.Context;

import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.SharedPreferencesHelper;

/**
 * Reads the configuration values that DataLoader.loadBackendConfigurations stores from
 * /api/mobile/config. It does not log, because MyLog.loadConfig reads through it.
 */
public class BackendConfiguration {
    /**
     * The file SharedPreferencesHelper keeps its values in.
     */
    private static final String PREFS = "preferences";

    private BackendConfiguration() {
    }

    public static String getConfigurationValueForName(Context c, String name, String defaultValue) {
        try {
            return SharedPreferencesHelper.getConfiguration(c, name, defaultValue);
        } catch (ClassCastException e) {
            // MyLog.storeConfig keeps some log.* values as int or boolean under the same key.
            return String.valueOf(c.getSharedPreferences(PREFS, ConfigConstants.SHARED_PREFS_MODE).getAll().get(name));
        }
    }
}
