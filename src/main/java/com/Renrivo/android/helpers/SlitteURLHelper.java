package com.Renrivo.android.helpers;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class SlitteURLHelper {

    /**
     * Fills the placeholders ##color##, ##colormode##, ##fontid##, ##siteid## and ##locationid## of a URL with
     * the app's values.
     */
    public static String replaceURLParams(String url) {
        // %06X on the low 24 bits drops the alpha: 0xFF1A2B3C becomes "1A2B3C". Colour mode and
        // font id are always 0.
        return url.replace("##color##", String.format("%06X", SlitteApp.getDefaultColorSchemeColor() & 0xFFFFFF))
                .replace("##colormode##", "0")
                .replace("##fontid##", "0")
                .replace("##siteid##", SlitteApp.getSiteID())
                .replace("##locationid##", String.valueOf(SlitteApp.getAppContext().getResources().getInteger(R.integer.locationid)));
    }
}
