package com.Renrivo.android.chayns.calls.action.general;

import java.io.Serializable;

/**
 * The web page's call for the user's position; its values reach the page as JSON.
 */
public class RequestGeoLocationCall {

    /**
     * Serializable works as is because every field is a primitive.
     */
    public static class GeoLocation implements Serializable {
        public double latitude;
        public double longitude;
        public float speed;

        public GeoLocation(double latitude, double longitude, float speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
        }
    }
}
