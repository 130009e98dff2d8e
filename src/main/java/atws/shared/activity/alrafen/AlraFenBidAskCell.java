/*
 * A table cell that shows a combo type name as its text and paints bid/ask content from a
 * BidAskDrawable layered over the cell background. Each constructor reads the shared padding and
 * builds the drawable from a copy of the view's paint. setSizeInfo and textSize keep the drawable
 * in step with the text, then recompute the padding, which widens at the start only while the size
 * info has a type label.
 */
package atws.shared.activity.alrafen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import atws.shared.ui.table.FixedColumnTextView;

import combo.model.ComboModel;

import drawables.BidAskDrawable;

import app.resources2.ResourceStrings;

import resources.DimenRes;
import resources.DrawableIds;

import text.StringUtils;

public class AlraFenBidAskCell extends FixedColumnTextView {

    /**
     * Created in init and then given the size info and text size, so it draws at the same size as
     * the cell text.
     */
    private BidAskDrawable m_drawable;

    private final int m_padding;

    public AlraFenBidAskCell(Context context) {
        super(context);
        m_padding = ResourceStrings.getDimension(DimenRes.PADDING);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_padding = ResourceStrings.getDimension(DimenRes.PADDING);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_padding = ResourceStrings.getDimension(DimenRes.PADDING);
        init(context);
    }

    private void init(Context context) {
        // The TextPaint is a copy of the view's paint, so textSize below must also set the size on
        // it.
        m_drawable = new BidAskDrawable(new TextPaint(getPaint()), context);
        // LayerDrawable draws in array order, so the bid/ask drawing sits above the cell
        // background.
        setBackgroundDrawable(new LayerDrawable(new Drawable[]{
                ResourceStrings.getDrawable(DrawableIds.CELL_BACKGROUND),
                m_drawable
        }));
    }
    
    /**
     * Reconfigures padding according to size type width.
     */
    private void updatePadding() {
        // The start padding is half the text size, rounded up, when a type label exists: a 15 px
        // text size gives ceil(7.5) = 8 px. With no info or an empty label it is 0.
        int startPadding = 0;
        if (m_drawable.getSizeInfo() != null && !StringUtils.isEmpty(m_drawable.getSizeInfo().getTypeLabel())) {
            startPadding = (int) Math.ceil(textSize() / 2);
        }
        // Padding is reapplied only when any side differs from its target; the other three sides are always
        // m_padding.
        if (startPadding != getPaddingStart() || m_padding != getPaddingTop()
                || m_padding != getPaddingEnd() || m_padding != getPaddingBottom()) {
            setPaddingRelative(
                    startPadding,
                    m_padding,
                    m_padding,
                    m_padding
            );
        }
    }

    public void setSizeInfo(final ComboModel.ComboTypeInfo sizeInfo) {
        setText(sizeInfo.getNameOrEmpty());
        // Padding is recomputed after the drawable gets the info, because the padding depends on
        // the drawable's type label.
        m_drawable.setInfo(sizeInfo);
        updatePadding();
    }

    @Override
    public void textSize(float sizeInPx) {
        super.textSize(sizeInPx);
        // Keeps the drawable's paint matching the cell text, then rechecks the padding, since the
        // start padding scales with text size.
        m_drawable.getTextPaint().setTextSize(sizeInPx);
        updatePadding();
    }
}
