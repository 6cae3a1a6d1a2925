package com.Renrivo.android.NTPLibrary;

/**
 * Result of the last successful NTP query.
 */
public class NTPModel {

    /**
     * Stays 0 until a query succeeds.
     */
    private long m_diff;

    /**
     * @return server time minus device time, in whole seconds
     */
    public long getDiff() {
        return m_diff;
    }

    /**
     * Package-private: only classes of this package set it.
     */
    void setDiff(long diff) {
        m_diff = diff;
    }
}
