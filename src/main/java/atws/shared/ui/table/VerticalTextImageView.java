/*
 * Image view that also paints one line of text rotated to read from bottom to top, centered
 * vertically. initAttrs reads the text, size, color and inset from XML attributes, with resource
 * defaults. init configures the paint and measures the text bounds, and onDraw lays the text along
 * a vertical path. initAttrs must run before init in each constructor because init uses the values
 * it sets.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import resources.DimenIds;
import resources.DimenRes;
import resources.StringIds;
import resources.Styleables;

public class VerticalTextImageView extends AppCompatImageView {

    private final Paint m_paint = new Paint();
    private final Path m_path = new Path();

    /**
     * The bounds of the text at the configured size, measured once in init; m_text is set only in
     * initAttrs, so the bounds stay valid.
     */
    private float m_textHeight;         // text heigth
    private float m_textWidth;

    //attrs variable
    private String m_text;
    private float m_textSize;
    private int m_textColor;
    private float m_scrollInset;

    public VerticalTextImageView(Context context) {
        super(context);
        initAttrs(context, null);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public VerticalTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init();
    }

    private void init() {
        m_paint.setColor(m_textColor);                                   // set color
        m_paint.setTextSize(m_textSize);                                 // set size in px
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        m_paint.getTextBounds(m_text, 0, m_text.length(), bounds);

        m_textHeight = bounds.height();
        m_textWidth = bounds.width();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Styleables.VerticalTextImageView, 0, 0);
        final boolean isRTL = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        try {
            final CharSequence sText = typedArray.getText(Styleables.VerticalTextImageView_text);
            m_text = sText != null ? sText.toString() : ResourceStrings.getString(StringIds.vertical_text_default);
            m_textSize = typedArray.getDimension(Styleables.VerticalTextImageView_textSize, ResourceStrings.getDimension(DimenRes.vertical_text_size));
            // The default inset is negated in right-to-left layout, which shifts the text's center
            // the other way in onDraw.
            m_scrollInset = typedArray.getDimension(Styleables.VerticalTextImageView_scrollInset, (isRTL ? -1 : 1) * ResourceStrings.getDimension(DimenRes.vertical_text_scroll_inset));
            m_textColor = typedArray.getInt(Styleables.VerticalTextImageView_textColor, BaseUIUtil.getColorFromView(this, DimenIds.header_text_color));
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path runs upward, so the glyphs sit to its left and occupy dx - textHeight to dx;
        // with width 40, inset 8 and text height 10, dx is 21 and the text spans 11 to 21,
        // centered at 16 within the first 32 pixels.
        final float dx = (getWidth() - m_scrollInset - m_textHeight)/2 + m_textHeight; // text position
        final int dy = getHeight()/2;
        // Starting the path half the text width below the view's middle centers the text
        // vertically on that point.
        final float textShift = m_textWidth/2;       // text should be centered against given center point

        m_path.reset();
        m_path.moveTo(dx, dy + textShift);                  // text runs from bottom to top
        m_path.lineTo(dx, dy - textShift);

        canvas.drawTextOnPath(m_text, m_path, 0, 0, m_paint);
    }
}
