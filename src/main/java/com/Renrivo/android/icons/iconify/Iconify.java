package com.Renrivo.android.icons.iconify;

/**
 * Icon font styles.
 */
public class Iconify {
    /**
     * Only these two styles exist; the constants carry no data.
     */
    public enum FAIconStyle {
        REGULAR, SOLID
    }
}
