// Stand-in for Google Nearby Messages (play-services-nearby, not served here): only the members this app calls.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;

public class Nearby {
    public static MessagesClient getMessagesClient(Context context) {
        return new MessagesClient();
    }
}
