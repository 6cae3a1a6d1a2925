// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.cloud.response;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CloudError {
    private final String id = UUID.randomUUID().toString();
    private final int status;
    private final String message;
    private final List<Detail> details;

    public CloudError(int status, String message, Detail detail) {
        this.status = status;
        this.message = message;
        this.details = Collections.singletonList(detail);
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Detail> getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "CloudError(" + status + ", " + message + ")";
    }

    public static class Detail {
        private final String field;
        private final String message;
        private final String error;

        public Detail(String field, String message, String error) {
            this.field = field;
            this.message = message;
            this.error = error;
        }

        public String getField() {
            return field;
        }

        public String getMessage() {
            return message;
        }

        public String getError() {
            return error;
        }
    }
}
