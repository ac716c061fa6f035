package de.miralor.gamr;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * Holds one installed app. Its identity is the appstring alone.
 */
public class InstalledApp {
    private String appstring;
    private String appName;
    private Drawable appIcon;
    private Date installed;
    private Date lastUpdated;
    private boolean completed;

    public InstalledApp(String appstring, String appName, Drawable appIcon, Date installed, Date lastUpdated) {
        setAppString(appstring);
        setAppName(appName);
        setAppIcon(appIcon);
        setInstalled(installed);
        setLastUpdated(lastUpdated);
    }

    /**
     * Sets only the identifier, which is enough for equals and hashCode; all other fields stay
     * null or false.
     */
    public InstalledApp(String appId) {
        this.appstring = appId;
    }

    public String getAppString() {
        return appstring;
    }

    public void setAppString(String appstring) {
        this.appstring = appstring;
    }

    public Date getInstalled() {
        return installed;
    }

    public void setInstalled(Date installed) {
        this.installed = installed;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Name, icon, dates and completed are ignored, so two instances with the same appstring are
     * equal. Changing appstring while the object sits in a hash-based collection leaves it in the
     * wrong bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstalledApp that = (InstalledApp) o;

        return appstring.equals(that.appstring);

    }

    @Override
    public int hashCode() {
        return appstring.hashCode();
    }

    @Override
    public String toString() {
        return "InstalledApp{" +
                "appstring='" + appstring + '\'' +
                ", appName='" + appName + '\'' +
                ", appIcon=" + appIcon +
                ", installed=" + installed +
                ", lastUpdated=" + lastUpdated +
                ", completed=" + completed +
                '}';
    }
}
