/*
 * Stand-in for the barcode detector library (com.google.firebase:firebase-ml-vision), which the
 * registry does not serve. Only the members the app calls; ZXing (com.google.zxing:core) decodes.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Finds the barcodes of an NV21 camera frame (its luminance plane). */
public class FirebaseVisionBarcodeDetector implements Closeable {
    private final GenericMultipleBarcodeReader m_reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    /**
     * The barcodes in the image turned upright by its rotation, with bounds in the upright image;
     * none when it holds none. The task is complete when returned.
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        final int turns = image.getRotation() & 3;
        final int width = turns % 2 == 0 ? image.getWidth() : image.getHeight();
        final int height = turns % 2 == 0 ? image.getHeight() : image.getWidth();
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(upright(image, turns), width, height,
                0, 0, width, height, false);
        try {
            final Result[] results = m_reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
            final List<FirebaseVisionBarcode> barcodes = new ArrayList<>(results.length);
            for (Result result : results) {
                barcodes.add(new FirebaseVisionBarcode(result.getText(), bounds(result.getResultPoints())));
            }
            return Tasks.forResult(barcodes);
        } catch (NotFoundException e) {
            return Tasks.forResult(Collections.<FirebaseVisionBarcode>emptyList());
        } catch (ReaderException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** The luminance plane (the first width * height bytes of NV21) turned clockwise by quarter turns. */
    private static byte[] upright(FirebaseVisionImage image, int turns) {
        final byte[] data = image.getData();
        if (turns == 0) {
            return data;
        }
        final int w = image.getWidth();
        final int h = image.getHeight();
        final byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final byte v = data[y * w + x];
                if (turns == 1) {
                    out[x * h + (h - 1 - y)] = v;
                } else if (turns == 2) {
                    out[(h - 1 - y) * w + (w - 1 - x)] = v;
                } else {
                    out[(w - 1 - x) * h + y] = v;
                }
            }
        }
        return out;
    }

    private static Rect bounds(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        final Rect rect = new Rect((int) points[0].getX(), (int) points[0].getY(), (int) points[0].getX(), (int) points[0].getY());
        for (ResultPoint p : points) {
            if (p != null) {
                rect.union((int) p.getX(), (int) p.getY());
            }
        }
        return rect;
    }

    @Override
    public void close() throws IOException {
    }
}
