/*
 * Stand-in for the barcode detector library (com.google.firebase:firebase-ml-vision), which the
 * registry does not serve. Only the members the app calls; the decoding is handed to ZXing
 * (com.google.zxing:core), which is served.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    /** A new detector of every barcode format the decoder knows. */
    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector() {
        return new FirebaseVisionBarcodeDetector();
    }
}
