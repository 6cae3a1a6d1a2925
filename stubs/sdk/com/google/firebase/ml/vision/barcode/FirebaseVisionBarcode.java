/*
 * Stand-in for Firebase ML Vision's FirebaseVisionBarcode (com.google.firebase.ml.vision.barcode, not served by any
 * registry): a decoded barcode. Only the members the app calls.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    private final String rawValue;

    public FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
