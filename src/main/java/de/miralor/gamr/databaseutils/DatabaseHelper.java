/*
 * Keeps one shared ORMLite helper over the app's SQLite file. It hands out lazily created DAOs for
 * eleven entity classes and creates their tables when the file is new. On a version bump it walks
 * the same DAOs to create missing tables and add missing columns. The constructor collects the
 * DAOs into updateDaos, which onUpgrade iterates. reset drops and recreates the tables under the
 * class lock that getHelper and reloadHelper also hold.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.MyLog;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Every DAO getter passes this to setObjectCache; with false ORMLite keeps no per-DAO object
     * cache, so each query builds new objects.
     */
    private final static boolean USE_OBJECT_CACHES = false;

    /**
     * Kept in the SQLite file; an existing file with a lower number makes the Android open helper
     * call onUpgrade, so raising this value triggers the add-missing-columns pass.
     */
    private static final int DATABASE_VERSION = 37;

	/**
	 * Column names shared with entity annotations such as GameCategoryEntity's, so those tables
	 * use identical id, created and updated columns.
	 */
	public static final String C_DEF_ID = "id";
	public static final String C_DEF_CREATED = "created";
	public static final String C_DEF_UPDATED = "updated";
	
	/**
	 * The helper getHelper hands out; reloadHelper replaces it, leaving earlier references
	 * pointing at a closed helper.
	 */
	private static DatabaseHelper instance;	
	
	private Dao<GameEntity, Integer> gameEntityDao;
	private Dao<WalletEntity, Integer> walletEntityDao;
	private Dao<ImageEntity, Integer> imageEntityDao;
	private Dao<GameCategoryEntity, Integer> categoryDao;
    private Dao<PayoutTypeEntity, Integer> payoutTypeDao;
    private Dao<PayoutOptionEntity, Integer> payoutOptionDao;
    private Dao<StatusEntity, Integer> statusDao;
	private Dao<UnitsTableEntity, Integer> xpTableEntityDao;
	private Dao<GamrUser, Integer> gamrUserDao;
	private Dao<GamrLevelEntity, Integer> gamrLevelEntityDao;
	private Dao<AndroidUser, Integer> androidUserDao;

	/**
	 * Filled once in the constructor; onUpgrade walks it in insertion order, so only DAOs added
	 * here get tables or columns added on upgrade.
	 */
	private List<Dao<?, ?>> updateDaos = new ArrayList<>();

	private DatabaseHelper(Context context) {
		super(context, "gamr.db", null, DATABASE_VERSION);
        MyLog.loadConfig(context);
		// One try covers all eleven requests, so if one getter throws, the DAOs after it are never
		// added and onUpgrade will not touch their tables.
		try {
			updateDaos.add(getGameDao());
			updateDaos.add(getImageDao());
			updateDaos.add(getAndroidUserDao());
			updateDaos.add(getWalletDao());
			updateDaos.add(getCategoryDao());
			updateDaos.add(getPayoutTypeDao());
            updateDaos.add(getPayoutOptionDao());
            updateDaos.add(getStatusDao());
            updateDaos.add(getXpTableEntityDao());
			updateDaos.add(getGamrUserDao());
			updateDaos.add(getGamrLevelEntityDao());
		} catch (SQLException e) {
			MyLog.error("Could not get one dao: ", e, context);
		}
	}
	
	/**
	 * Singleton access
	 */
	public synchronized static DatabaseHelper getHelper(Context context) {
		// Only the first caller's context builds the helper; later calls ignore their argument.
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;		
	}
	
	/**
	 * Closes the current helper and creates a new one
	 */	
	public static void reloadHelper(Context context) {
		// Failures here are only logged, not thrown to the caller. Locks the same monitor as
		// getHelper, so no closed helper is handed out meanwhile.
		try {
			synchronized (DatabaseHelper.class) {
				if (instance != null) {
					// Callers still holding this helper must call getHelper again after it is
					// closed.
					instance.close();
				}
				instance = new DatabaseHelper(context);		
			}
		} catch (Exception e) {
			MyLog.error("Could not reload DatabaseHelper: ", e, context);
		}
	}	
	
	/**
	 * Drops all tables and creates them again
	 */
	public void reset() throws SQLException {
		// Same class monitor as getHelper and reloadHelper, so the helper can't be swapped while
		// tables are dropped and recreated.
		synchronized (DatabaseHelper.class) {
			// A stored version of 0 makes SQLiteOpenHelper treat the file as new and call
			// onCreate, not onUpgrade, when it next opens it.
			getReadableDatabase().setVersion(0);
			// Creating any missing table first means each dropTable below, which passes false and
			// so does not ignore errors, has a table to drop.
			onCreate(null, connectionSource);
			MyLog.warn("WARNING: resetting database completely!");
			TableUtils.dropTable(connectionSource, GameEntity.class, false);
			TableUtils.dropTable(connectionSource, WalletEntity.class, false);
			TableUtils.dropTable(connectionSource, ImageEntity.class, false);
			TableUtils.dropTable(connectionSource, GameCategoryEntity.class, false);
			TableUtils.dropTable(connectionSource, PayoutTypeEntity.class, false);
			TableUtils.dropTable(connectionSource, PayoutOptionEntity.class, false);
			TableUtils.dropTable(connectionSource, UnitsTableEntity.class, false);
            TableUtils.dropTable(connectionSource, StatusEntity.class, false);
			TableUtils.dropTable(connectionSource, GamrUser.class, false);
			TableUtils.dropTable(connectionSource, GamrLevelEntity.class, false);
			TableUtils.dropTable(connectionSource, AndroidUser.class, false);
			// Three tables no DAO here maps are dropped by raw SQL; IF EXISTS makes a missing one
			// harmless, and a failure is only logged so recreation still runs.
			try {
				DatabaseConnection dbc = connectionSource.getReadWriteConnection();
				dbc.executeStatement("DROP TABLE IF EXISTS favouriteappentity", -1);
				dbc.executeStatement("DROP TABLE IF EXISTS cointableentity", -1);			
				dbc.executeStatement("DROP TABLE IF EXISTS app_usages", -1);
			} catch (java.sql.SQLException e) {
				MyLog.warn("The database couldn't be dropped", e);
			}
			// Recreates all eleven mapped tables, now empty.
			onCreate(null, connectionSource);
			MyLog.info("Database has been reset completely. All data has to be inserted again.");
		}
	}


	/**
	 * Works only through connectionSource and never reads sqliteDatabase, which is why reset can
	 * pass null; createTableIfNotExists makes repeat calls harmless, and the first SQLException
	 * skips the remaining tables and is only logged.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, GameEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, WalletEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, AndroidUser.class);
			TableUtils.createTableIfNotExists(connectionSource, ImageEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, GameCategoryEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, PayoutTypeEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, PayoutOptionEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, UnitsTableEntity.class);
            TableUtils.createTableIfNotExists(connectionSource, StatusEntity.class);
            TableUtils.createTableIfNotExists(connectionSource, GamrUser.class);
			TableUtils.createTableIfNotExists(connectionSource, GamrLevelEntity.class);
		} catch (SQLException e) {
			MyLog.error("Unable to create databases or their tables.", e);
		}

	}

    /**
     * Purely additive: missing tables are created and missing columns appended with ALTER TABLE
     * ADD COLUMN; nothing is dropped, renamed or retyped, and oldVer/newVer are only logged. Each
     * DAO and each column is tried on its own.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        MyLog.info("Upgrading db from " + oldVer + " to " + newVer);

        //normal auto update: create missing tables and add missing columns
        for (Dao<?, ?> dao : updateDaos) {
            MyLog.debug("Updating dao " + dao);
            // The unbraced if covers the whole try, so a null DAO or one without a data class is
            // skipped.
            if(dao != null && dao.getDataClass() != null)
            try {
                Class<?> type = dao.getDataClass();
                // wasn't there before, making it now
                if (!dao.isTableExists()) {
                    // A table just built from the current class already has every column, so the
                    // column pass is skipped for it.
                    TableUtils.createTable(connectionSource, type);
                    continue;
                }
                ArrayList<String> columns = new ArrayList<String>();
                // Taken from @DatabaseTable's tableName when set, else the class's simple name;
                // GameCategoryEntity's bare @DatabaseTable gives GameCategoryEntity.
                String tableName = "";
                if(type.isAnnotationPresent(DatabaseTable.class)) {
                    DatabaseTable table = type.getAnnotation(DatabaseTable.class);
                    tableName = table.tableName();
                }
                if (tableName == null || tableName.isEmpty()) {
                    tableName = type.getSimpleName();
                }

                MyLog.verbose("tableName = " + tableName);

                if (tableName != null && !tableName.isEmpty()) {
                    String query = "PRAGMA table_info('" + tableName + "');";
                    GenericRawResults<String[]> result = dao.queryRaw(query);
                    List<String[]> results = result.getResults();
                    for (String[] values : results) {
                        columns.add(values[1]);
                    }
                    // getDeclaredFields sees only fields declared on this class, so mapped fields
                    // inherited from a superclass are never checked.
                    for (Field field : type.getDeclaredFields()) {
                        // Fields carrying only @ForeignCollectionField, like
                        // GameCategoryEntity.image, fail this test and never become columns.
                        if (field.isAnnotationPresent(DatabaseField.class)) {
                            DatabaseField annotation = field.getAnnotation(DatabaseField.class);

                            String name = annotation.columnName();
                            if(name == null || name.isEmpty()) {
                                name = field.getName();
                            }
                            // Foreign fields use a derived name: foreignColumnName when set, else
                            // the column name plus _id, so a foreign field category with no
                            // columnName is checked as category_id.
                            if(annotation.foreign() || annotation.foreignAutoRefresh()
                                    || !annotation.foreignColumnName().isEmpty()) {
                                if(annotation.foreignColumnName() != null && !annotation.foreignColumnName().isEmpty()) {
                                    name = annotation.foreignColumnName();
                                } else {
                                    name = name + "_id";
                                }
                            }
                            MyLog.verbose("normal: columns: " + columns + ", name: " + name + ", contains: " + columns.contains(name));
                            if(!columns.contains(name)) {
                                StringBuilder sbCreate = new StringBuilder();
                                FieldType fieldType = FieldType.createFieldType(connectionSource, tableName, field, type);
                                // A foreign collection has no column here; continue moves to the
                                // next field.
                                if (fieldType.isForeignCollection()) {
                                    MyLog.debug("FieldType " + fieldType + " is foreign collection. Skipping it.");
                                    continue;
                                }
                                String statement;

                                // A foreign field with no data persister gets a plain INTEGER
                                // column under the derived name instead of an ORMLite-built
                                // clause.
                                if(fieldType.getDataPersister() == null && (annotation.foreign() || annotation.foreignAutoRefresh())) {
                                    statement = "ALTER TABLE '" + tableName + "' ADD COLUMN '"
                                            + name + "' INTEGER;";
                                } else {
                                    // appendColumnArg writes the column clause as ORMLite would
                                    // inside CREATE TABLE; the four lists it may fill with extra
                                    // arguments and statements are discarded, so only the clause
                                    // reaches ALTER TABLE.
                                    new SqliteAndroidDatabaseType().appendColumnArg(tableName, sbCreate, fieldType,
                                            new ArrayList<String>(), new ArrayList<String>(),
                                            new ArrayList<String>(), new ArrayList<String>());
                                    statement = "ALTER TABLE '" + tableName + "' ADD COLUMN "
                                            + sbCreate + ";";
                                }
                                // SQLite rejects some ADD COLUMN clauses, such as NOT NULL without
                                // a default; that failure is logged and the next field is still
                                // tried.
                                try {
                                    dao.executeRaw(statement);
                                    MyLog.debug("Added column " + name);
                                } catch (SQLException e) {
                                    MyLog.warn("Upgrade database: Could not add column " + name + " table "
                                            + tableName + " with type " + fieldType, e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MyLog.error("Upgrade database: Could not update dao " + dao, e);
            }
            MyLog.debug("updated dao " + dao);
        }
        MyLog.info("Database successfully upgraded!");
    }
	
	/**
	 * Access to GameDao
	 */
	public Dao<GameEntity, Integer> getGameDao() throws SQLException {
		// Each getter builds its DAO through ORMLite on first call and returns the same object
		// afterwards; if getDao throws, the field stays null and the next call retries. The cache
		// flag is re-applied on every call.
		if (gameEntityDao == null) {
			gameEntityDao = getDao(GameEntity.class);
		}
		gameEntityDao.setObjectCache(USE_OBJECT_CACHES);
		return gameEntityDao;
	}

    /**
     * Access to WalletDao
     */
    public Dao<WalletEntity, Integer> getWalletDao() throws SQLException {
        if (walletEntityDao == null) {
            walletEntityDao = getDao(WalletEntity.class);
        }
		walletEntityDao.setObjectCache(USE_OBJECT_CACHES);
        return walletEntityDao;
    }

	/**
	 * Access to AndroidUserDao
	 */
	public Dao<AndroidUser, Integer> getAndroidUserDao() throws SQLException {
		if (androidUserDao == null) {
			androidUserDao = getDao(AndroidUser.class);
		}
		androidUserDao.setObjectCache(USE_OBJECT_CACHES);
		return androidUserDao;
	}

    /**
     * Access to ImageDao
     */
    public Dao<ImageEntity, Integer> getImageDao() throws SQLException {
        if (imageEntityDao == null) {
            imageEntityDao = getDao(ImageEntity.class);
        }
		imageEntityDao.setObjectCache(USE_OBJECT_CACHES);
        return imageEntityDao;
    }

    /**
     * Access to Category Dao
     */
    public Dao<GameCategoryEntity, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(GameCategoryEntity.class);
        }
		categoryDao.setObjectCache(USE_OBJECT_CACHES);
        return categoryDao;
    }

    /**
     * Access to PayoutTypeDao
     */
    public Dao<PayoutTypeEntity, Integer> getPayoutTypeDao() throws SQLException {
        if (payoutTypeDao == null) {
            payoutTypeDao = getDao(PayoutTypeEntity.class);
        }
		payoutTypeDao.setObjectCache(USE_OBJECT_CACHES);
        return payoutTypeDao;
    }

    /**
     * Access to PayoutOptionDao
     */
    public Dao<PayoutOptionEntity, Integer> getPayoutOptionDao() throws SQLException {
        if (payoutOptionDao== null) {
            payoutOptionDao = getDao(PayoutOptionEntity.class);
        }
		payoutOptionDao.setObjectCache(USE_OBJECT_CACHES);
        return payoutOptionDao;
    }

	/**
	 * Access to XpTableDao
	 */
	public Dao<UnitsTableEntity, Integer> getXpTableEntityDao() throws SQLException {
		// This getter returns the DAO for UnitsTableEntity.
		if (xpTableEntityDao== null) {
			xpTableEntityDao = getDao(UnitsTableEntity.class);
		}
		xpTableEntityDao.setObjectCache(USE_OBJECT_CACHES);
		return xpTableEntityDao;
	}
	
	/**
	 * Access to StatusDao
	 */
	public Dao<StatusEntity, Integer> getStatusDao() throws SQLException {
		if (statusDao == null) {
			statusDao = getDao(StatusEntity.class);
		}
		statusDao.setObjectCache(USE_OBJECT_CACHES);
		return statusDao;
	}

	/**
	 * Access to GamrUser
	 */
	public Dao<GamrUser, Integer> getGamrUserDao() throws SQLException {
		if (gamrUserDao == null) {
			gamrUserDao = getDao(GamrUser.class);
		}
		gamrUserDao.setObjectCache(USE_OBJECT_CACHES);
		return gamrUserDao;
	}
	

	/**
	 * Access to GamrLevelEntityDao
	 */
	public Dao<GamrLevelEntity, Integer> getGamrLevelEntityDao() throws SQLException {
		if (gamrLevelEntityDao == null) {
			gamrLevelEntityDao = getDao(GamrLevelEntity.class);
		}
		gamrLevelEntityDao.setObjectCache(USE_OBJECT_CACHES);
		return gamrLevelEntityDao;
	}	
	

}
