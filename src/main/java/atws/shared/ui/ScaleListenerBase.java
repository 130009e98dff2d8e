/*
 * Tracks the running scale factor and focus point of a pinch gesture and forwards its begin,
 * change and end to subclass hooks. The factor is multiplied by each detector step and clamped to
 * the range from minScale to maxScale, while the focus is read from the detector on every step.
 * canScale gates all three callbacks.
 */
package atws.shared.ui;

import android.view.ScaleGestureDetector;

/**
 * Base class for scale listeners. It holds and updates scaling info in {@link ScaleGestureDetector.OnScaleGestureListener
 * listener} callbacks.
 */
public abstract class ScaleListenerBase implements ScaleGestureDetector.OnScaleGestureListener {

    public final float minScale;
    public final float maxScale;
    public float scaleFactor = 1.f;
    /**
     * A value of -1 means no gesture has set the focus yet; reset restores this.
     */
    public float focusX = -1;
    public float focusY = -1;

    public ScaleListenerBase(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    public abstract void onScaleStart();
    public abstract void onScaled();
    public abstract void onScaleFinish();

    public boolean canScale(){
        return true;
    }

    public final void updateScale(ScaleGestureDetector detector, boolean updateScaleFactor) {
        if (updateScaleFactor) {
            scaleFactor *= detector.getScaleFactor();
            // Example: with min 0.5 and max 3, a factor of 2 and a step of 2 give 4, which is
            // clamped to 3.
            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));
        }
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();
    }

    public void reset() {
        scaleFactor = 1.f;
        focusX = -1;
        focusY = -1;
    }

    public float getScale() {
        return scaleFactor;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * The values are stored as given, with no clamping to the scale range.
     */
    public void restoreState(float scale, float focusX, float focusY) {
        this.scaleFactor = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!canScale()){
            // Returning true while blocked tells the detector the step was consumed, and the
            // stored factor stays unchanged.
            return true;
        }
        updateScale(detector, true);
        onScaled();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (!canScale()){
            // Returning false here makes the detector ignore the rest of this gesture.
            return false;
        }

        // Only the focus is taken at the start; the scale factor stays unchanged.
        updateScale(detector, false);
        onScaleStart();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (!canScale()){
            return;
        }
        onScaleFinish();
    }
}
