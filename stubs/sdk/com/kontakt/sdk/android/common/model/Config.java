// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.common.model;

/**
 * A secure config for one beacon: the request the beacon is to apply and, once written, the
 * beacon's response with its time.
 */
public class Config {
    private final String uniqueId;
    private final String secureRequest;
    private String secureResponse;
    private long secureResponseTime;

    public Config(String uniqueId, String secureRequest) {
        this.uniqueId = uniqueId;
        this.secureRequest = secureRequest;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getSecureRequest() {
        return secureRequest;
    }

    public String getSecureResponse() {
        return secureResponse;
    }

    public long getSecureResponseTime() {
        return secureResponseTime;
    }

    public void applySecureResponse(String response, long unixTimestamp) {
        secureResponse = response;
        secureResponseTime = unixTimestamp;
    }
}
