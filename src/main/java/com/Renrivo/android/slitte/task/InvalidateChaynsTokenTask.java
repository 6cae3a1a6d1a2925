package com.Renrivo.android.slitte.task;

import android.os.AsyncTask;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the login service that the given tokens (long, short) are no longer used: DELETE v2/token with each.
 */
public class InvalidateChaynsTokenTask extends AsyncTask<String, Void, Void> {
    /**
     * Full class name as the log tag, so entries can be traced to this task.
     */
    private static final String TAG = InvalidateChaynsTokenTask.class.getName();

    @Override
    protected Void doInBackground(String... tokens) {
        for (String token : tokens) {
            // A missing long or short token is skipped without stopping the other.
            if (token == null) {
                continue;
            }
            try {
                // The property value must end with "/", because "token" is appended directly.
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sdk.login.v2.url", "https://auth.login-service.example/v2/") + "token").openConnection();
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // getResponseCode sends the request; without this call no DELETE would go out.
                Log.v(TAG, "token invalidated", new LogData().add("status", connection.getResponseCode()));
                connection.disconnect();
            } catch (Exception e) {
                Log.w(TAG, e, "invalidate token failed");
            }
        }
        return null;
    }
}
