package atws.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws, in the preview's coordinates, the boxes of what the
 * frame processor found. The camera source tells it the size of the preview frames.
 */
public class GraphicOverlay extends View {
    private final Object m_lock = new Object();
    private final List<Rect> m_boxes = new ArrayList<>();
    private final Paint m_boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int m_previewWidth;
    private int m_previewHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_boxPaint.setColor(Color.GREEN);
        m_boxPaint.setStyle(Paint.Style.STROKE);
        m_boxPaint.setStrokeWidth(4);
    }

    /** The size of the camera frames, whose coordinates the boxes are given in. */
    public void setCameraInfo(int previewWidth, int previewHeight) {
        synchronized (m_lock) {
            m_previewWidth = previewWidth;
            m_previewHeight = previewHeight;
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (m_lock) {
            m_boxes.clear();
        }
        postInvalidate();
    }

    /** Adds the box of a found item, in frame coordinates. */
    public void add(Rect box) {
        synchronized (m_lock) {
            m_boxes.add(new Rect(box));
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (m_lock) {
            if (m_previewWidth <= 0 || m_previewHeight <= 0) {
                return;
            }
            final float scaleX = (float) getWidth() / m_previewWidth;
            final float scaleY = (float) getHeight() / m_previewHeight;
            for (Rect box : m_boxes) {
                canvas.drawRect(new RectF(box.left * scaleX, box.top * scaleY, box.right * scaleX, box.bottom * scaleY), m_boxPaint);
            }
        }
    }
}
