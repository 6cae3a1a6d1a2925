package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The main screen's bottom tab bar; tab 0 is the first tab.
 */
public class CustomBottomNavigationView extends LinearLayout {
    /**
     * Zero-based index of the selected tab; starts at 0.
     */
    private int currentTabIndex;

    public CustomBottomNavigationView(Context context) {
        super(context);
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }
}
