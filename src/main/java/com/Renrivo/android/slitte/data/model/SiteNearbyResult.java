package com.Renrivo.android.slitte.data.model;

/**
 * A site near the user's position (one of the nearby request's "locations"), with the same fields as a search result.
 */
public class SiteNearbyResult extends SiteSearchResult {
}
