/*
 * Builds and stores feed status entries as ORMLite rows of one table, one static create method per
 * event kind. Each create method fills a new instance for one TYPE_ constant, stamps created,
 * inserts it through the status DAO and then hands it to DataLoader. The stored type later decides
 * the icon: progress and installed rows use the linked game's small image, while forecast,
 * register and verified rows turn a stored drawable entry name back into a resource id. Title and
 * comment are stored as finished text, so the getters ignore their Resources argument.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.miralor.gamr.R;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.utils.backend.BackendConfiguration;
import de.miralor.gamr.utils.backend.DataLoader;
import de.miralor.gamr.utils.data.GameManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable
public class StatusEntity implements FeedEntity
{
	//Constants for column names
	
	public static final String C_COMMENT = "comment";
	public static final String C_TYPE = "type";
	public static final String C_LEVEL = "level";
	public static final String C_TIME_PLAYED = "timePlayed";
	public static final String C_TITLE = "title";
	public static final String C_GAME_ENTITY = "gameEntity";
	/**
	 * The column holds a drawable resource entry name, not a numeric id; getImageResourceId turns
	 * it back into an id when the entry is displayed.
	 */
	public static final String C_IMAGE_RES_NAME = "imageresName";
	//Types for statuslist
	//What happened
	public static final int TYPE_PROGRESS = 1;
	/**
	 * Type values are persisted in the type column, so renumbering a constant changes how existing
	 * rows are read.
	 */
	public static final int TYPE_GAME_INSTALLED = 2;
	public static final int TYPE_GAME_FORECAST = 3;
	public static final int TYPE_NOTIFY = 4;
	public static final int TYPE_RATING = 5;
	public static final int TYPE_REGISTER = 6;
	public static final int TYPE_VERIFIED = 7;
	
	//Database-stored information
	
    @DatabaseField(columnName = C_IMAGE_RES_NAME)
    private String imageResName;
    
	@DatabaseField(columnName = "created")
	private Date created;

	@DatabaseField(columnName = "updated")
	private Date updated;
	
	/**
	 * Left unset by the create methods; the database generates it on insert and ORMLite writes the
	 * value back into the object.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	
    @DatabaseField(columnName = C_COMMENT)
    private String comment; 
    
    @DatabaseField(columnName = C_LEVEL)
    private int level; 
    
    @DatabaseField(columnName = C_TIME_PLAYED)
    private int timePlayed; 
    
    @DatabaseField(columnName = C_TYPE)
    private int type; 
    
    @DatabaseField(columnName = C_TITLE)
    private String title;

    /**
     * Nullable foreign key that only progress and installed entries set; foreignAutoRefresh makes
     * ORMLite load the referenced game when a status row is read.
     */
    @DatabaseField(columnName = C_GAME_ENTITY, canBeNull=true, foreign = true, foreignAutoRefresh = true)
    private GameEntity gameEntity;
    
    //Methods
	/*
	 * Static Methods to create a new Status-Object with the specified data
	 */
	
	/**
	 * Creates a {@link StatusEntity} of the type game installation with the text for game installed
	 * @throws SQLException 
	 */
	public static void createGameInstalled(Context c, final GameEntity game) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_GAME_INSTALLED;
        s.gameEntity = game;
        // The game's name is stored as title text instead of being read from gameEntity at display
        // time.
        s.title = game.getName();
        s.comment = c.getString(R.string.fragment_feed_status_game_installed);
        s.created = new Date();
        // Insert first, then notify the loader: the DAO create assigns the generated id before
        // DataLoader sees the object, and an SQLException from the insert stops the method before
        // the loader is called.
        DatabaseHelper.getHelper(c).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);        
    }
	
	/**
	 * Creates a {@link StatusEntity} of the type game forecast, the forecast is calculated with the specified data
	 * @throws SQLException 
	 */
	public static void createGameForecast(Context c) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_GAME_FORECAST;
        // The count comes from backend configuration with "1" passed as the default; a non-numeric
        // value makes parseInt throw NumberFormatException.
        int newGamesCount = Integer.parseInt(BackendConfiguration.getConfigurationValueForName(c, "user.apps.increase.count", "1"));
        Date forecast = GameManager.calculateForecastDate(c);
        Calendar todayCal =Calendar.getInstance(); 
        Calendar forecastCal =Calendar.getInstance(); 
        forecastCal.setTime(forecast);
        todayCal.setTime(new Date());
        // The difference of day-of-year numbers, e.g. today day 100 and forecast day 103 give 3,
        // plus the days of each year from today's year up to the forecast's.
        long daysDifference = forecastCal.get(Calendar.DAY_OF_YEAR) - todayCal.get(Calendar.DAY_OF_YEAR);
        // Across a year boundary: today 30 December of a 365-day year (day 364) and forecast 2
        // January (day 2) give 2 - 364 = -362, and one pass adds 365, giving 3. A forecast of
        // today or earlier skips the loop and leaves 0 or a negative value.
        for (; todayCal.get(Calendar.YEAR) < forecastCal.get(Calendar.YEAR); todayCal.add(Calendar.YEAR, 1)) {
            daysDifference += todayCal.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        // Exactly one new game selects the singular text; any other count, including 0, is
        // formatted into the plural text.
        s.title = newGamesCount == 1 ? c.getString(R.string.fragment_feed_status_forecast_new_games_singular) : c.getString(R.string.fragment_feed_status_forecast_new_games_plural, newGamesCount);
        // A difference of 1 selects the tomorrow text; every other value, including 0 or a
        // negative one, is formatted into the in-days text.
        s.comment = daysDifference == 1 ? c.getString(R.string.fragment_feed_status_game_forecast_tomorrow) : c.getString(R.string.fragment_feed_status_game_forecast_in_days, daysDifference);
        s.imageResName = c.getResources().getResourceEntryName(R.drawable.icon);
        s.created = new Date();
        DatabaseHelper.getHelper(c).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);        
    }	
	
	/**
	 * Creates a {@link StatusEntity} of the type notify
	 * @throws SQLException 
	 */
	public static void createNotify(Context c, String title, String comment, int imageId) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_NOTIFY;
        s.title = title;
        s.comment = comment;
        // getResourceEntryName throws Resources.NotFoundException when imageId is not a valid
        // resource, so no row is written in that case.
        s.imageResName = c.getResources().getResourceEntryName(imageId);
        s.created = new Date();
        DatabaseHelper.getHelper(c).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);  
    }
	
	/**
	 * Creates a {@link StatusEntity} of the type rating
	 * @throws SQLException 
	 */
	public static void createRating(Context c) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_RATING;
        s.title=c.getString(R.string.fragment_feed_status_rating_name);
        s.comment=c.getString(R.string.fragment_feed_status_rating_action);
        s.created = new Date();
        DatabaseHelper.getHelper(c).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);  
        
    }
	
	/**
	 * Creates a {@link StatusEntity} of the type progress with the specified data for the game
	 * @throws SQLException 
	 */
	public static void createProgress(Context c, final GameEntity game, int newLevel, int newTime) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_PROGRESS;
        s.title=game.getName();
        s.comment = c.getString(R.string.fragment_feed_status_game_level_progress);
        s.level = newLevel;
        s.timePlayed = newTime;
        s.gameEntity = game;
        s.created = new Date();
        DatabaseHelper.getHelper(c).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);        
    }
	/**
	 * Creates a {@link StatusEntity} of the type register
	 * @throws SQLException 
	 */
	public static void createRegister(Context context, AndroidUser.LoginMethod lMethod) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_REGISTER;
        // The login method's display name fills the title and is also formatted into the
        // registration comment.
        s.title = lMethod.getName(context);
        s.comment = context.getString(R.string.fragment_feed_status_registration_action, lMethod.getName(context));
        s.imageResName = context.getResources().getResourceEntryName(lMethod.getImageResourceId());
        s.created = new Date();
        DatabaseHelper.getHelper(context).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);        
    }
	/**
	 * Creates a {@link StatusEntity} of the type verification
	 * @throws SQLException 
	 */
	public static void createVerified(Context context, String email) throws SQLException
    {
		StatusEntity s = new StatusEntity();
        s.type = TYPE_VERIFIED;
        // The title is fixed to the email login method's name; the address itself appears only
        // inside the comment.
        s.title = AndroidUser.LoginMethod.EMAIL.getName(context);
        s.comment = context.getString(R.string.fragment_feed_status_user_verified_comment, email);
        s.imageResName = context.getResources().getResourceEntryName(R.drawable.email_icon);
        s.created = new Date();
        DatabaseHelper.getHelper(context).getStatusDao().create(s);
        DataLoader.getLoader().addNewDatabaseObject(s);        
    }
	
    /**
     * Get the {@link GameEntity} reference to the game of this status
     * @return The {@link GameEntity} of this status
     */
	public GameEntity getGameEntity()
    {
    	return gameEntity;
    }

    /**
     * Sets the game of this status
     * @param g the game of this status
     */
	public void setGameEntity(GameEntity g)
    {
    	gameEntity=g;
    }

	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id=id;
	}
	@Override
	public Date getCreated() {
		return created;
	}

	@Override
	public void setCreated(Date created) {
		this.created=created;
	}

	@Override
	public Date getUpdated() {
		return updated;
	}

	@Override
	public void setUpdated(Date updated) {
		this.updated=updated;
	}
	
	@Override
	public String getTitle(Resources res) {		
		// res is unused because the text was already resolved from resources when the entry was
		// created.
		return title;
	}

	@Override
	public String getComment(Resources res) {
		return comment;
	}

	@Override
	public Type getType() {
		return Type.STATUS;
	}

	@Override
	public ImageEntity getIconImageEntity() {
		ImageEntity result = null;
    	// Only progress and installed types, whose create methods set gameEntity, yield the game's
    	// small image; every other type returns null. A row of those two types without its game
    	// throws NullPointerException here.
    	switch(type) {
    	case TYPE_PROGRESS:
    	case TYPE_GAME_INSTALLED:
    		result = gameEntity.getSmallImage();    		
    	}
		return result;
	}

	@Override
	public int getIconResource(Resources res) {
		int result = R.drawable.icon;
    	// Only forecast, register and verified resolve the stored entry name; every other type,
    	// including notify although it stores a name, gets R.drawable.icon.
    	switch(type) {
    	case TYPE_GAME_FORECAST:
    	case TYPE_REGISTER:
    	case TYPE_VERIFIED:
    		result = getImageResourceId(res);    		  		
    	}
		return result;
	}

	@Override
	public Drawable getIconDrawable(Context c) {
		// Always null for status entries; their icon comes from getIconImageEntity or
		// getIconResource.
		return null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the TYPE_ constant, unlike getType, which always reports Type.STATUS.
	 */
	public int getStatusType() {
		return type;
	}

	public void setStatusType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getTimePlayed() {
		return timePlayed;
	}

	public void setTimePlayed(int timePlayed) {
		this.timePlayed = timePlayed;
	}

	public int getImageResourceId(Resources res) {
		// Looks the entry name up among the drawables of the named package; getIdentifier returns
		// 0 when no such drawable exists.
		return res.getIdentifier(imageResName, "drawable", "de.miralor.gamr");
	}

	@Override
	public boolean equals(Object o) {
		// Compares content only; id and updated are ignored, so two stored rows with identical
		// content are equal. created is dereferenced without a null check, so it must be set on
		// this object.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StatusEntity that = (StatusEntity) o;
		return level == that.level &&
				timePlayed == that.timePlayed &&
				type == that.type &&
				(comment != null ? comment.equals(that.comment) : that.comment == null) &&
				created.equals(that.created) &&
				(gameEntity != null ? gameEntity.equals(that.gameEntity) : that.gameEntity == null) &&
				(imageResName != null ? imageResName.equals(that.imageResName) : that.imageResName == null) &&
				(title != null ? title.equals(that.title) : that.title == null);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal objects share a hash; starting from
		// created.hashCode also requires created to be non-null.
		int result = created.hashCode();
		result = 31 * result + type;
		result = 31 * result + level;
		result = 31 * result + timePlayed;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (comment != null ? comment.hashCode() : 0);
		result = 31 * result + (imageResName != null ? imageResName.hashCode() : 0);
		result = 31 * result + (gameEntity != null ? gameEntity.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "StatusEntity{" +
				"id=" + id +
				", created=" + created +
				", updated=" + updated +
				", type=" + type +
				", level=" + level +
				", timePlayed=" + timePlayed +
				", title='" + title + '\'' +
				", comment='" + comment + '\'' +
				", imageResName='" + imageResName + '\'' +
				", gameEntity=" + gameEntity +
				'}';
	}
}
