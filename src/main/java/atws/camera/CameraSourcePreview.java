/*
 * Holds a SurfaceView in the frame layout and starts the CameraSource on its holder only after two
 * events, in either order: start() was called with a source, and the surface was created. Each
 * event sets its flag and calls startIfReady, which starts the camera at most once per request. A
 * surface created again after being destroyed does not restart the camera unless start() is called
 * again. stop() drops any pending request and stops the source.
 */
package atws.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import camera.CameraSource;

/**
 * The camera preview: a surface that the camera source draws on once the surface exists.
 */
public class CameraSourcePreview extends FrameLayout {

    /** Told when the camera cannot start. */
    public interface FailureCallback {
        void onFailure(IOException exc);
    }

    private final SurfaceView m_surfaceView;
    private boolean m_surfaceAvailable;
    /**
     * Set by start(), cleared when the camera starts or on stop(); a surface created later starts
     * the camera only while this is set.
     */
    private boolean m_startRequested;
    private CameraSource m_cameraSource;
    private FailureCallback m_failureCallback;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_surfaceView = new SurfaceView(context);
        m_surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                m_surfaceAvailable = true;
                startIfReady();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                m_surfaceAvailable = false;
            }
        });
        addView(m_surfaceView);
    }

    /** Starts the camera on this preview, at once or when the surface is ready. */
    public void start(CameraSource cameraSource, FailureCallback failureCallback) {
        m_cameraSource = cameraSource;
        m_failureCallback = failureCallback;
        m_startRequested = true;
        startIfReady();
    }

    public void stop() {
        m_startRequested = false;
        if (m_cameraSource != null) {
            m_cameraSource.stop();
        }
    }

    private void startIfReady() {
        if (m_startRequested && m_surfaceAvailable && m_cameraSource != null) {
            // Cleared before the start attempt, so each request starts the camera at most once,
            // even when the start throws.
            m_startRequested = false;
            try {
                m_cameraSource.start(m_surfaceView.getHolder());
            } catch (IOException e) {
                // The request is already cleared, so a later surface creation does not retry; only
                // a new start() call does.
                m_failureCallback.onFailure(e);
            }
        }
    }
}
