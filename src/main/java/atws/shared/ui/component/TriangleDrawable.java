/*
 * Draws a filled triangle that spans the drawable's bounds and points up or down. The path is
 * rebuilt on each draw from the current bounds and direction, so a resize needs no extra call.
 * Each setter invalidates the drawable so the change shows on the next draw.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * A filled triangle over the whole bounds, pointing up (NORTH) or down (SOUTH), e.g. a price change
 * arrow.
 */
public class TriangleDrawable extends Drawable {

    public enum Direction {
        NORTH, SOUTH
    }

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The path is reused across draws to avoid allocating one per frame.
     */
    private final Path m_path = new Path();
    private Direction m_direction = Direction.NORTH;

    public TriangleDrawable() {
        this(Color.BLACK);
    }

    public TriangleDrawable(int color) {
        m_paint.setColor(color);
        m_paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        m_paint.setColor(color);
        invalidateSelf();
    }

    public void setDirection(Direction direction) {
        m_direction = direction;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        // Without the reset, each draw would add another triangle to the lines already in the
        // path.
        m_path.reset();
        // The base runs along the bottom edge and the apex sits at the top centre; bounds from 0
        // to 10 put the apex at x=5.
        if (m_direction == Direction.NORTH) {
            m_path.moveTo(b.left, b.bottom);
            m_path.lineTo(b.exactCenterX(), b.top);
            m_path.lineTo(b.right, b.bottom);
        } else {
            m_path.moveTo(b.left, b.top);
            m_path.lineTo(b.exactCenterX(), b.bottom);
            m_path.lineTo(b.right, b.top);
        }
        m_path.close();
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
        // The corners outside the triangle stay transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
