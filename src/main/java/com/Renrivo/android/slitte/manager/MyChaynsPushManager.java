/*
 * Eager singleton holding one push data entry per site id, in a map guarded by the instance lock;
 * entries are added and looked up one by one and cleared all at once.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the push subscriptions of the sites, per site id.
 */
public class MyChaynsPushManager {
    private static final MyChaynsPushManager INSTANCE = new MyChaynsPushManager();
    private final Map<String, MyChaynsPushData> pushDatas = new HashMap<>();

    public static MyChaynsPushManager getINSTANCE() {
        return INSTANCE;
    }

    public synchronized boolean isMyChaynsPushExist(String siteId) {
        return pushDatas.containsKey(siteId);
    }

    public synchronized MyChaynsPushData getMyChaynsPushData(String siteId) {
        return pushDatas.get(siteId);
    }

    public void addMyChaynsPushContents(MyChaynsPushData data, ICallback callback) {
        synchronized (this) {
            // The key comes from the data's contents; a second entry for the same site replaces
            // the first.
            pushDatas.put(data.getContents().getSiteId(), data);
        }
        // The optional callback runs outside the lock, after the entry is stored.
        if (callback != null) {
            callback.callback();
        }
    }

    public synchronized void clearChaynsPushDatas() {
        pushDatas.clear();
    }
}
