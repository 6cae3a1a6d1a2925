// Stand-in for Google Nearby Messages (play-services-nearby, not served here): only the members this app calls.
package com.google.android.gms.nearby.messages;

import android.content.Intent;

import java.util.List;

/**
 * A subscription's intent carries the messages found and lost since the last one, as lists of
 * Message under EXTRA_FOUND and EXTRA_LOST.
 */
public class MessagesClient {
    public static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
    public static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.LOST";

    @SuppressWarnings("unchecked")
    public void handleIntent(Intent intent, MessageListener listener) {
        List<Message> found = (List<Message>) intent.getSerializableExtra(EXTRA_FOUND);
        List<Message> lost = (List<Message>) intent.getSerializableExtra(EXTRA_LOST);
        if (found != null) {
            for (Message message : found) {
                listener.onFound(message);
            }
        }
        if (lost != null) {
            for (Message message : lost) {
                listener.onLost(message);
            }
        }
    }
}
