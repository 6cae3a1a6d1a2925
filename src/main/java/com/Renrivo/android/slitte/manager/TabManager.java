package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.Tab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The site's tapps by id, as the tabs request (Globals.eDataTypes.Tabs) hands them over.
 */
public class TabManager {
    private static TabManager INSTANCE;
    private final Map<Integer, Tab> tapps = new HashMap<>();

    public static synchronized TabManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }
        return INSTANCE;
    }

    public synchronized void setTabs(List<Tab> tabs) {
        // The whole set is replaced. When two tabs share a tapp id, the later one in the list
        // wins.
        tapps.clear();
        for (Tab tab : tabs) {
            tapps.put(tab.getTappId(), tab);
        }
    }

    /**
     * The tapp with this id, null if the site has none.
     */
    public synchronized Tab getTapp(int tappId) {
        return tapps.get(tappId);
    }
}
