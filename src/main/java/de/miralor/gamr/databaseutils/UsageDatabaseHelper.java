/*
 * Opens a plain SQLite database, separate from ORMLite, holding one table of app usage intervals.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.miralor.gamr.utils.MyLog;

/**
 * Implements the database that stores the usage times (start and stop) of the device's apps
 */
public class UsageDatabaseHelper extends SQLiteOpenHelper {
	
	public final static String TABLE="app_usages";

	public UsageDatabaseHelper(Context context) {
		super(context, "gamr_usage.db", null, 37);		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// start is UNIQUE, so inserting a second interval with the same start value fails; IF NOT
		// EXISTS makes a repeated call harmless.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE+" (appstring VARCHAR(100), start BIGINT UNIQUE, stop BIGINT)");
		MyLog.info("Created usages database with table "+TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs, so an upgrade leaves the existing table and its rows unchanged.
		MyLog.info("Upgrading usages database from "+oldVersion+" to "+newVersion);
	}

	public SQLiteDatabase getDatabase(){
		return getWritableDatabase();
	}
}
