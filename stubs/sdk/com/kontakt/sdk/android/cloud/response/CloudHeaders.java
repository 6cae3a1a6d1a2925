// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.cloud.response;

/**
 * Response headers; the stand-in sends none.
 */
public class CloudHeaders {
}
