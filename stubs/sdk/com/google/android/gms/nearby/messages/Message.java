// Stand-in for Google Nearby Messages (play-services-nearby, not served here): only the members this app calls.
package com.google.android.gms.nearby.messages;

import java.io.Serializable;

/**
 * A published message: its content and a type named by the publisher.
 */
public class Message implements Serializable {
    private final byte[] content;
    private final String type;

    public Message(byte[] content, String type) {
        // Content of any size is accepted here; the real Message refuses content over
        // MAX_CONTENT_SIZE_BYTES.
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
