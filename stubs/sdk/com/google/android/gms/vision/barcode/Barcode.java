/*
 * Stand-in for Google Mobile Vision's Barcode (com.google.android.gms.vision.barcode, not served by any registry):
 * a decoded barcode. Only the members the app calls.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
