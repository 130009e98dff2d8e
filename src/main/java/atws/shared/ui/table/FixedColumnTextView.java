/*
 * Shows table cell text in a width derived from a percentage of a reference width plus extra
 * pixels, shrinking the font so the longest line fits. onMeasure picks the reference width: a
 * fixed layout width, else the width spec of a registered parent when it changed, else the display
 * width while no width is known. updateWidth turns that into the view width and a text budget, and
 * recalcTextSize fits the font into that budget less the room a decoration needs. Changes to the
 * frozen flag, the tick or the text re-run the fit. onDraw paints an arrow when frozen, otherwise
 * a colored dot for a decorating tick.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PaintStats;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import contract.Tick;

import utils.StringList;
import utils.StringUtils;

/**
 * Base TextView for fixed column layout.
 */
public class FixedColumnTextView extends PrivacyModeTextView implements DecoratedTextHost, OrderEntryFragment.TextDecorationListener {
    /**
     * m_wPercentage is the share of the reference width; 0 or Integer.MAX_VALUE means none, and
     * the view then measures as a plain TextView.
     */
    private int m_wPercentage, m_width = 0;     // m_width is the calculated width of the view
    protected int m_pips;
    private int m_desiredTextWidth;             // width to be used for font size adjustment
    private boolean m_frozenDecoration;
    private Tick m_tick = Tick.NONE;
    private float m_textSize;
    /**
     * Width of the widest line at the fitted font size, refreshed by every recalcTextSize that
     * passes its early return.
     */
    private float m_realTextWidth;
    private int m_diamondDecorationOffset;
    private int m_tickDecorationOffset;

    /**
     * A positive m_fixedLayoutWidth takes priority over the parent and the display as the
     * reference width in onMeasure.
     */
    private int m_extraWidth, m_fixedLayoutWidth;
    /**
     * Resolved lazily the first time a decorating tick is set, so they stay null until then;
     * onDraw reads them only for decorating ticks.
     */
    private Integer m_downTickColor, m_upTickColor;

    private MeasureSpecSource m_parent;
    /**
     * Width spec used for the last parent-based width, so the width is recomputed only when the
     * parent's spec changes; it starts at 0.
     */
    private int m_lastParentMeasureSpec;

    protected final PaintStats m_stat = PaintStats.create(Color.MAGENTA);
    /**
     * When PaintStats.create gives null, every timer and overlay call below is skipped.
     */
    protected final boolean m_countStat = m_stat != null;

    public FixedColumnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedColumnTextView(Context context) {
        super(context);
    }

    /**
     * Both 0 and Integer.MAX_VALUE count as unset for widths and percentages.
     */
    private static boolean isNull(int val) {
        return val == 0 || val == Integer.MAX_VALUE;
    }

    /**
     * Subtracts the decoration room from the text budget, resets the paint to the base size, fits
     * the font to the widest line within the budget and the max line count, then records the
     * measured width. Does nothing in edit mode or for null text.
     */
    private void recalcTextSize(final CharSequence textChanged, boolean isFrozen, Tick tick) {
        if (isInEditMode() || textChanged == null) return;
        final String text = textChanged.toString();

        int pureTextWidth = m_desiredTextWidth;

        if (isFrozen) {
            getPaint().setTextSize(ColumnDecorations.positiveColor);
            // A frozen decoration reserves ColumnDecorations.positiveColor plus the tick offset on
            // both sides. A decorated tick reserves twice ColumnDecorations.negativeColor plus the
            // same offsets.
            pureTextWidth -= ColumnDecorations.positiveColor + 2 * m_tickDecorationOffset;
        } else if (tick.decorate()) {
            pureTextWidth -= (2 * ColumnDecorations.negativeColor + 2 * m_tickDecorationOffset);
        }
        // Starting from m_textSize means each fit begins at the base size rather than at whatever
        // size the paint holds; with m_textSize 0 the current paint size is the start.
        if (getPaint() != null && m_textSize != 0) {
            getPaint().setTextSize(m_textSize);
        }
        BaseUIUtil.fitTextViewSizeDefault(this, getLongestTextIfWrappedWithNewLine(text), pureTextWidth, getMaxLines());
        // This is measured on the longest line, with the fitted size.
        m_realTextWidth = getPaint().measureText(getLongestTextIfWrappedWithNewLine(text));
    }

    /**
     * The invalidate is needed because the decoration drawn in onDraw changes along with the text
     * size.
     */
    private void recalcTextSizeIfNeeded(boolean isChanged, boolean isFrozen, Tick tick) {
        if (isChanged) {
            recalcTextSize(getText(), isFrozen, tick);
            invalidate();
        }
    }

    public boolean frozenDecoration() {
        return m_frozenDecoration;
    }

    public float textSize() {
        return m_textSize;
    }

    /**
     * recalc runs before the field is stored, which is why the new flag is passed in explicitly
     * instead of read from m_frozenDecoration.
     */
    public void frozenDecoration(boolean frozenDecoration) {
        recalcTextSizeIfNeeded(frozenDecoration != m_frozenDecoration, frozenDecoration, tick());
        m_frozenDecoration = frozenDecoration;
    }

    public void textSize(float textSize) {
        m_textSize = textSize;
    }

    /**
     * A null tick is stored as Tick.NONE. As with frozenDecoration, the new tick is handed to the
     * recalc before the field changes.
     */
    public void tick(Tick tick) {
        if (tick == null) tick = Tick.NONE;

        recalcTextSizeIfNeeded(tick != m_tick, m_frozenDecoration, tick);
        m_tick = tick;
        if (tick.decorate()) {
            if (m_upTickColor == null) {
                m_upTickColor = BaseUIUtil.resolveColor(getContext(), resources.DimenIds.upTickColor);
            }
            if (m_downTickColor == null) {
                m_downTickColor = BaseUIUtil.resolveColor(getContext(), resources.DimenIds.downTickColor);
            }
        }
    }

    /**
     * Example: 25 percent of 1080 with extra width 10 gives 270 + 10 = 280; 6 percent is 16.8, cut
     * to 16; with paddings of 8 and 8 the text budget is 280 - 16 - 16 = 248.
     */
    private void updateWidth(int parentW) {
        if (isNull(m_wPercentage)) {
            m_width = m_desiredTextWidth = 0;
        } else {
            m_width = m_wPercentage * parentW / 100 + m_extraWidth;

            // leave 6% of the width plus the paddings free of text
            m_desiredTextWidth = m_width - (int) (m_width * 0.06) - getPaddingLeft() - getPaddingRight();
        }
    }

    /**
     * Sets offset value that has to be used for drawing diamond decoration drawable
     */
    public void diamondDecorationOffset(int offset) {
        m_diamondDecorationOffset = offset;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (m_countStat) m_stat.drawOverlay(canvas, this, false);
    }

    public void extraWidth(int extraWidth) {
        m_extraWidth = extraWidth;
    }

    /**
     * @param wPercent Width percent of the Layout node.
     */
    public void fieldWidthPercentage(int wPercent) {
        m_wPercentage = wPercent;
    }

    public void fixedLayoutWidth(int width) {
        m_fixedLayoutWidth = width;
    }

    /**
     * Text without a newline comes back as it is. Otherwise each line is measured with the current
     * paint, and on a tie the earlier line wins.
     */
    public String getLongestTextIfWrappedWithNewLine(final String text) {
        if (text.indexOf("\n") == -1) return text;

        // text is wrapped manually: pick the widest line
        StringList lines = StringUtils.split(text, "\n");
        Paint paint = getPaint();
        int longestStringIndex = 0;
        for (int idx = 1; idx < lines.size(); idx++) {
            if (paint.measureText(lines.getString(idx)) > paint.measureText(lines.getString(longestStringIndex))) {
                longestStringIndex = idx;
            }
        }
        String result = lines.getString(longestStringIndex);
        return result;
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }

    @Override
    public void invalidate() {
        if (m_countStat) {
            m_stat.invalidateTimer.start();
        }
        super.invalidate();
        if (m_countStat) {
            m_stat.invalidateTimer.stop();
        }
    }

    /**
     * Sets measurable parent.
     * Its width is used to calculate our width.
     */
    public void mesurableParent(MeasureSpecSource parent) {
        m_parent = parent;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (m_countStat) m_stat.drawTimer.start();
        super.onDraw(canvas);
        // Decorations are drawn after the text so they lie on top; a frozen decoration takes
        // precedence over any tick dot.
        if (m_frozenDecoration) {
            ColumnDecorations.drawArrow(this, canvas, ColumnDecorations.positiveColor, m_diamondDecorationOffset);
        } else if (tick().decorate()) {
            ColumnDecorations.drawDot(this, canvas, ColumnDecorations.negativeColor, tick().up() ? m_upTickColor : m_downTickColor, m_tickDecorationOffset);
        }
        if (m_countStat) m_stat.drawTimer.stop();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat) m_stat.layoutTimer.start();
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat) m_stat.layoutTimer.stop();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) m_stat.measureTimer.start();
        // Order matters: the width is settled first, the font is fitted before super.onMeasure so
        // TextView measures with the fitted size, and the computed width then replaces the
        // measured width while the measured height is kept.
        if (m_fixedLayoutWidth > 0) {
            updateWidth(m_fixedLayoutWidth);
        } else if (m_parent != null && m_lastParentMeasureSpec != m_parent.getWidthSpec()) {
            updateWidth(View.MeasureSpec.getSize(m_parent.getWidthSpec()));
            m_lastParentMeasureSpec = m_parent.getWidthSpec();

        } else if (isNull(m_width)) {
            updateWidth(isInEditMode() ? 500 : BaseUIUtil.getDisplayMetricsFor(getContext()).widthPixels);
        }

        if (!isNull(m_width)) {
            recalcTextSize(getText(), m_frozenDecoration, tick());
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isNull(m_width)) {
            setMeasuredDimension(m_width, getMeasuredHeight());
        }
        if (m_countStat) m_stat.measureTimer.stop();
    }

    /**
     * Set new pips
     */
    @Override
    public void pips(final int value) {
        // Setting the text again runs the setText override, which rebuilds the suffix with the new
        // m_pips.
        if (m_pips != value) {
            m_pips = value;
            setText(getText().toString()); // set text again to apply layout of the smallSuffix
        }
    }

    /**
     * Returns real text width evaluated with the current font size.
     */
    public float realTextWidth() {
        return m_realTextWidth;
    }

    /**
     * Method is overridden to append pips to the given text value in the small size.
     */
    @Override
    public void setText(CharSequence oldText, BufferType type) {
        if (m_countStat) m_stat.setTextTimer.start();
        // The font is fitted on the suffixed text before privacy-mode formatting, so the measured
        // width comes from the real value.
        CharSequence newText = BaseUIUtil.smallSuffix(oldText, m_pips);
        recalcTextSize(newText, m_frozenDecoration, tick());
        super.setText(getPrivacyModeFormattedText(newText), type);
        if (m_countStat) m_stat.setTextTimer.stop();
    }

    @Override
    public float textWidth() {
        return realTextWidth();
    }

    /**
     * Sets offset value that has to be used for drawing tick decoration drawable
     */
    public void tickDecorationOffset(int offset) {
        m_tickDecorationOffset = offset;
    }

    /**
     * returns current tick
     *
     * @return NONE if current tick is null.
     */
    private Tick tick() {
        return m_tick == null ? Tick.NONE : m_tick;
    }
}
