/*
 * Stores app users in an ORMLite table, keyed in practice by a UUID taken from the Android
 * backend. getLocalUser finds the row whose uuid matches the current Android user, or creates and
 * inserts a fresh one at level 1. Each user carries its level rows, sorted by level, and a profile
 * picture collection, both loaded with the user. The picture is read and replaced as a single
 * image. equals and hashCode use level, units, nickname and uuid only.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.utils.MyLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class GamrUser implements DatabaseEntity {
    /**
     * Column names for the annotations. getLocalUser queries by C_UUID.
     */
    public static final String C_LEVEL = "level";
    public static final String C_UNITS = "units";
    public static final String C_UUID = "uuid";
    public static final String C_NICKNAME = "nickname";
    public static final String C_LEVEL_LIST = "levelList";
    public static final String C_PROFILE_PICTURE = "profilePicture";

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    @DatabaseField(columnName = "created")
    private Date created;
    @DatabaseField(columnName = "updated")
    private Date updated;
    @DatabaseField(columnName = C_LEVEL)
    private int level;
    @DatabaseField(columnName = C_UNITS)
    private int units;
    /**
     * Not declared unique. getLocalUser takes the first matching row, so with several rows per
     * uuid one of them is returned.
     */
    @DatabaseField(columnName = C_UUID)
    private String uuid;
    @DatabaseField(columnName = C_NICKNAME)
    private String nickname;
    /**
     * Joined through GamrLevelEntity's gamrUser field and loaded in ascending level order.
     */
    @ForeignCollectionField(columnName=C_LEVEL_LIST, eager = true, orderColumnName = GamrLevelEntity.C_LEVEL, foreignFieldName = "gamrUser")
    private BaseForeignCollection<GamrLevelEntity, Integer> levelList;
    /**
     * Joined through ImageEntity's profilePicture field. The getter and setter treat the
     * collection as holding at most one image.
     */
    @ForeignCollectionField(columnName = C_PROFILE_PICTURE, eager = true, foreignFieldName = "profilePicture")
    private BaseForeignCollection<ImageEntity, Integer>  profilePicture;

    /**
     * Retrieves reference to local user from database. If not existing create new one.
     *
     * @param context Context used to access backend and database
     * @return Reference to local gamrUser
     * @throws SQLException if the database access fails
     */
    public static GamrUser getLocalUser(Context context) throws SQLException {

        // Get UUID of the android user
        String UUID = AndroidBackend.getInstance(context).getAndroidUser().getUUID();

        // Get gamrUser from database
        GamrUser localGamrUser = DatabaseHelper.getHelper(context).getGamrUserDao().queryBuilder()
                .where().eq(GamrUser.C_UUID, UUID).queryForFirst();

        // Not in database --> create new local GamrUser entry
        if (localGamrUser == null) {
            // Create new local GamrUser
            localGamrUser = new GamrUser();
            // A new user starts with only uuid, level 1 and both timestamps set. units stays 0,
            // and nickname and the collections stay null. The two new Date() calls may differ by a
            // few milliseconds.
            localGamrUser.uuid = UUID;
            localGamrUser.level = 1;
            localGamrUser.created = new Date();
            localGamrUser.updated = new Date();
            // Inserts the row. ORMLite writes the generated id back into the object, so the
            // returned user has a real id.
            DatabaseHelper.getHelper(context).getGamrUserDao().create(localGamrUser);
            MyLog.info("Created local GamrUser: " + localGamrUser);
        }

        // Each call queries the database again and returns a new instance, so callers holding
        // earlier copies should compare them with equals, not ==.
        return localGamrUser;
    }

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

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<GamrLevelEntity> getLevelList() {
        // Returns a snapshot copy, or an empty list when the collection was never set.
        return levelList == null ? new ArrayList<GamrLevelEntity>() : new ArrayList<>(levelList);
    }

    public void setLevelList(BaseForeignCollection<GamrLevelEntity, Integer> levelList) {
        this.levelList = levelList;
    }

    public ImageEntity getProfilePicture() {
        // First image, or null when the collection is missing or empty.
        return profilePicture != null && !profilePicture.isEmpty() ? profilePicture.iterator().next() : null;
    }

    public void setProfilePicture(ImageEntity image) {
        // Replaces the contents with the one given image. When the collection is null, nothing is
        // stored.
        if (profilePicture != null) {
            profilePicture.clear();
            profilePicture.add(image);
        }
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GamrUser gamrUser = (GamrUser) o;

        // id and timestamps are left out, so an unsaved user and a stored user with the same
        // values are equal.
        if (level != gamrUser.level) return false;
        if (units != gamrUser.units) return false;
        //levelList should be equal if level and units are equal
        //profilepicture should be equal if level and units are equal
        if (nickname != null ? !nickname.equals(gamrUser.nickname) : gamrUser.nickname != null) return false;
        return !(uuid != null ? !uuid.equals(gamrUser.uuid) : gamrUser.uuid != null);

    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, with 0 for a null nickname or uuid.
        int result;
        result = level;
        result = 31 * result + units;
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints both collections as objects, after the scalar fields.
        return "GamrUser{" +
                "id=" + id +
                ", created=" + created +
                ", updated=" + updated +
                ", level=" + level +
                ", units=" + units +
                ", nickname='" + nickname + '\'' +
                ", uuid='" + uuid + '\'' +
                ", levelList=" + levelList +
                ", profilePicture=" + profilePicture +
                '}';
    }
}
