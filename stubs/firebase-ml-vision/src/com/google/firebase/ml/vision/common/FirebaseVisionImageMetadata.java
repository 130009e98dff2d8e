/*
 * Stand-in for the barcode detector library (com.google.firebase:firebase-ml-vision), which the
 * registry does not serve. Only the members the app calls.
 */
package com.google.firebase.ml.vision.common;

/** Size, format and rotation of a camera frame. */
public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int m_width;
    private final int m_height;
    private final int m_format;
    private final int m_rotation;

    private FirebaseVisionImageMetadata(int width, int height, int format, int rotation) {
        m_width = width;
        m_height = height;
        m_format = format;
        m_rotation = rotation;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public int getFormat() {
        return m_format;
    }

    public int getRotation() {
        return m_rotation;
    }

    public static class Builder {
        private int m_width;
        private int m_height;
        private int m_format = IMAGE_FORMAT_NV21;
        private int m_rotation = ROTATION_0;

        public Builder setWidth(int width) {
            m_width = width;
            return this;
        }

        public Builder setHeight(int height) {
            m_height = height;
            return this;
        }

        /**
         * Any int is stored here, but this stub's fromByteArray then throws for every format
         * except NV21, whereas the library also takes NV16 and YV12 frames.
         */
        public Builder setFormat(int format) {
            m_format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            m_rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(m_width, m_height, m_format, m_rotation);
        }
    }
}
