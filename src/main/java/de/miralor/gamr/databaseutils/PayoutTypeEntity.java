/*
 * ORMLite table row for one payout type, keyed by a unique idType and carrying a name, a
 * description and a mode string. PayoutOptionEntity.isCashOption checks that mode for "paypal"
 * once the type is attached to an option. The images and wallet entries that point at this type
 * are loaded eagerly as foreign collections, and getTypeImage returns the first image.
 */
package de.miralor.gamr.databaseutils;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
@DatabaseTable
public class PayoutTypeEntity implements DatabaseEntity {
//region Constants
public static final String C_NAME = "name";
public static final String C_MODE = "mode";
public static final String C_ID_TYPE = "idType";
public static final String C_TYPE_IMAGE = "typeImage";
public static final String C_WALLET_ENTRIES = "walletEntries";
public static final String C_DESCRIPTION = "description";
//region Persistence
//Standard Columns
@DatabaseField(columnName = "id", generatedId = true)
private int id;
@DatabaseField(columnName = "created")
private Date created;
@DatabaseField(columnName = "updated")
private Date updated;
@DatabaseField(columnName = C_NAME)
private String name;
@DatabaseField(columnName = C_DESCRIPTION)
private String description;
/**
 * The unique constraint makes the database reject a second row with the same idType.
 */
@DatabaseField(columnName = C_ID_TYPE, unique = true)
private int idType;
@DatabaseField(columnName = C_MODE)
private String mode;
//Persistance
@ForeignCollectionField(eager = true, columnName = C_TYPE_IMAGE, foreignFieldName = ImageEntity.C_PAYOUT_TYPE_IMAGE)
private BaseForeignCollection<ImageEntity, Integer> typeImage;
/**
 * Filled from the WalletEntity rows whose field named payoutTypeEntity refers to this type.
 */
@ForeignCollectionField(eager = true, columnName = C_WALLET_ENTRIES, foreignFieldName = "payoutTypeEntity")
private BaseForeignCollection<WalletEntity, Integer> walletEntries;

public PayoutTypeEntity() {

}

@Override
public int getId() {
    return id;
}

@Override
public void setId(int id) {
    this.id = id;
}

//region Getter/Setter/Methods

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

public String getName() {
    return name;
}

public void setName(String name) {
    this.name = name;
}

public String getDescription() {
    return description;
}

public void setDescription(String description) {
    this.description = description;
}

public int getIdType() {
    return idType;
}

public void setIdType(int idType) {
    this.idType = idType;
}

/**
 * Returns the first image in the collection's iteration order. It returns null when the collection
 * is absent or empty.
 */
public ImageEntity getTypeImage() {
    return typeImage != null && !typeImage.isEmpty() ? typeImage.iterator().next() : null;
}

@Override
public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PayoutTypeEntity that = (PayoutTypeEntity) o;

    // The mode, the id and the dates play no part here, so two types that differ only in mode
    // count as equal.
    return idType == that.idType && description.equals(that.description) && name.equals(that.name);

}

@Override
public int hashCode() {
    // Combines name, description and idType with the factor 31. For example, name "a" (97),
    // description "b" (98) and idType 2 give 97*31+98 = 3105, then 3105*31+2 = 96257.
    int result = name.hashCode();
    result = 31 * result + description.hashCode();
    result = 31 * result + idType;
    return result;
}

@Override
public String toString() {
    return "PayoutTypeEntity{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", description='" + description + '\'' +
            ", created=" + created +
            ", updated=" + updated +
            ", idType=" + idType +
            ", typeImage=" + typeImage +
            ", mode=" + mode +
            ", walletEntries=" + walletEntries +
            '}';
}

//endregion

public String getMode() {
    return mode;
}

/**
 * PayoutOptionEntity.isCashOption compares this value with "paypal" using String.equals, so the
 * case must match exactly.
 */
public void setMode(String mode) {
    this.mode = mode;
}
}
