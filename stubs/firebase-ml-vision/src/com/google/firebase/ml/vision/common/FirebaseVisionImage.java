/*
 * Stand-in for the barcode detector library (com.google.firebase:firebase-ml-vision), which the
 * registry does not serve. Only the members the app calls.
 */
package com.google.firebase.ml.vision.common;

/** A camera frame in NV21, with its size. */
public class FirebaseVisionImage {
    private final byte[] m_data;
    private final FirebaseVisionImageMetadata m_metadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        m_data = data;
        m_metadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        if (metadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Only NV21 frames are supported");
        }
        return new FirebaseVisionImage(data, metadata);
    }

    public byte[] getData() {
        return m_data;
    }

    public int getWidth() {
        return m_metadata.getWidth();
    }

    public int getHeight() {
        return m_metadata.getHeight();
    }

    /** Quarter turns clockwise that make the frame upright (ROTATION_0 .. ROTATION_270). */
    public int getRotation() {
        return m_metadata.getRotation();
    }
}
