/*
 * Maps one game to an ORMLite table and adds the level arithmetic the app runs on that game's XP
 * table. The XP table, small image and big image collections load together with the game, but
 * wallet and status entries do not. getLevel, getMaxLevel, getLevelMaximum, getCurrentTableEntry
 * and getUnitsTableEntryForLevel all walk xpTable, which is kept in ascending order of its level
 * column. The class also implements FeedEntity, so a game can appear in the feed as a fixed
 * "unlocked" message, with its small image as the icon. equals and hashCode compare content
 * fields, not the database id.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.miralor.gamr.R;
import de.miralor.gamr.utils.data.AppManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class GameEntity implements Serializable, FeedEntity {

  /**
   * Column names used by the field annotations below. Changing a value renames the database
   * column, so rows stored under the old name no longer map to the field.
   */
  public static final String C_APP_ID               = "appId";
  public static final String C_NAME                 = "name";
  public static final String C_DESC_SHORT           = "descriptionShort";
  public static final String C_DESC_LONG            = "descriptionLong";
  public static final String C_VIDEO_URL            = "videoUrl";
  public static final String C_CAT_ID_BACKEND       = "categoryIdBackend";
  public static final String C_RATING               = "rating";
  public static final String C_DOWNLOADS            = "downloads";
  public static final String C_ADJUST_LINK          = "adjustLink";
  public static final String C_INSTALL_TRACKER_LINK = "installTrackerLink";
  public static final String C_INSTALL_SOURCE       = "installSource";
  public static final String C_CURRENT_LEVEL        = "currentLevel";
  public static final String C_PLAYED_SECONDS       = "playedSeconds";
  public static final String C_UNITS_FACTOR         = "units_factor";
  public static final String C_SMALL_IMAGE          = "smallImage";
  public static final String C_BIG_IMAGE            = "bigImage";
  public static final String C_XP_TABLE             = "xpTable";
  public static final String C_WALLET_ENTRIES       = "walletEntries";
  public static final String C_STATUS_ENTRIES       = "statusEntries";
  public static final String C_ADD_DATE             = "addDate";
  public static final String C_PREWE_DATE           = "preweDate";
  /**
   * Fixed version for Java serialization. Instances serialized earlier only deserialize while this
   * value stays the same.
   */
  private static final long  serialVersionUID       = 1L;

  @DatabaseField(generatedId = true, columnName = "id")
  private int                                           id;
  @DatabaseField(columnName = "created")
  private Date                                          created;
  @DatabaseField(columnName = "updated")
  private Date                                          updated;
  /**
   * The database rejects a second row with the same appId. isInstalled also checks the device by
   * this value.
   */
  @DatabaseField(columnName = C_APP_ID, unique = true)
  private String                                        appId;
  @DatabaseField(columnName = C_NAME)
  private String                                        name;
  @DatabaseField(columnName = C_DESC_SHORT)
  private String                                        descriptionShort;
  @DatabaseField(columnName = C_DESC_LONG)
  private String                                        descriptionLong;
  @DatabaseField(columnName = C_VIDEO_URL)
  private String                                        videoUrl;
  @DatabaseField(columnName = C_CAT_ID_BACKEND)
  private int                                           categoryIdBackend;
  @DatabaseField(columnName = C_RATING)
  private double                                        rating;
  @DatabaseField(columnName = C_DOWNLOADS)
  private int                                           downloads;
  @DatabaseField(columnName = C_ADJUST_LINK)
  private String                                        adjustLink;
  @DatabaseField(columnName = C_INSTALL_TRACKER_LINK)
  private String                                        installTrackerLink;
  /**
   * Stored as an enum column. Renaming or removing an InstallSource constant affects rows that are
   * already stored.
   */
  @DatabaseField(columnName = C_INSTALL_SOURCE)
  private InstallSource                                 installSource;
  @DatabaseField(columnName = C_CURRENT_LEVEL)
  private int                                           currentLevel;
  @DatabaseField(columnName = C_PLAYED_SECONDS)
  private int                                           playedSeconds;
  @DatabaseField(columnName = C_ADD_DATE)
  private Date                                          addDate;
  @DatabaseField(columnName = C_PREWE_DATE)
  private Date                                          preweDate;
  @DatabaseField(columnName = C_UNITS_FACTOR)
  private int                                           unitsFactor;
  /**
   * Links to ImageEntity through its gameEntitySmallImage field. The setter keeps at most one
   * image here, and getSmallImage reads the first one.
   */
  @ForeignCollectionField(columnName = C_SMALL_IMAGE, foreignFieldName = "gameEntitySmallImage", eager = true)
  private BaseForeignCollection<ImageEntity, Integer>   smallImage;
  @ForeignCollectionField(columnName = C_BIG_IMAGE, foreignFieldName = "gameEntityBigImage", eager = true)
  private BaseForeignCollection<ImageEntity, Integer>   bigImage;
  /**
   * Loaded together with the game and sorted by level. getLevel relies on this order for its
   * first-match scan, and getUnitsTableEntryForLevel relies on it for indexing.
   */
  @ForeignCollectionField(columnName = C_XP_TABLE, eager = true, foreignFieldName = "game", orderColumnName = "level")
  private BaseForeignCollection<UnitsTableEntity, Integer> xpTable;
  /**
   * Not marked eager, so entries are read on access, oldest created first.
   */
  @ForeignCollectionField(columnName = C_WALLET_ENTRIES, orderAscending = true, orderColumnName = "created")
  private BaseForeignCollection<WalletEntity, Integer>     walletEntries;
  @ForeignCollectionField(columnName = C_STATUS_ENTRIES)
  private BaseForeignCollection<StatusEntity, Integer>     statusEntries;

  public InstallSource getInstallSource() {
    return installSource;
  }

  public void setInstallSource(final InstallSource installSource) {
    this.installSource = installSource;
  }

  public enum InstallSource { BEFORE, AFTER, WE, PREWE }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public Date getUpdated() {
    return updated;
  }

  public void setUpdated(Date updated) {
    this.updated = updated;
  }

  public Date getAddDate() {
    return addDate;
  }

  public void setAddDate(Date addDate) {
    this.addDate = addDate;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescriptionShort() {
    return descriptionShort;
  }

  public void setDescriptionShort(String descriptionShort) {
    this.descriptionShort = descriptionShort;
  }

  public String getDescriptionLong() {
    return descriptionLong;
  }

  public void setDescriptionLong(String descriptionLong) {
    this.descriptionLong = descriptionLong;
  }

  public String getVideoUrl() {
    return videoUrl;
  }

  public void setVideoUrl(String videoUrl) {
    this.videoUrl = videoUrl;
  }

  public int getCategoryIdBackend() {
    return categoryIdBackend;
  }

  public void setCategoryIdBackend(int categoryId) {
    this.categoryIdBackend = categoryId;
  }

  public double getRating() {
    return rating;
  }

  public void setRating(double rating) {
    this.rating = rating;
  }

  public int getDownloads() {
    return downloads;
  }

  public void setDownloads(int downloads) {
    this.downloads = downloads;
  }



  public String getAdjustLink() {
    return adjustLink;
  }

  public void setAdjustLink(String adjustLink) {
    this.adjustLink = adjustLink;
  }

  public String getInstallTrackerLink() {
    return installTrackerLink;
  }

  public void setInstallTrackerLink(String installTrackerLink) {
    this.installTrackerLink = installTrackerLink;
  }

  /**
   * Returns null both when the collection was never set, as on an instance not read through a DAO,
   * and when it holds no image.
   */
  public ImageEntity getSmallImage() {
    return smallImage != null && !smallImage.isEmpty() ? smallImage.iterator().next() : null;
  }

  /**
   * Replaces the contents with the one given image. When the collection is null, the image is not
   * kept anywhere.
   */
  public void setSmallImage(ImageEntity image) {
    if (smallImage != null) {
      smallImage.clear();
      smallImage.add(image);
    }
  }

  public ImageEntity getBigImage() {
    return bigImage != null && !bigImage.isEmpty() ? bigImage.iterator().next() : null;
  }

  public void setBigImage(ImageEntity image) {
    if (bigImage != null) {
      bigImage.clear();
      bigImage.add(image);
    }
  }

  /**
   * Copies into a new list, so later changes to the list do not touch the foreign collection.
   * Copying a lazy collection iterates it, which reads from the database.
   */
  public List<WalletEntity> getWalletEntries() {
    return walletEntries == null ? new ArrayList<WalletEntity>() : new ArrayList<>(walletEntries);
  }

  public void setWalletEntries(BaseForeignCollection<WalletEntity, Integer> walletEntries) {
    this.walletEntries = walletEntries;
  }
  /**
   * Gives the live collection, for callers that must add or remove rows rather than read a
   * snapshot.
   */
  public BaseForeignCollection<WalletEntity, Integer> getWalletEntriesRaw() {
    return walletEntries;
  }

  public List<StatusEntity> getStatusEntries() {
    return statusEntries == null ? new ArrayList<StatusEntity>() : new ArrayList<>(statusEntries);
  }

  public void setStatusEntries(BaseForeignCollection<StatusEntity, Integer> statusEntries) {
    this.statusEntries = statusEntries;
  }
  public BaseForeignCollection<StatusEntity, Integer> getStatusEntriesRaw() {
    return statusEntries;
  }

  public boolean isInstalled(Context context) {
    return AppManager.isAppInstalled(appId, context);
  }

  /**
   * Returns a copy in level order, or an empty list when the table was never loaded.
   */
  public List<UnitsTableEntity> getXpTable() {
    return xpTable == null ? new ArrayList<UnitsTableEntity>() : new ArrayList<>(xpTable);
  }

  public void setXpTable(BaseForeignCollection<UnitsTableEntity, Integer> entities) {
    this.xpTable = entities;
  }


  /**
   * Indexes by position: level 3 gives index 2, the third entry in level order. The right row
   * comes back only if levels run 1, 2, 3 without gaps. Level 0, a negative level or a level past
   * the table size gives null. xpTable must be loaded, since it is read without a null check.
   */
  public UnitsTableEntity getUnitsTableEntryForLevel(int level) {
    final int index = level - 1;
    return index >= 0 && index < xpTable.size() ? (UnitsTableEntity)xpTable.toArray()[index] : null;
  }

  public int getCurrentLevel() {
    return currentLevel;
  }

  public void setCurrentLevel(int level) {
    this.currentLevel = level;
  }

  public int getPlayedSeconds() {
    return playedSeconds;
  }

  public void setPlayedSeconds(int playedSeconds) {
    this.playedSeconds = playedSeconds;
  }

  /**
   * Returns current table entry or null if no entry exists in table
   */
  public UnitsTableEntity getCurrentTableEntry() {
    // Matches the level field exactly rather than by position, so it still finds the entry when
    // levels have gaps.
    for (UnitsTableEntity e : xpTable) {
      if(e.getLevel() == currentLevel) return e;
    }
    return null;
  }

  /**
   * Returns level for given playedTime. Table needs to be synced and not null.
   * @param playedSeconds The time played in seconds
   * @return The corresponding level
   */
  public int getLevel(int playedSeconds) {
    // With levelTimeCum of 60, 180 and 400 for levels 1 to 3, 60 seconds gives level 1 because the
    // bound is inclusive, 100 seconds gives level 2, and 500 seconds falls through the loop.
    for (UnitsTableEntity e : xpTable) {
      if (playedSeconds <= e.getLevelTimeCum()) return e.getLevel();
    }
    // A time beyond the last cumulative value has reached the max level; an empty table gives 1.
    return getMaxLevel();
  }

  /**
   * Returns max level for this game.
   * @return Max level, minimum is 1.
   */
  public int getMaxLevel() {

    // Starts at 1, so an empty table yields 1. With levels 1 to 3 the result is 3.
    int returnLevel = 1;
    for (UnitsTableEntity e : xpTable){
      if (e.getLevel() > returnLevel) returnLevel = e.getLevel();
    }
    return returnLevel;
  }

  public boolean hasReachedMaxLevel(){
    // Exact equality: a currentLevel above the table's highest level returns false. With an empty
    // table, level 1 counts as the maximum.
    return (currentLevel == getMaxLevel());
  }

  /**
   * Returns level maximum in seconds. Table needs to be synced and not null.
   * @param level The level we want to get the maximum for
   * @return Maximum playedSeconds for level.
   */
  public long getLevelMaximum(int level) {

    // With the example table above, level 2 returns 180. A level with no entry returns 0.
    for (UnitsTableEntity e : xpTable){
      if (e.getLevel() == level) return e.getLevelTimeCum();
    }
    return 0;
  }



  public Date getPreweDate() {
    return preweDate;
  }

  public void setPreweDate(Date preweDate) {
    this.preweDate = preweDate;
  }

  @Override
  public String getTitle(Resources res) {
    // Feed title is the game name. The resources argument is not used.
    return name;
  }

  @Override
  public String getComment(Resources res) {
    // The same string resource for every game.
    return res.getString(R.string.fragment_feed_status_new_game_unlocked);
  }

  @Override
  public Type getType() {
    return Type.GAME;
  }

  @Override
  public ImageEntity getIconImageEntity() {
    // The feed icon is the small image, which may be null.
    return getSmallImage();
  }

  @Override
  public int getIconResource(Resources res) {
    return R.drawable.icon;
  }

  @Override
  public Drawable getIconDrawable(Context context) {
    // Always null here, so this entity supplies no drawable of its own.
    return null;
  }

  public int getUnitsFactor() {
    return unitsFactor;
  }

  public void setUnitsFactor(int unitsFactor) {
    this.unitsFactor = unitsFactor;
  }

  /**
   * Compares stored content but not id, created, updated, preweDate or any collection. Two
   * separately loaded copies of the same row are therefore equal. appId, name, both descriptions
   * and addDate are dereferenced directly, so a null in any of them throws NullPointerException.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GameEntity that = (GameEntity) o;

    if (categoryIdBackend != that.categoryIdBackend) return false;
    if (Double.compare(that.rating, rating) != 0) return false;
    if (downloads != that.downloads) return false;
    if (currentLevel != that.currentLevel) return false;
    if (playedSeconds != that.playedSeconds) return false;
    if (unitsFactor != that.unitsFactor) return false;
    // The fields from here on are compared with equals on this object's value, so this object's
    // values must be non-null, while the null-guarded links and source may be null on either side.
    if (!appId.equals(that.appId)) return false;
    if (!name.equals(that.name)) return false;
    if (!descriptionShort.equals(that.descriptionShort)) return false;
    if (!descriptionLong.equals(that.descriptionLong)) return false;
    if (videoUrl != null ? !videoUrl.equals(that.videoUrl) : that.videoUrl != null) return false;
    if (adjustLink != null ? !adjustLink.equals(that.adjustLink) : that.adjustLink != null) return false;
    if (installTrackerLink != null ? !installTrackerLink.equals(that.installTrackerLink) : that.installTrackerLink != null)
      return false;
    if (installSource != that.installSource) return false;
    return addDate.equals(that.addDate);

  }

  /**
   * Uses the same fields as equals, so equal objects hash alike. The same non-null requirement
   * holds for appId, name, the descriptions and addDate.
   */
  @Override
  public int hashCode() {
    int result;
    long temp;
    result = appId.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + descriptionShort.hashCode();
    result = 31 * result + descriptionLong.hashCode();
    result = 31 * result + (videoUrl != null ? videoUrl.hashCode() : 0);
    result = 31 * result + categoryIdBackend;
    // Folds the double's 64 bits into an int by XOR-ing the high and low halves. This matches
    // equals, which compares rating through Double.compare and so also works on the bit pattern.
    temp = Double.doubleToLongBits(rating);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + downloads;
    result = 31 * result + (adjustLink != null ? adjustLink.hashCode() : 0);
    result = 31 * result + (installTrackerLink != null ? installTrackerLink.hashCode() : 0);
    result = 31 * result + (installSource != null ? installSource.hashCode() : 0);
    result = 31 * result + currentLevel;
    result = 31 * result + playedSeconds;
    result = 31 * result + unitsFactor;
    result = 31 * result + addDate.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Appends every field, including the foreign collections as objects, in field declaration
    // order.
    final StringBuilder sb = new StringBuilder("GameEntity{");
    sb.append("id=").append(id);
    sb.append(", created=").append(created);
    sb.append(", updated=").append(updated);
    sb.append(", appId='").append(appId).append('\'');
    sb.append(", name='").append(name).append('\'');
    sb.append(", descriptionShort='").append(descriptionShort).append('\'');
    sb.append(", descriptionLong='").append(descriptionLong).append('\'');
    sb.append(", videoUrl='").append(videoUrl).append('\'');
    sb.append(", categoryIdBackend=").append(categoryIdBackend);
    sb.append(", rating=").append(rating);
    sb.append(", downloads=").append(downloads);
    sb.append(", adjustLink='").append(adjustLink).append('\'');
    sb.append(", installTrackerLink='").append(installTrackerLink).append('\'');
    sb.append(", installSource=").append(installSource);
    sb.append(", currentLevel=").append(currentLevel);
    sb.append(", playedSeconds=").append(playedSeconds);
    sb.append(", addDate=").append(addDate);
    sb.append(", preweDate=").append(preweDate);
    sb.append(", unitsFactor=").append(unitsFactor);
    sb.append(", smallImage=").append(smallImage);
    sb.append(", bigImage=").append(bigImage);
    sb.append(", xpTable=").append(xpTable);
    sb.append(", walletEntries=").append(walletEntries);
    sb.append(", statusEntries=").append(statusEntries);
    sb.append('}');
    return sb.toString();
  }
}
