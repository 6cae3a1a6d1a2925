/*
 * A plain bean for one site's push subscription: the site id and whether push is switched on, each
 * set and read independently.
 */
package com.Renrivo.android.chayns.api.models;

/**
 * The push subscription of one site.
 */
public class MyChaynsPushContents {
    private boolean enabled;
    private String siteId;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
