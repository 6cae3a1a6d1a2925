package com.Renrivo.android.slitte.data.model;

/**
 * A tapp of the site: its id and the URL of its page.
 */
public class Tab {
    /**
     * Both fields are fixed at construction.
     */
    private final int tappId;
    private final String url;

    public Tab(int tappId, String url) {
        this.tappId = tappId;
        this.url = url;
    }

    public int getTappId() {
        return tappId;
    }

    public String getUrl() {
        return url;
    }
}
