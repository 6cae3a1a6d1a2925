/*
 * Handles each start intent by its type. DataIntentFactory puts the type and an optional int param
 * in the extras; every request is logged, and only the Tabs type does any work. loadTabs fetches a
 * JSON array with OkHttp, turns each entry into a Tab, hands the list to TabManager and posts
 * OnTabsChangedEvent; every other type stops at once. stopSelf gets the start id of the request
 * that finished, so the service stops only when no newer start has arrived.
 */
package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Takes the app's data requests (push registration, user, suffixes, settings, tabs, ads), one intent each.
 * The tabs request loads the site's tapps from the site servers; the other requests are logged and the service stops.
 */
public class SlitteDataService extends Service {
    private static final String TAG = SlitteDataService.class.getName();
    static final String EXTRA_DATA_TYPE = "EXTRA_DATA_TYPE";
    static final String EXTRA_PARAM = "EXTRA_PARAM";

    /**
     * A single client serves every request of this service instance.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The param is logged as -1 when the intent has none.
        if (intent != null && intent.hasExtra(EXTRA_DATA_TYPE)) {
            Log.v(TAG, "data request", new LogData()
                    .add("type", String.valueOf(intent.getSerializableExtra(EXTRA_DATA_TYPE)))
                    .add("param", intent.getIntExtra(EXTRA_PARAM, -1)));
        }
        // The type is compared by identity with the enum constant; a null intent or any other type
        // stops at once.
        if (intent != null && intent.getSerializableExtra(EXTRA_DATA_TYPE) == Globals.eDataTypes.Tabs) {
            loadTabs(startId);
        } else {
            stopSelf(startId);
        }
        // START_NOT_STICKY means that if the process is killed, the service is not restarted for
        // unfinished requests.
        return START_NOT_STICKY;
    }

    // the site's tapps (id, page URL) to TabManager; -Dslitte.siteTappsUrl points runs at the site stand-in
    private void loadTabs(final int startId) {
        // The base address comes from the system property, or from the default when the property
        // is unset, with the site id appended.
        String url = System.getProperty("slitte.siteTappsUrl", "https://sites.example/tapps/") + SlitteApp.getSiteID();
        // enqueue runs the call on OkHttp's own threads, and the callbacks below run there, not on
        // the main thread.
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, e, "tabs request failed");
                stopSelf(startId);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    JSONArray tapps = new JSONArray(response.body().string());
                    List<Tab> tabs = new ArrayList<>();
                    for (int i = 0; i < tapps.length(); i++) {
                        // Each entry needs an int tappId and a string url; a missing key throws
                        // JSONException, and then no tabs are set at all, because setTabs comes
                        // after the loop.
                        tabs.add(new Tab(tapps.getJSONObject(i).getInt("tappId"), tapps.getJSONObject(i).getString("url")));
                    }
                    TabManager.getINSTANCE().setTabs(tabs);
                    EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
                } catch (JSONException e) {
                    Log.w(TAG, e, "tabs request answered no tapps");
                } finally {
                    // The service stops after every response, parse errors included.
                    stopSelf(startId);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class DataIntentFactory {

        public static Intent createDataRequestIntent(Globals.eDataTypes type) {
            return new Intent(SlitteApp.getAppContext(), SlitteDataService.class).putExtra(EXTRA_DATA_TYPE, type);
        }

        public static Intent createDataRequestIntent(Globals.eDataTypes type, int param) {
            // The param is added on top of the type-only intent, under EXTRA_PARAM.
            return createDataRequestIntent(type).putExtra(EXTRA_PARAM, param);
        }
    }
}
