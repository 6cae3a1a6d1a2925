package com.Renrivo.android.slitte.data.model;

/**
 * A site the site search found (read from the search's JSON with Gson).
 */
public class SiteSearchResult {
    /**
     * Gson fills these fields by name, so renaming one stops it from being read from the JSON.
     */
    private String siteId;
    private String locationName;
    private String icon;

    public String getSiteId() {
        return siteId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
