// Stand-in for Google Nearby Messages (play-services-nearby, not served here): only the members this app calls.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
