/*
 * Custom view that draws a small marker whose shape is chosen from its color. Red gives a stroked
 * cross, black a stroked short check, and any other applied color a filled circle. The shapes are
 * static templates in a unit square, and setSize scales them into the member path. applyColor
 * picks the shape and zeroes the cached size, so the next onDraw rebuilds the path at the current
 * size.
 */
package atws.shared.activity.jaltavio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.ThemeUtil;

import colors.ColorUtils2;

public class StatusView extends View {

    public static final int redColor = Color.parseColor("#AA0000");
    public static final int blackColor = Color.parseColor("#000000");
    public int height = 0;
    public int width = 0;
    public int color = 0;
    public int shapeType;

    public final Path  path = new Path();
    public final Paint paint = new Paint();
    public final Matrix  matrix = new Matrix();

    private static final int CIRCLE = 1;
    private static final int CROSS = 2;
    private static final int DASH =3;

    /**
     * Templates span 0..1 on both axes and are scaled by the view size in setSize.
     */
    public static Path circlePath = new Path();
    static {
        circlePath.addCircle(0.5f, 0.5f, 0.5f, Path.Direction.CW);
        circlePath.close();
    }

    public static Path  octagonPath = new Path();
    static {
        octagonPath.moveTo(0.29f, 0f);
        octagonPath.lineTo(0.71f, 0f);
        octagonPath.lineTo(1f, 0.29f);
        octagonPath.lineTo(1f, 0.71f);
        octagonPath.lineTo(0.71f, 1f);
        octagonPath.lineTo(0.29f, 1f);
        octagonPath.lineTo(0f, 0.71f);
        octagonPath.lineTo(0f, 0.29f);
        octagonPath.close();
    }

    public static Path checkPath = new Path();
    static {
        checkPath.moveTo(0.1f, 0.4f);
        checkPath.lineTo(0.4f, 1f);
        checkPath.lineTo(0.9f, 0f);
        checkPath.lineTo(0.4f, 0.7f);
        checkPath.close();
    }

    public static Path shortCheckPath =  new Path();
    static {
        shortCheckPath.moveTo(0.15f, 0.6f);
        shortCheckPath.lineTo(0.4f, 0.9f);
        shortCheckPath.lineTo(0.9f, 0.45f);
    }

    public static Path squarePath = new Path();
    static {
        squarePath.moveTo(0f, 0f);
        squarePath.lineTo(0f, 1f);
        squarePath.lineTo(1f,1f);
        squarePath.lineTo(1f,0f);
        squarePath.close();
    }

    public static Path crossPath =  new Path();
    static {
        crossPath.moveTo(0.2f, 0.2f);
        crossPath.lineTo(0.8f, 0.75f);

        crossPath.moveTo(0.8f, 0.2f);
        crossPath.lineTo(0.2f, 0.75f);
    }

    /**
     * This stroke width is in template units. setSize replaces it with 13% of the side for stroked
     * shapes.
     */
    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0.13f);
    }

    public final void setSize(int newWidth, int newHeight) {
        if (newWidth != width || newHeight != height) {
            width = newWidth;
            height = newHeight;
            matrix.reset();
            path.reset();

            // Stroked shapes keep their aspect ratio by scaling to the shorter side and centering.
            // For example, a 40x20 view scales by 20, shifts 10 to the right and strokes 2.6
            // pixels wide.
            if (shapeType == CROSS || shapeType == DASH) {
                int size = Math.min(width, height);
                final float scaleValue = size;
                matrix.postScale(scaleValue, scaleValue);
                matrix.postTranslate((width - size) / 2f, (height - size) / 2f);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scaleValue * 0.13f);
                path.addPath(shapeType == CROSS ? crossPath : shortCheckPath, matrix);
            } else {
                // Filled shapes stretch to the full width and height, so a non-square view draws
                // an ellipse. Before any applyColor, shapeType is 0, so the square is used.
                paint.setStyle(Paint.Style.FILL);
                matrix.postScale(width, height);
                path.addPath(shapeType == CIRCLE ? circlePath : squarePath, matrix);
            }
        }
    }

    public void applyColor(int newValue, boolean newShape) {
        // The shape is chosen again only when the color actually changes and newShape is set.
        // Zeroing the size forces setSize to rebuild the path on the next draw, unless the view
        // itself measures 0 by 0.
        if (newShape && color != newValue) {
            width = 0;
            height = 0;
            color = newValue;
            if (color == redColor) {
                shapeType = CROSS;
            } else if (color == blackColor) {
                shapeType = DASH;
            } else {
                shapeType = CIRCLE;
            }
        }
        // The dark-theme conversion affects only the dash. The shape was still chosen from the raw
        // color.
        int shownColor = (shapeType == DASH && ThemeUtil.isDarkTheme(getContext())) ? ColorUtils2.toDarkThemeColor(newValue) : newValue;
        paint.setColor(shownColor);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The path is rebuilt only when the size differs from the cached one.
        setSize(getWidth(), getHeight());
        canvas.drawPath(path, paint);
    }

    /**
     * Recolors the view but keeps the current shape.
     */
    public void setColor(int color) {
        applyColor(color, false);
    }

}
