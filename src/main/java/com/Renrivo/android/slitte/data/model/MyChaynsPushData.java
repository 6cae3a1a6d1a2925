package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

/**
 * A site's push subscription with the site's design, as the design request last answered it.
 */
public class MyChaynsPushData {
    private final MyChaynsPushContents contents;
    private String color;
    /**
     * Until setDesign is called, color is null and colorMode is 0.
     */
    private int colorMode;

    public MyChaynsPushData(MyChaynsPushContents contents) {
        this.contents = contents;
    }

    public MyChaynsPushContents getContents() {
        return contents;
    }

    public String getColor() {
        return color;
    }

    public int getColorMode() {
        return colorMode;
    }

    /**
     * Sets both values together, so they always come from the same answer.
     */
    public void setDesign(String color, int colorMode) {
        this.color = color;
        this.colorMode = colorMode;
    }
}
