/*
 * Runs camera frames through the ML Kit barcode detector while the workflow's camera is live.
 * Detection is asynchronous: process only submits the frame, and the result arrives later in
 * onBarcodes, which boxes the first barcode on the overlay and reports it to the workflow model.
 * The volatile stop flag is set by stop, which also closes the detector, and is read on the camera
 * worker thread and in the result listener, so frames and late results after stopping are ignored.
 */
package barcode;

import android.graphics.Rect;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import atws.camera.CameraWorkflowModel;
import atws.camera.GraphicOverlay;

import camera.processing.FileSink;
import camera.processing.FrameProcessor;

import utils.Logger2;

/**
 * Looks for barcodes in each camera frame while the workflow is detecting; the first barcode found
 * is boxed on the overlay and ends the detection.
 */
public class BarcodeDetectionProcessor implements FrameProcessor {
    private final FirebaseVisionBarcodeDetector m_detector = FirebaseVision.getInstance().getVisionBarcodeDetector();
    private final GraphicOverlay m_graphicOverlay;
    private final CameraWorkflowModel m_workflowModel;
    private volatile boolean m_stopped;

    public BarcodeDetectionProcessor(GraphicOverlay graphicOverlay, CameraWorkflowModel workflowModel) {
        m_graphicOverlay = graphicOverlay;
        m_workflowModel = workflowModel;
    }

    @Override
    public void process(ByteBuffer frame, FileSink frameInfo, GraphicOverlay graphicOverlay) {
        if (m_stopped || !m_workflowModel.isCameraLive()) {
            return;
        }
        // The detector takes a byte array, so the frame's remaining bytes are copied; reading them
        // advances the buffer's position.
        final byte[] data = new byte[frame.remaining()];
        frame.get(data);
        // Rotation is the quarter-turn count that CameraSource puts in the frame info (degrees /
        // 90), which matches the metadata's 0..3 rotation values.
        final FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setWidth(frameInfo.getWidth())
                .setHeight(frameInfo.getHeight())
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setRotation(frameInfo.getRotation())
                .build();
        m_detector.detectInImage(FirebaseVisionImage.fromByteArray(data, metadata))
                .addOnSuccessListener(this::onBarcodes)
                .addOnFailureListener(e -> Logger2.err("Barcode detection failed", e));
    }

    private void onBarcodes(List<FirebaseVisionBarcode> barcodes) {
        // Checked again because results come after process has returned, possibly after stop.
        if (m_stopped || barcodes.isEmpty()) {
            return;
        }
        final FirebaseVisionBarcode barcode = barcodes.get(0);
        final Rect box = barcode.getBoundingBox();
        // Cleared first so only the newest barcode's box is drawn; a barcode without a bounding
        // box is still reported.
        m_graphicOverlay.clear();
        if (box != null) {
            m_graphicOverlay.add(box);
        }
        m_workflowModel.onBarcodeDetected(barcode);
    }

    @Override
    public void stop() {
        m_stopped = true;
        try {
            m_detector.close();
        } catch (IOException e) {
            Logger2.err("Failed to close barcode detector", e);
        }
    }
}
