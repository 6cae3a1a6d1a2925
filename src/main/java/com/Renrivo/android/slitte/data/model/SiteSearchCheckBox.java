package com.Renrivo.android.slitte.data.model;

/**
 * An entry of the site list: a found or nearby site. Two entries are equal when they name the same site.
 */
public class SiteSearchCheckBox {
    private final SiteSearchResult site;

    public SiteSearchCheckBox(SiteSearchResult site) {
        this.site = site;
    }

    public SiteSearchResult getSite() {
        return site;
    }

    @Override
    public boolean equals(Object o) {
        // Site ids are compared as strings, matching hashCode below, so equal entries hash alike.
        return o instanceof SiteSearchCheckBox && String.valueOf(site.getSiteId()).equals(((SiteSearchCheckBox) o).site.getSiteId());
    }

    @Override
    public int hashCode() {
        // A null site id hashes as the string "null".
        return String.valueOf(site.getSiteId()).hashCode();
    }
}
