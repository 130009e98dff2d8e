/*
 * Clips the frame's children to a rounded rectangle. cornerRadii stores the radii and rebuilds the
 * clip path, onSizeChanged rebuilds it for the new size, and dispatchDraw applies it only while
 * the children draw, so the frame's own background is not clipped.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame whose content is clipped to rounded corners, each corner with its own radius.
 */
public class RoundFrameLayout extends FrameLayout {

    private final Path m_clip = new Path();
    /**
     * An x and a y radius per corner, in the order addRoundRect takes them; each pair is set
     * equal, so the corners are circular.
     */
    private final float[] m_radii = new float[8];

    public RoundFrameLayout(Context context) {
        super(context);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Radii in px, clockwise from the top left corner. */
    public void cornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        m_radii[0] = m_radii[1] = topLeft;
        m_radii[2] = m_radii[3] = topRight;
        m_radii[4] = m_radii[5] = bottomRight;
        m_radii[6] = m_radii[7] = bottomLeft;
        // Before the first layout the size is 0 by 0, giving an empty clip until onSizeChanged
        // rebuilds it.
        updateClip(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClip(w, h);
    }

    private void updateClip(int w, int h) {
        m_clip.reset();
        m_clip.addRoundRect(new RectF(0, 0, w, h), m_radii, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is saved and restored so that it covers only the children, not what the view
        // draws after them.
        int save = canvas.save();
        canvas.clipPath(m_clip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
