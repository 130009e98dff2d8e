/*
 * Drives the back camera through the legacy Camera API. start opens it, picks a preview size near
 * 1280x720, sets NV21 and continuous focus where offered, works out the frame rotation, and starts
 * a worker thread. The camera's preview callback and that worker share one pending-frame slot
 * guarded by m_processorLock, and two callback buffers circulate between them, so at most one
 * frame waits while another is processed. stop ends the worker before releasing the camera, and
 * release also drops the processor.
 */
package camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

import atws.camera.GraphicOverlay;

import camera.processing.FileSink;
import camera.processing.FrameProcessor;

import utils.Logger2;

/**
 * The back camera, shown on a preview surface, handing each preview frame (NV21) to the frame
 * processor on a worker thread; a frame that comes while the processor is still busy is dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;

    private final GraphicOverlay m_graphicOverlay;
    private final Object m_processorLock = new Object();
    private Camera m_camera;
    private FrameProcessor m_frameProcessor;
    private Thread m_processingThread;
    private byte[] m_pendingFrame;
    private FileSink m_frameInfo;
    private boolean m_running;

    public CameraSource(GraphicOverlay graphicOverlay) {
        m_graphicOverlay = graphicOverlay;
    }

    /** Replaces the frame processor; the former one is stopped. */
    public void setFrameProcessor(FrameProcessor processor) {
        // Same lock the worker reads the processor under, so the next frame goes to the new
        // processor.
        synchronized (m_processorLock) {
            if (m_frameProcessor != null) {
                m_frameProcessor.stop();
            }
            m_frameProcessor = processor;
        }
    }

    /** Opens the camera and shows its preview on the surface. */
    public synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        // A second start while the camera is open does nothing; call stop first to restart.
        if (m_camera != null) {
            return;
        }
        final int cameraId = backCameraId();
        final Camera camera;
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable; it is
            // turned into an IOException for the caller.
            camera = cameraId < 0 ? null : Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera", e);
        }
        if (camera == null) {
            throw new IOException("No back-facing camera");
        }
        final Camera.Parameters parameters = camera.getParameters();
        final Camera.Size size = previewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // The frames come in the sensor's orientation: the preview is turned upright on screen, and
        // the processor is told how far to turn the frames.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // E.g. sensor orientation 90 with the display at rotation 0 gives (90 - 0 + 360) % 360 =
        // 90; with the display at 90 it gives 0.
        final int degrees = (info.orientation - displayDegrees() + 360) % 360;
        camera.setDisplayOrientation(degrees);
        m_frameInfo = new FileSink(size.width, size.height, degrees / 90, Camera.CameraInfo.CAMERA_FACING_BACK);
        // At 90 or 270 degrees the overlay gets width and height swapped, e.g. 1280x720 becomes
        // 720x1280.
        if (degrees % 180 == 0) {
            m_graphicOverlay.setCameraInfo(size.width, size.height);
        } else {
            m_graphicOverlay.setCameraInfo(size.height, size.width);
        }
        // NV21 has 12 bits per pixel: 1280 * 720 * 12 / 8 = 1382400 bytes, plus 1.
        final int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // Two buffers: the camera fills one while the worker holds the other.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
        try {
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            } else {
                // Without a surface the preview still needs a target, so an unattached
                // SurfaceTexture is used.
                camera.setPreviewTexture(new SurfaceTexture(0));
            }
        } catch (IOException e) {
            // m_camera is not yet set, so stop would not release this camera; it is released here.
            camera.release();
            throw e;
        }
        camera.startPreview();
        m_camera = camera;
        m_running = true;
        m_processingThread = new Thread(this::processFrames, "CameraSource");
        m_processingThread.start();
    }

    /** Closes the preview and the camera; the processor stays for the next start. */
    public synchronized void stop() {
        // The flag is cleared and the lock notified so a worker waiting for a frame wakes and
        // returns; joining it before releasing the camera means it no longer touches the camera
        // afterwards.
        m_running = false;
        synchronized (m_processorLock) {
            m_pendingFrame = null;
            m_processorLock.notifyAll();
        }
        if (m_processingThread != null) {
            try {
                m_processingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            m_processingThread = null;
        }
        if (m_camera != null) {
            m_camera.stopPreview();
            m_camera.setPreviewCallbackWithBuffer(null);
            m_camera.release();
            m_camera = null;
        }
        m_graphicOverlay.clear();
    }

    /** Stops the camera and the processor for good. */
    public void release() {
        stop();
        setFrameProcessor(null);
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (m_processorLock) {
            // A frame that was never picked up is dropped for the newer one, and its buffer goes
            // back to the camera to be filled again.
            if (m_pendingFrame != null) {
                camera.addCallbackBuffer(m_pendingFrame);
            }
            m_pendingFrame = data;
            m_processorLock.notifyAll();
        }
    }

    private void processFrames() {
        while (true) {
            final byte[] frame;
            final FrameProcessor processor;
            synchronized (m_processorLock) {
                // Loops because wait can wake without a frame or a stop.
                while (m_running && m_pendingFrame == null) {
                    try {
                        m_processorLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Checked after waking so stop ends the worker even with a frame pending.
                if (!m_running) {
                    return;
                }
                frame = m_pendingFrame;
                m_pendingFrame = null;
                processor = m_frameProcessor;
            }
            try {
                if (processor != null) {
                    processor.process(ByteBuffer.wrap(frame), m_frameInfo, m_graphicOverlay);
                }
            } catch (RuntimeException e) {
                Logger2.err("Frame processing failed", e);
            } finally {
                // The buffer is returned even when processing fails; otherwise the camera runs out
                // of buffers and delivers no more frames. m_camera is null once stop has released
                // it.
                final Camera camera = m_camera;
                if (camera != null) {
                    camera.addCallbackBuffer(frame);
                }
            }
        }
    }

    private static int backCameraId() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // -1 when no camera faces back; start then throws "No back-facing camera".
        return -1;
    }

    /** How far the screen is turned from its natural orientation, in degrees. */
    private int displayDegrees() {
        final Display display = m_graphicOverlay.getDisplay();
        return display == null ? 0 : display.getRotation() * 90;
    }

    /** The supported preview size nearest to 1280x720. */
    private static Camera.Size previewSize(Camera.Parameters parameters) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Distance is summed over both sides: 1920x1080 scores 640 + 360 = 1000, 1280x960
            // scores 240 and wins; on a tie the first listed size stays.
            final int diff = Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        // Falls back to the camera's current preview size when none is listed.
        return best != null ? best : parameters.getPreviewSize();
    }
}
