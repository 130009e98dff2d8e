/*
 * Draws an open arrow head as a rounded stroke inside the drawable's bounds, pointing down or up.
 * setDirection, setAlpha and setColorFilter change the direction or the shared paint and
 * invalidate, so the next draw rebuilds the path from the current bounds with them.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * A chevron (an open arrow head, "v" or "^") drawn as a stroke inside the bounds; UP usually means
 * "collapse", DOWN "expand".
 */
public class Chevron extends Drawable {

    public enum Direction {
        UP, DOWN
    }

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();
    private Direction m_direction = Direction.DOWN;

    public Chevron(int color, float strokeWidth) {
        m_paint.setColor(color);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(strokeWidth);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setDirection(Direction direction) {
        m_direction = direction;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        // Insetting by the stroke width keeps the rounded ends of the stroke inside the bounds.
        float inset = m_paint.getStrokeWidth();
        float left = b.left + inset;
        float right = b.right - inset;
        // The chevron is half as high as wide, centred vertically.
        float half = (right - left) / 4;
        float cy = b.exactCenterY();
        // Example: bounds 40×40 with stroke 2 give left 2, right 38, half 9 and cy 20; pointing
        // DOWN, the tip lies at y 29 and both ends at y 11.
        float tipY = m_direction == Direction.DOWN ? cy + half : cy - half;
        float endY = m_direction == Direction.DOWN ? cy - half : cy + half;
        // The path object is reused between draws, so the previous shape is cleared first.
        m_path.reset();
        m_path.moveTo(left, endY);
        m_path.lineTo(b.exactCenterX(), tipY);
        m_path.lineTo(right, endY);
        canvas.drawPath(m_path, m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the stroke leaves most pixels of the bounds uncovered and the alpha
        // can change.
        return PixelFormat.TRANSLUCENT;
    }
}
