/*
 * Extends the high/low band view so that two labels sit at its bottom corners, shrunk together
 * when they would not fit the width between the insets. In right-to-left layouts the labels swap
 * sides. The base class still draws the band afterwards, and when either label is empty only the
 * base drawing happens. setValues stores the labels and passes the band figures to setBandValues.
 */
package atws.activity.contractdetails4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.shared.util.BaseUIUtil;

import text.StringUtils;

public class HighLowTodayBand4 extends HighLowTodayBand {
    public HighLowTodayBand4(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Base label size before fitting, scaled by BaseUIUtil.getScale().
     */
    public static final float textSize = (float) (15.0f * BaseUIUtil.getScale());
    /**
     * Smallest gap kept between the two labels, also scaled.
     */
    public static final float spacing =  (float) (10.0f * BaseUIUtil.getScale());

    public CharSequence leftText;
    public CharSequence rightText;
    public TextPaint textPaint = new TextPaint();

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (StringUtils.isEmpty(leftText) || StringUtils.isEmpty(rightText)) {
            super.onDraw(canvas);
            return;
        }

        float width = getWidth();
        float height = getHeight();
        float offset = hasInsets() ? (float) HORIZONTAL_INSET : 0.0f;

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor());
        // The size is reset on every draw, so the shrink below never builds up over repeated
        // draws.
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
        float leftWidth = textPaint.measureText(leftText, 0, leftText.length());
        float rightWidth = textPaint.measureText(rightText, 0, rightText.length());

        float availableWidth = width - 2 * offset;
        float totalWidth = leftWidth + rightWidth + spacing;
        if (totalWidth > availableWidth) {
            // Shrinks both labels by one factor so their widths plus the gap fit. For example,
            // with 300 available, left 180 and right 150, the total of 340 is too wide, so factor
            // = 290/330 ≈ 0.88. Both widths are measured again at the new size.
            float factor = (availableWidth - spacing) / (leftWidth + rightWidth);
            textPaint.setTextSize(textSize * factor);
            leftWidth = textPaint.measureText(leftText, 0, leftText.length());
            rightWidth = textPaint.measureText(rightText, 0, rightText.length());
        }

        // Measure for height. Beware of the space between letters for height also.
        float textHeight =  textPaint.descent() + textPaint.ascent() * -1.0f;

        // Places the top of the text one text height above the bottom edge, raised further by
        // BOTTOM_INSET when insets apply.
        float y = height - textHeight - (hasInsets() ? (float) BOTTOM_INSET : 0.0f);

        // 1. Set canvas onto top-left corner of the first StaticLayout to draw.
        // 2. Draw text.
        // 3. Return canvas to initial position.
        // 4. Set canvas onto top-right corner of the second StaticLayout to draw.
        // 5. Draw text.
        // 6. Return canvas to initial position.
        StaticLayout.Builder leftStaticLayout = createLayoutBuilder(leftText, (int) leftWidth, textPaint);
        StaticLayout.Builder rightStaticLayout = createLayoutBuilder(rightText, (int) rightWidth, textPaint);

        if (BaseUIUtil.isRtl()) {
            canvas.translate(offset, y); // 1
            rightStaticLayout.build().draw(canvas); // 2
            canvas.translate(-offset, -y); // 3
            // The x is chosen so that the label's right edge meets the right inset.
            canvas.translate(width - offset - leftWidth, y); // 4
            leftStaticLayout.build().draw(canvas); // 5
            canvas.translate(-(width - offset - leftWidth), -y); // 6
        } else {
            canvas.translate(offset, y); // 1
            leftStaticLayout.build().draw(canvas); // 2
            canvas.translate(-offset, -y); // 3
            canvas.translate(width - offset - rightWidth, y); // 4
            rightStaticLayout.build().draw(canvas); // 5
            canvas.translate(-(width - offset - rightWidth), -y); // 6
        }

        super.onDraw(canvas);
    }

    public void setValues(double strikePrice, CharSequence leftText, double currentLastPrice, CharSequence rightText, double todayLow, double todayHigh, double previousClosePrice, CharSequence bidPrice, double askPrice, CharSequence ask, boolean fxNotAllowed, String fxDescr) {
        this.leftText = leftText;
        this.rightText = rightText;

        // The labels are kept here for onDraw; every other value goes to the base band.
        setBandValues(strikePrice, currentLastPrice, todayLow, todayHigh, previousClosePrice, bidPrice, askPrice, ask, fxNotAllowed, fxDescr);
    }

    @Override
    public boolean useExternalLabels() {
        return true;
    }

    @Override
    public boolean shouldDrawBand() {
        // Draws the band only when values exist and either the band is not restricted or there is
        // no restriction text.
        return hasValues() && (!isRestricted() || StringUtils.isEmpty(restrictionText()));
    }
}
