/*
 * ORMLite-mapped record holding a name, a unique backend id and timestamps, plus an eagerly loaded
 * collection of ImageEntity rows whose category field points back here. The local id is generated
 * by the database. Equality and hashing use only idBackend and name, so two objects with different
 * local ids or dates still compare equal.
 */
package de.miralor.gamr.databaseutils;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class GameCategoryEntity implements DatabaseEntity {
	public static final String C_NAME = "name";	
	public static final String C_ID_BACKEND = "idBackend";
	public static final String C_IMAGE = "image";		
	
	@DatabaseField(columnName = DatabaseHelper.C_DEF_ID, generatedId = true)
	private int id;
	@DatabaseField(columnName = C_NAME)
	private String name;
	/**
	 * unique=true makes the database reject a second row with the same idBackend.
	 */
	@DatabaseField(columnName = C_ID_BACKEND, unique = true)
	private int idBackend;

	@DatabaseField(columnName = DatabaseHelper.C_DEF_CREATED)
	private Date created;
	@DatabaseField(columnName = DatabaseHelper.C_DEF_UPDATED)
	private Date updated;

	/**
	 * No column in this table: ORMLite fills it with ImageEntity rows whose category field refers
	 * to this record, loaded together with the category because eager is true.
	 */
	@ForeignCollectionField(columnName = C_IMAGE, eager = true, foreignFieldName = "category")
	private BaseForeignCollection<ImageEntity, Integer> image;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIdBackend() {
		return idBackend;
	}

	public void setIdBackend(int idBackend) {
		this.idBackend = idBackend;
	}

	/**
	 * Returns the first image in iteration order, or null when the collection is unset or empty.
	 */
	public ImageEntity getImage() {
		if(image != null && image.iterator().hasNext()) {
			return image.iterator().next();
		} else {
			return null;
		}
	}

	public void setImage(BaseForeignCollection<ImageEntity, Integer> image) {
		this.image = image;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GameCategoryEntity that = (GameCategoryEntity) o;

		if (idBackend != that.idBackend) return false;
		return !(name != null ? !name.equals(that.name) : that.name != null);

	}

	/**
	 * Uses the same fields as equals; name null and idBackend 5 give 31 * 0 + 5 = 5.
	 */
	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + idBackend;
		return result;
	}

	@Override
	public String toString() {
		return "GameCategoryEntity{" +
				"id=" + id +
				", name='" + name + '\'' +
				", idBackend=" + idBackend +
				", created=" + created +
				", updated=" + updated +
				", image=" + image +
				'}';
	}
}
