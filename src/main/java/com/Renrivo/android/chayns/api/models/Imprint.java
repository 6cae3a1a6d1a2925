package com.Renrivo.android.chayns.api.models;

/**
 * Where a site's imprint and privacy pages are: a tapp id (0 for none) and the parameters to add to its URL.
 */
public class Imprint {
    private final int imprintTappId;
    private final String imprintParam;
    private final int privacyTappId;
    private final String privacyParam;

    /**
     * Immutable: the values are fixed here, stored as given without checks, and a param may be
     * null.
     */
    public Imprint(int imprintTappId, String imprintParam, int privacyTappId, String privacyParam) {
        this.imprintTappId = imprintTappId;
        this.imprintParam = imprintParam;
        this.privacyTappId = privacyTappId;
        this.privacyParam = privacyParam;
    }

    public int getImprintTappId() {
        return imprintTappId;
    }

    public String getImprintParam() {
        return imprintParam;
    }

    public int getPrivacyTappId() {
        return privacyTappId;
    }

    public String getPrivacyParam() {
        return privacyParam;
    }
}
