/*
 * Stores one level row per user in an ORMLite table: a level number, a units threshold and a units
 * reward, tied to a GamrUser through a nullable foreign column. GamrUser's levelList gathers these
 * rows through the gamrUser field, sorted by the level column. Reading a row fills in its user at
 * once. Equality covers the user, level, threshold and reward, and ignores the id and timestamps.
 */
package de.miralor.gamr.databaseutils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class GamrLevelEntity implements DatabaseEntity {

  /**
   * Column names used by the annotations. GamrUser orders its levelList by C_LEVEL, so renaming
   * that value also changes that ordering column.
   */
  public static final String C_UNITS_THRESHOLD = "unitsThreshold";
  public static final String C_LEVEL = "level";
  public static final String C_UNITS_REWARD = "unitsReward";
  public static final String C_GAMR_USER = "gamrUser";
  @DatabaseField(generatedId = true, columnName = "id")
  private int id;
  @DatabaseField(columnName = "created")
  private Date created;
  @DatabaseField(columnName = "updated")
  private Date updated;
  /**
   * Reading a level row also loads its user. The column may be null.
   */
  @DatabaseField(columnName = C_GAMR_USER, foreign = true, canBeNull = true, foreignAutoRefresh = true)
  private GamrUser gamrUser;
  /**
   * Sort key for the user's levelList.
   */
  @DatabaseField(columnName = C_LEVEL)
  private int level;
  @DatabaseField(columnName = C_UNITS_THRESHOLD)
  private int unitsThreshold;
  @DatabaseField(columnName = C_UNITS_REWARD)
  private int unitsReward;

  @Override
  public int getId() {
    return id;
  }

  @Override
  public void setId(int id) {
    this.id = id;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  @Override
  public void setCreated(Date created) {
    this.created = created;
  }

  @Override
  public Date getUpdated() {
    return updated;
  }

  @Override
  public void setUpdated(Date updated) {
    this.updated = updated;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public GamrUser getGamrUser() {
    return gamrUser;
  }

  public void setGamrUser(GamrUser gamrUser) {
    this.gamrUser = gamrUser;
  }

  public int getUnitsThreshold() {
    return unitsThreshold;
  }

  public void setUnitsThreshold(int unitsThreshold) {
    this.unitsThreshold = unitsThreshold;
  }

  /**
   * Compares the linked users with GamrUser.equals, which looks at their level, units, nickname
   * and uuid. Two level rows of different users that share those values are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GamrLevelEntity that = (GamrLevelEntity) o;

    if (level != that.level) return false;
    if (unitsThreshold != that.unitsThreshold) return false;
    if (unitsReward != that.unitsReward) return false;
    return gamrUser != null ? gamrUser.equals(that.gamrUser) : that.gamrUser == null;

  }

  /**
   * Uses the same four values as equals, with 0 standing in for a missing user, so equal rows hash
   * alike.
   */
  @Override
  public int hashCode() {
    int result;
    result = gamrUser != null ? gamrUser.hashCode() : 0;
    result = 31 * result + level;
    result = 31 * result + unitsThreshold;
    result = 31 * result + unitsReward;
    return result;
  }

  @Override
  public String toString() {
    // Includes the linked user's own toString output.
    final StringBuilder sb = new StringBuilder("GamrLevelEntity{");
    sb.append("id=").append(id);
    sb.append(", created=").append(created);
    sb.append(", updated=").append(updated);
    sb.append(", gamrUser=").append(gamrUser);
    sb.append(", level=").append(level);
    sb.append(", unitsThreshold=").append(unitsThreshold);
    sb.append(", unitsReward=").append(unitsReward);
    sb.append('}');
    return sb.toString();
  }

  public int getUnitsReward() {
    return unitsReward;
  }

  public void setUnitsReward(int unitsReward) {
    this.unitsReward = unitsReward;
  }
}
