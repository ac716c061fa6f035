/*
 * Maps one row of the units table: a level, its time, a cumulative time and a units count, linked
 * to a game, plus the generated id and timestamps. Fields are reached only through getters and
 * setters, and equality rests on the four numeric values alone.
 */
package de.miralor.gamr.databaseutils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Implements the {@link DatabaseEntity} interface for the data that is stored in the units table in the database.
 */
@DatabaseTable
public class UnitsTableEntity implements DatabaseEntity {
	
	//Constants for Column names
	
	public final static String C_LEVEL_TIME_CUM = "levelTimeCum";
	
	public final static String C_LEVEL_TIME = "levelTime";
	
	public final static String C_LEVEL = "level";
	
	public final static String C_UNITS = "units";
	
	public final static String C_GAME = "game";
	
	//Database-stored information
	
	@DatabaseField(columnName = "id", generatedId = true)
    private int id;
	
	@DatabaseField(columnName = "created")
	private Date created;

	@DatabaseField(columnName = "updated")
	private Date updated;
	
	/**
	 * Set independently of levelTime; nothing in this class derives one value from the other.
	 */
	@DatabaseField(columnName = C_LEVEL_TIME_CUM)
	private int levelTimeCum;
	
	@DatabaseField(columnName = C_LEVEL_TIME)
	private int levelTime;
	
	@DatabaseField(columnName = C_LEVEL)
	private int level;
	
	@DatabaseField(columnName = C_UNITS)
	private int units;
	
	/**
	 * Nullable foreign key; foreignAutoRefresh makes ORMLite load the referenced GameEntity when
	 * the row is read.
	 */
	@DatabaseField(columnName = C_GAME, canBeNull=true, foreign = true, foreignAutoRefresh = true)
	private GameEntity game;
	
	//Getters and Setters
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
	
	public int getLevelTimeCum()
	{
		return levelTimeCum;
	}
	
	public void setLevelTimeCum(int levelTimeCum)
	{
		this.levelTimeCum=levelTimeCum;
	}
	
	public int getLevelTime()
	{
		return levelTime;
	}
	
	public void setLevelTime(int levelTime)
	{
		this.levelTime=levelTime;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void setLevel(int level)
	{
		this.level=level;
	}
	
	public GameEntity getGame()
	{
		return game;
	}
	
	public void setGame(GameEntity game)
	{
		this.game=game;
	}
	
	public int getUnits()
	{
		return units;
	}
	
	public void setUnits(int units)
	{
		this.units=units;
	}

	@Override
	public boolean equals(Object o) {
		// Equality ignores id, created, updated and game, so rows for different games with the
		// same four numbers compare equal, which matters when these objects sit in sets or serve
		// as map keys.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UnitsTableEntity that = (UnitsTableEntity) o;

		return levelTimeCum == that.levelTimeCum &&
				levelTime == that.levelTime &&
				level == that.level &&
				units == that.units;
	}

	@Override
	public int hashCode() {
		// Combines the same four ints as equals with the multiplier 31, so equal objects share a
		// hash; int overflow simply wraps.
		int result = levelTimeCum;
		result = 31 * result + levelTime;
		result = 31 * result + level;
		result = 31 * result + units;
		return result;
	}

	@Override
	public String toString() {
		return "UnitsTableEntity{" +
				"id=" + id +
				", created=" + created +
				", updated=" + updated +
				", levelTimeCum=" + levelTimeCum +
				", levelTime=" + levelTime +
				", level=" + level +
				", units=" + units +
				", game=" + game +
				'}';
	}
}
