package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.miralor.gamr.utils.MyLog;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.regex.Pattern;

@SuppressWarnings("FieldCanBeLocal")
@DatabaseTable
public class ImageEntity implements Serializable, DatabaseEntity {

    private static final long serialVersionUID = 1L;
    //region Constants
    //COLUMNNAMES
    public static final String C_FILE_NAME = "filenName";
    public static final String C_GAME_BIG_IMAGE = "gameEntityBigImage";
    public static final String C_GAME_SMALL_IMAGE = "gameEntitySmallImage";
    public static final String C_CATEGORY = "category";
    public static final String C_PROFILE_PICTURE = "profilePicture";
    /**
     * PayoutTypeEntity and PayoutOptionEntity use these two names as foreignFieldName, so renaming
     * either means changing those annotations too.
     */
    public static final String C_PAYOUT_TYPE_IMAGE = "payoutTypeImage";
    public static final String C_PAYOUT_OPTION_IMAGE = "payoutOptionImage";
    //endregion

    //region Persistance

    //Standard Columns
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "created")
    private Date created;
    @DatabaseField(columnName = "updated")
    private Date updated;
    /**
     * Unique in the table, which matches equals/hashCode keying on fileName alone.
     */
    @DatabaseField(columnName = C_FILE_NAME, unique = true)
    private String fileName;

    /**
     * foreignAutoRefresh loads the linked owner whenever this row is read. Every owner link may be
     * null.
     */
    @DatabaseField(columnName = C_GAME_SMALL_IMAGE, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private GameEntity gameEntitySmallImage;

    @DatabaseField(columnName = C_GAME_BIG_IMAGE, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private GameEntity gameEntityBigImage;

    @DatabaseField(columnName = C_CATEGORY, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private GameCategoryEntity category;

    @DatabaseField(columnName = C_PAYOUT_TYPE_IMAGE, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private PayoutTypeEntity payoutTypeImage;

    @DatabaseField(columnName = C_PAYOUT_OPTION_IMAGE, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private PayoutOptionEntity payoutOptionImage;

    @DatabaseField(columnName = C_PROFILE_PICTURE, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private GamrUser profilePicture;

    /**
     * Default Constructor
     */
    public ImageEntity() {

    }
    //endregion

    //region Getter/Setter/Methods

    /**
     * @return local database id, no idea if this value is consistent for other devices
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * @param id local database id, no idea if this value is consistent for other devices
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return when was this entity created on client or server
     */
    @Override
    public Date getCreated() {
        return created;
    }

    /**
     * @param created when was this entity created on client or server
     */
    @Override
    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * @return when was this entity last updated/changed on client or server
     */
    @Override
    public Date getUpdated() {
        return updated;
    }

    /**
     * @param updated when was this entity last updated/changed on client or server
     */
    @Override
    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * @return Filename of the image if existing
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param size Add sizes to the filename (if any, otherwise returns standard filename)
     * @return Filename assembled with the given dimensions
     */
    public String getFileName(Point size) {
        // Example: "cover.png" with size (320, 180) gives "cover.png_320x180". A null size returns
        // the plain name.
        return addSizeToFileName(fileName, size);
    }

    /**
     * Sets the filename of this image, should be unique
     *
     * @param fileName Name of the file linked to the image
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Gets the corresponding file in internal storage, does not check whether it exists in internal storage or not
     *
     * @param context Context, most commonly getApplicationContext();
     * @return File if a filename is set, otherwise null
     */
    public File getFile(@NonNull Context context) {
        // Returns null and logs an error when no file name is stored. The file itself may be
        // absent.
        File file = null;
        if (fileName == null) {
            MyLog.error("No File Name in Database",context);
        } else {
            file = new File(context.getFilesDir(), fileName);
        }
        return file;
    }

    /**
     * Gets the corresponding file in internal storage, does not check whether it exists in internal storage or not
     *
     * @param context Context, most commonly getApplicationContext();
     * @param size    Add sizes to the filename (if any, otherwise returns standard filename)
     * @return File if a filename is set, otherwise null
     */
    public File getFile(@NonNull Context context, @NonNull Point size) {
        File file = null;
        if (fileName == null) {
            MyLog.error("No File Name in Database",context);
        } else {
            file = new File(context.getFilesDir(), addSizeToFileName(fileName, size));
        }
        return file;
    }

    /**
     * Gets the corresponding file in internal storage, does not check whether it exists in internal storage or not
     *
     * @param context       Context, most commonly getApplicationContext();
     * @param size          Add sizes to the filename (if any, otherwise returns standard filename)
     * @param networkAccess true if there is a network connection
     * @return File if a filename is set, otherwise null
     */
    public File getFile(@NonNull Context context, @NonNull Point size, boolean networkAccess) {
        // Online, or with a sized file already present, this returns the exact sized path.
        // Otherwise it falls back to the widest stored variant. The presence check requires length
        // > 0, so an empty sized file also leads to the fallback.
        File file = null;
        if (fileName == null) {
            MyLog.error("No File Name in Database",context);
        } else {
            //normal Operation File may be downloaded
            if (networkAccess || fileExistsStorage(context, size)) {
                file = new File(context.getFilesDir(), addSizeToFileName(fileName, size));
            } else {
                //offline Mode, file may be not downloaded, check for a best match from all files
                file = findBestMatch(context, size);
            }
        }
        return file;
    }

    /**
     * Picks the stored size variant of this image with the greatest width
     */
    private File findBestMatch(@NonNull Context context, @NonNull Point size) {
        String target;
        String path = new File(context.getFilesDir(), "").toString();
        File f = new File(path);
        File[] files = f.listFiles();
        Point bestSize = null;
        String tmpString = null;
        for (File file : files) {
            tmpString = file.getName();
            MyLog.verbose(tmpString);

            // only this image's own "<fileName>_<width>x<height>" variants
            if (tmpString.matches(Pattern.quote(fileName) + "_\\d+x\\d+")) {
                int sizeX = Integer.parseInt(tmpString.substring(fileName.length() + 1,
                        tmpString.lastIndexOf("x")));
                int sizeY = Integer.parseInt(tmpString.substring(tmpString.lastIndexOf("x") + 1,
                        tmpString.length()));

                // The first match is taken as is. Later ones replace it only when strictly wider,
                // so among equal widths the first one listed stays.
                if (bestSize == null) {
                    bestSize = new Point(sizeX, sizeY);
                } else if (sizeX > bestSize.x) {
                    bestSize = new Point(sizeX, sizeY);
                }
                MyLog.debug("Found_best_match_for_offline_mode:" + tmpString +
                        "--" + sizeX + "x" + sizeY
                        + "_for_size_" + size.x + "x" + size.y);
            }
        }
        // With no match, bestSize is still null and the plain, unsized file is returned.
        target = addSizeToFileName(fileName, bestSize);
        return new File(context.getFilesDir(), target);
    }

    /**
     * Produces "<name>_<width>x<height>". findBestMatch parses this format and
     * deleteOnStorage(context, true) matches it, so all three must change together.
     */
    private String addSizeToFileName(@NonNull String fileName, @Nullable Point size) {
        return size != null ? fileName + "_" + size.x + "x" + size.y : fileName;
    }

    /**
     * Checks if there is currently a file on the internal storage
     *
     * @param context Context, most commonly getApplicationContext();
     * @return true if file exists on internal storage, otherwise false
     */
    public boolean fileExistsStorage(@NonNull Context context) {
        boolean exists = false;
        if (fileName == null) {
            MyLog.error("No File Name in Database",context);
        } else {
            try {
                File checkFile = getFile(context);
                if (checkFile != null && checkFile.exists()) {
                    exists = true;
                }
            } catch (Exception e) {
                MyLog.error("checkFileExists:", e,context);
            }
        }
        return exists;
    }

    /**
     * Checks if there is currently a non-empty file on the internal storage
     *
     * @param context Context, most commonly getApplicationContext();
     * @param size    Add sizes to the filename (if any, otherwise returns standard filename)
     * @return true if file exists on internal storage, otherwise false
     */
    public boolean fileExistsStorage(@NonNull Context context, @Nullable Point size) {
        boolean exists = false;
        if (fileName == null) {
            MyLog.error("No File Name in Database",context);
        } else {
            try {
                // A null size checks the plain file. File.length() is 0 for a missing file as well
                // as an empty one, so both give false.
                File checkFile = getFile(context, size);
                if (checkFile != null
                        && getFile(context, size).length() > 0) {
                    exists = true;
                }
            } catch (Exception e) {
                MyLog.error("checkFileExists:", e, context);
            }
        }
        return exists;
    }

    /**
     * Removes only the unsized file and leaves all "_WxH" variants in place.
     */
    public void deleteOnStorage(@NonNull Context context) {
        File target;
        target = getFile(context);
        if (target != null) {
            if (target.delete()) {
                MyLog.info("Image Entity deleted on Filesystem: " + fileName);
            } else {
                MyLog.warn("Image Entity already deleted on Filesystem: " + fileName);
            }
        } else {
            MyLog.warn("Image Entity has no filename");
        }
    }


    /**
     * With deleteAll, removes the plain file and every sized variant. Requiring '_' right after
     * the name keeps other images whose names only start with this one, such as "cover.png2", from
     * being deleted.
     */
    public void deleteOnStorage(@NonNull Context context, boolean deleteAll) {
        // Without a file name there are no variants; the plain delete below logs that.
        if (deleteAll && fileName != null) {
            String path = new File(context.getFilesDir(), "").toString();
            File f = new File(path);
            File[] files = f.listFiles();
            String tmpString = null;
            for (File file : files) {
                tmpString = file.toString();
                try {
                    // Compares the bare file name only, not the full path.
                    tmpString = tmpString.substring(tmpString.lastIndexOf("/") + 1);
                    // This length check ensures charAt(fileName.length()) is only reached when the
                    // name is longer, because an equal-length match is caught by equals first.
                    if (tmpString.length() >= fileName.length()) {
                        // matches the plain file and all "<fileName>_<width>x<height>" variants
                        if (tmpString.startsWith(fileName)
                                && (tmpString.equals(fileName)
                                || (tmpString.charAt(fileName.length()) == '_'))) {
                            if (file.delete()) {
                                MyLog.debug("Image Entity deleted on Filesystem: " + file.getName());
                            } else {
                                MyLog.warn("Image Entity already deleted on Filesystem: " + file.getName());
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    MyLog.error("IndexOutOfBounceException while deleting images");
                }
            }
        } else {
            deleteOnStorage(context);
        }
    }

    /**
     * @return Category of this image
     */
    public GameCategoryEntity getCategory() {
        return category;
    }

    /**
     * @param category Category of this image
     */
    public void setCategory(GameCategoryEntity category) {
        this.category = category;
    }

    public void setGameEntitySmallImage(GameEntity gameEntitySmallImage) {
        this.gameEntitySmallImage = gameEntitySmallImage;
    }

    public void setGameEntityBigImage(GameEntity gameEntityBigImage) {
        this.gameEntityBigImage = gameEntityBigImage;
    }


    public void setPayoutTypeImage(PayoutTypeEntity payoutTypeImage) {
        this.payoutTypeImage = payoutTypeImage;
    }

    public void setPayoutOptionImage(PayoutOptionEntity payoutOptionImage) {
        this.payoutOptionImage = payoutOptionImage;
    }

    public void setProfilePicture(GamrUser profilePicture) {
        this.profilePicture = profilePicture;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {

            ImageEntity that = (ImageEntity) o;

            // Two images without a file name are equal, which is consistent with hashCode
            // returning 0 for them.
            if (fileName != null) {
                equal = fileName.equals(that.fileName);
            } else if (that.fileName != null) {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return fileName != null ? fileName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ImageEntity{" +
                "id=" + id +
                ", created=" + created +
                ", updated=" + updated +
                ", fileName='" + fileName + '\'' +
                ", gameEntitySmallImage=" + gameEntitySmallImage +
                ", gameEntityBigImage=" + gameEntityBigImage +
                ", category=" + category +
                ", payoutTypeImage=" + payoutTypeImage +
                ", payoutOptionImage=" + payoutOptionImage +
                '}';
    }

    //endregion

}
