package atws.shared.ui;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Base of the app's simple shape drawables. They draw on the UI thread only, so they share one
 * paint (PAINT, also reachable as sharedPaint), setting its colour before each use.
 */
public abstract class BaseDrawable extends Drawable {

    public static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected final Paint sharedPaint = PAINT;

    /** The shapes are drawn opaque in their own colours. */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
