/*
 * Stand-in for the barcode detector library (com.google.firebase:firebase-ml-vision), which the
 * registry does not serve. Only the members the app calls.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

/** A barcode found in an image: its text and where it lies in the image. */
public class FirebaseVisionBarcode {
    private final String m_rawValue;
    private final Rect m_boundingBox;

    public FirebaseVisionBarcode(String rawValue, Rect boundingBox) {
        m_rawValue = rawValue;
        m_boundingBox = boundingBox;
    }

    /** The barcode's text as encoded; null when it could not be read as text. */
    public String getRawValue() {
        return m_rawValue;
    }

    /** The barcode's bounds in the image's coordinates; null when unknown. */
    public Rect getBoundingBox() {
        return m_boundingBox;
    }
}
