/*
 * ORMLite table row for one payout option, holding a name, a double value, a unit count, a unique
 * option id and the id of its payout type. Its image and its wallet entries are child rows loaded
 * eagerly through foreign collections. The payout type object itself is only kept in memory, and
 * it must be attached with setTempType before isCashOption can return true.
 */
package de.miralor.gamr.databaseutils;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
@DatabaseTable
public class PayoutOptionEntity implements DatabaseEntity {

    /**
     * Column names for the annotations below. The idType field is stored in a column named "type",
     * unlike the "idType" column of PayoutTypeEntity.
     */
    public static final String C_ID_OPTION = "idOption";
    //region Constants
    public static final String C_ID_TYPE = "type";
    public static final String C_NAME = "name";
    public static final String C_VALUE = "value";
    public static final String C_OPTION_IMAGE = "optionImage";
    public static final String C_WALLET_ENTRIES = "walletEntries";
    public static final String C_UNITS = "units";

    //region Persistance

    //Standard Columns
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "created")
    private Date created;
    @DatabaseField(columnName = "updated")
    private Date updated;

    @DatabaseField(columnName = C_NAME)
    private String name;
    @DatabaseField(columnName = C_VALUE)
    private double value;
    @DatabaseField(columnName = C_UNITS)
    private int units;
    /**
     * The unique constraint makes the database reject a second row with the same idOption.
     */
    @DatabaseField(columnName = C_ID_OPTION, unique = true)
    private int idOption;
    /**
     * Written only through setIdType and shown only in toString. No getter reads it, and equals
     * and hashCode ignore it.
     */
    @DatabaseField(columnName = C_ID_TYPE)
    private int idType;

    //Persistance
    @ForeignCollectionField(eager = true, columnName = C_OPTION_IMAGE, foreignFieldName = ImageEntity.C_PAYOUT_OPTION_IMAGE)
    private BaseForeignCollection<ImageEntity, Integer> optionImage;

    /**
     * Filled when the option is loaded, from the WalletEntity rows whose field named
     * payoutOptionEntity points at this option.
     */
    @ForeignCollectionField(eager = true, columnName = C_WALLET_ENTRIES, foreignFieldName = "payoutOptionEntity")
    private BaseForeignCollection<WalletEntity, Integer> walletEntries;
    //endregion

    private PayoutTypeEntity tempType;

    public PayoutOptionEntity() {

    }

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


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public int getIdOption() {
        return idOption;
    }

    public void setIdOption(int idOption) {
        this.idOption = idOption;
    }

    /**
     * Images reach this option through ImageEntity's payoutOptionImage column. Only the first one
     * in the collection's iteration order is returned. The result is null when the collection was
     * never loaded or holds no rows.
     */
    public ImageEntity getOptionImage() {
        return optionImage != null && !optionImage.isEmpty() ? optionImage.iterator().next() : null;
    }

    //endregion

    //region Getter/Setter/Methods

    public PayoutTypeEntity getTempType() {
        return tempType;
    }

    /**
     * tempType has no DatabaseField annotation, so ORMLite neither stores nor loads it. After a
     * query it stays null until a caller sets it here.
     */
    public void setTempType(PayoutTypeEntity tempType) {
        this.tempType = tempType;
    }

    /**
     * @return true if this is a option that might involve paypal
     */
    public boolean isCashOption() {
        // Returns true only when a type is attached and its mode is exactly "paypal". The match is
        // case-sensitive, so "PayPal" gives false.
        if (tempType != null) {
            if (tempType.getMode().equals("paypal")) {
                return true;
            }
        }
        return false;
    }

    //endregion

    public void setIdType(int idType) {
        this.idType = idType;
    }

    /**
     * Two options are equal when value, units, idOption and name all match. The id, the dates,
     * idType and the collections are ignored, so copies of one option from different databases
     * still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PayoutOptionEntity that = (PayoutOptionEntity) o;

        return Double.compare(that.value, value) == 0 && units == that.units &&
                idOption == that.idOption && name.equals(that.name);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = name.hashCode();
        // Folding the long bits the way Double.hashCode does keeps this consistent with
        // Double.compare in equals. For example, 1.0 has the bits 0x3FF0000000000000, and the xor
        // of its high and low halves gives 0x3FF00000.
        temp = Double.doubleToLongBits(value);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + units;
        result = 31 * result + idOption;
        return result;
    }

    /**
     * This includes both collections, so printing an option also prints each of its images and
     * wallet entries.
     */
    @Override
    public String toString() {
        return "PayoutOptionEntity{" +
                "id=" + id +
                ", created=" + created +
                ", updated=" + updated +
                ", name='" + name + '\'' +
                ", value=" + value +
                ", units=" + units +
                ", idOption=" + idOption +
                ", idType=" + idType +
                ", optionImage=" + optionImage +
                ", walletEntries=" + walletEntries +
                ", tempType=" + tempType +
                '}';
    }
}
