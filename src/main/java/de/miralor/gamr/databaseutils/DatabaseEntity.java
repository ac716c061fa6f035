/*
 * Contract for stored records: an integer id plus created and updated timestamps, all settable.
 */
package de.miralor.gamr.databaseutils;

import java.util.Date;

public interface DatabaseEntity {
    public int getId();
    public void setId(int id);
    public Date getCreated();
    public void setCreated(Date created);
    public Date getUpdated();
    public void setUpdated(Date updated);
}
