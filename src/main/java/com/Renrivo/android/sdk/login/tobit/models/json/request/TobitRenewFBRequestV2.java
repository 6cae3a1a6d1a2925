package com.Renrivo.android.sdk.login.tobit.models.json.request;

/**
 * Body of a v2 token request; Jackson writes its fields as they are named.
 */
public class TobitRenewFBRequestV2 {

    private final int locationId;
    private final int tokenType;
    /**
     * False unless setHash is called before the body is written.
     */
    private boolean hash;

    public TobitRenewFBRequestV2(int locationId, int tokenType) {
        this.locationId = locationId;
        this.tokenType = tokenType;
    }

    public void setHash(boolean hash) {
        this.hash = hash;
    }
}
