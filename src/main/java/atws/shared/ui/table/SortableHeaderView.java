/*
 * Header text view that draws a small sort triangle, optionally flanked by two thin bars, centered
 * over its text. setSorting stores visibility, color, direction and bar state in the SortTriangle.
 * onDraw finds where the text line starts for the current gravity and layout direction and asks
 * the triangle to draw itself there. animateSortChange shows the sort color at once and fades it
 * to a default color after a delay. initialize must run in every constructor because all of these
 * use m_triangle.
 */
package atws.shared.ui.table;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import resources.DimenIds;
import resources.DimenRes;

public class SortableHeaderView extends AdjustableTextView {

    // triangle indicator will be hidden.
    public static final int HIDE_INDICATOR = 0;
    /**
     * The fade lasts 350 ms and starts 5000 ms after animateSortChange, so the sort color stays
     * visible for five seconds.
     */
    private static final int DURATION_ANIMATION = 350;
    private static final int DURATION_ANIMATION_DELAY = 5000;
    private boolean m_isIndicatorVisible;
    private ValueAnimator m_indicatorColorAnimator;

    public SortableHeaderView(Context context) {
        super(context);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SortableHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private SortableHeaderView.SortTriangle m_triangle;

    private void initialize(Context context) {
        m_triangle = new SortableHeaderView.SortTriangle(context);
    }

    /**
     * A running animator loses its listeners before it is cancelled, so it cannot recolor the
     * triangle afterwards; the new one sets the color on each frame and invalidates, so onDraw
     * repaints it.
     */
    public void animateSortChange(@ColorInt final int sortIndicator,@ColorInt final int defaultColor, final Boolean asc, final boolean linesVisible) {
        if (m_indicatorColorAnimator != null) {
            m_indicatorColorAnimator.removeAllUpdateListeners();
            m_indicatorColorAnimator.cancel();
        }
        setSorting(sortIndicator, asc, linesVisible);
        m_indicatorColorAnimator = ValueAnimator.ofArgb(sortIndicator, defaultColor);
        m_indicatorColorAnimator.setDuration(DURATION_ANIMATION);
        m_indicatorColorAnimator.setStartDelay(DURATION_ANIMATION_DELAY);
        m_indicatorColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                @ColorInt final Integer color = (Integer) animator.getAnimatedValue();
                m_triangle.setColor(color);
                SortableHeaderView.this.invalidate();
            }
        });
        m_indicatorColorAnimator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // Ending a started animator on detach, after removing its listeners, stops a pending or
        // running fade from touching the detached view.
        if (m_indicatorColorAnimator != null && m_indicatorColorAnimator.isStarted()) {
            m_indicatorColorAnimator.removeAllUpdateListeners();
            m_indicatorColorAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final boolean isRtl = BaseUIUtil.isRtl();
        if (m_isIndicatorVisible) {
            Layout layout = getLayout();
            // Only the relative horizontal bits are compared: START, LEFT in LTR and RIGHT in RTL
            // count as start-aligned, CENTER_HORIZONTAL as centered, and any other value as
            // end-aligned.
            final int g = (getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
            int lineLeft; // text line offset  from the left of the view.
            if (g == Gravity.CENTER_HORIZONTAL) {
                lineLeft = (int) (isRtl ? layout.getLineLeft(0) :  layout.getPrimaryHorizontal(0)); // in case of gravity=center, lineLeft = start of the text.
            } else if (g != Gravity.START && !(g == Gravity.LEFT && !isRtl) && !(g == Gravity.RIGHT && isRtl)) {
                // For end alignment in LTR the line starts at the width minus the end padding
                // minus the line width, e.g. 100 - 8 - 40 = 52; in RTL the end side is the left
                // one, so the end padding itself is the offset.
                lineLeft = isRtl ?  getPaddingEnd() :  (int) (getWidth() - getPaddingEnd() - layout.getLineWidth(0)); // gravity aligned to the end: offset from the end padding
            } else { // case: gravity aligned to the start
                lineLeft = !isRtl ? getPaddingStart(): (int) (getWidth() - getPaddingStart()- layout.getLineWidth(0));
            }
            int lineWidth = (int) layout.getLineWidth(0);  // assuming 1-line text - layout text is not wrapped after measuring/
            m_triangle.drawIndicator(canvas, lineLeft, lineWidth, this);
        }
    }

    /**
     * This method defines triangle state (e.g., color)
     */
    public void setSorting(int sortIndicator, Boolean asc, boolean linesVisible) {
        // A sortIndicator equal to HIDE_INDICATOR hides the indicator; any other value is used
        // directly as the triangle color.
        m_isIndicatorVisible = sortIndicator != SortableHeaderView.HIDE_INDICATOR;
        m_triangle.setColor(sortIndicator);
        m_triangle.setAscending(asc);
        m_triangle.setShowBars(linesVisible);
    }

    /**
     * Holds the indicator's sizes, paints and current state; the sizes are fixed in pixels at
     * construction from dp values and dimension resources.
     */
    public static class SortTriangle {
        public final int barGap;
        public final Paint barPaint;
        public final int textGap;
        public final int textSize;
        public final int triangleWidth;
        public Boolean ascending;
        public final float barWidth;
        public final int barLift;
        public final Path trianglePath;
        public final Paint trianglePaint;
        public final int arrowGap;
        public final int textPadding;
        public boolean showBars;

        public SortTriangle(Context context) {
            this.trianglePath = new Path();
            this.trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.barPaint = new Paint();
            this.barPaint.setColor(BaseUIUtil.resolveColor(context, DimenIds.header_text_color));
            this.triangleWidth = BaseUIUtil.dpToPx(6);
            this.arrowGap = BaseUIUtil.dpToPx(3);
            this.textGap = BaseUIUtil.dpToPx(3);
            this.barWidth = BaseUIUtil.dpToPx(1);
            this.barGap = BaseUIUtil.dpToPx(1);
            this.barLift = BaseUIUtil.dpToPx(1);
            this.textSize = ResourceStrings.getDimension(DimenRes.sort_indicator_text_size);
            // The padding is doubled to cover both sides of the text slot.
            this.textPadding = ResourceStrings.getDimension(DimenRes.sort_indicator_padding) * 2;
        }

        private void setShowBars(boolean val) {
            this.showBars = val;
        }

        private void setColor(int color) {
            this.trianglePaint.setColor(color);
        }

        /**
         * The view's own paint is borrowed to measure at the indicator text size, so its size is
         * restored at the end; this runs after super.onDraw, so the temporary size does not affect
         * the label.
         */
        private void drawIndicator(Canvas canvas, int lineLeft, int lineWidth, TextView view) {
            final Paint paint = view.getPaint();
            final float prevTextSize = paint.getTextSize();
            paint.setTextSize(textSize); // set readable font size
            final Paint.FontMetrics fm = paint.getFontMetrics();
            final float toolbarSlotTextSize = textPadding + Math.abs(fm.top) + fm.bottom;           // we use the current height slot for text.

            final int ty = Math.abs(view.getTop());                                         // adjust for translation
            // Only ascending == true puts the indicator at the top of the slot with the apex up;
            // false and null put it at the bottom pointing down, with the base arrowGap above the
            // apex.
            boolean displayAtTop = ascending != null && ascending;
            final float fixedPosition = displayAtTop ? (ty + textGap) : (ty + toolbarSlotTextSize - textGap);  // text position
            final float triangleleTop = displayAtTop ? fixedPosition + arrowGap : fixedPosition - arrowGap;
            final float triangleBottom = fixedPosition;

            // Centers the triangle on the text line: with lineLeft 10, lineWidth 40 and
            // triangleWidth 12 it spans 24 to 36, with the apex at 30.
            final int triangleLeft = lineLeft + (lineWidth - triangleWidth) / 2;
            final int triangleRight = triangleLeft + triangleWidth;

            // Draw triangle
            trianglePath.reset();
            trianglePath.moveTo(triangleLeft, triangleleTop);
            trianglePath.lineTo(triangleRight, triangleleTop);
            trianglePath.lineTo(triangleLeft + triangleWidth / 2f, triangleBottom);
            trianglePath.lineTo(triangleLeft, triangleleTop);
            trianglePath.close();
            canvas.drawPath(trianglePath, trianglePaint);

            // Draw bars
            if (showBars) {
                float barTop = displayAtTop ? triangleleTop + (barLift) : triangleleTop - barLift;
                float barBottom = displayAtTop ? triangleBottom - barLift : triangleBottom + barLift;
                // The bars extend barLift beyond both ends of the triangle; the swap keeps
                // barBottom as the smaller y in both directions, and drawRect receives it as the
                // top edge.
                if (!displayAtTop) {
                    float tmp = barTop;
                    barTop = barBottom;
                    barBottom = tmp;
                }
                canvas.drawRect(
                        triangleLeft - barGap - barWidth, barBottom,
                        triangleLeft - barGap, barTop, barPaint);
                canvas.drawRect(
                        triangleRight + barGap, barBottom,
                        triangleRight + barGap + barWidth, barTop, barPaint);
            }
            paint.setTextSize(prevTextSize); //restore font size
        }

        private void setAscending(Boolean val) {
            this.ascending = val;
        }
    }
}
