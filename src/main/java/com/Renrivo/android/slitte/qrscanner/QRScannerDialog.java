package com.Renrivo.android.slitte.qrscanner;

/**
 * The QR scanner's results: the scanner panel hands its scan on as an activity result with this code.
 */
public class QRScannerDialog {
    /**
     * onActivityResult compares its request code to this value.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
}
