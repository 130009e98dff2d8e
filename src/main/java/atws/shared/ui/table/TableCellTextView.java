/*
 * Table cell text view that caches measured sizes to skip repeated TextView measuring. onMeasure
 * looks up a key built from the text, both measure specs and frozenDecoration(); on a hit it
 * reuses the stored size, and on a miss it measures and stores the result. setText and a missing
 * baseline clear the cache and pass the clearing to a parent that also implements
 * MeasureCacheInvalidator. Static counters and a timer collect statistics when TableStats.enabled
 * is set.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import atws.shared.ui.component.MeasureCacheInvalidator;
import atws.shared.ui.component.TableStats;

import text.TimingStat;

import java.util.HashMap;
import java.util.Map;

import utils.Logger2;

public class TableCellTextView extends FixedColumnTextView implements MeasureCacheInvalidator {

    /**
     * Global switch; when it is false every onMeasure does a full measure and the cache is
     * bypassed.
     */
    public static boolean s_optimizeMeasure = true;
    public static boolean s_textOptimize = true;
    public static int s_measureSkipped;

    public static TimingStat s_measureStat = new TimingStat();

    public TableCellTextView(Context context) {
        super(context);
    }

    public TableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableCellTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void resetStat()
    {
        s_measureStat.reset();
        s_measureSkipped = 0;
    }

    @Override
    public int getBaseline() {
        int baseline = super.getBaseline();
        // -1 is View's value for no baseline; clearing the cache makes the next measure a full one
        // instead of reusing a stale size.
        if (baseline == -1) {
            invalidateMeasureCache();
            if (Logger2.isDebugEnabled()) Logger2.debug(String.format("TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", baseline, getText()));
        }
        return baseline;
    }

    /**
     * Field initializers run after the superclass constructor, so a setText or onMeasure reached
     * from that constructor finds this map null; both uses check for that.
     */
    private Map<String, Point> m_measureMap = new HashMap<>();

    private String buildMeasureKey(int widthMeasuteSpec, int heightMeasureSpec) {
        StringBuilder sb = new StringBuilder(getText());
        sb.append(widthMeasuteSpec).append(heightMeasureSpec).append(frozenDecoration());

        return sb.toString();
    }

    /**
     * Invalidate internal measure cache and propagate invalidation up.
     */
    @Override
    public void invalidateMeasureCache() {
        if (m_measureMap != null) {
            m_measureMap.clear();
        }

        if (getParent() instanceof MeasureCacheInvalidator) {
            ((MeasureCacheInvalidator) getParent()).invalidateMeasureCache();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) {
            m_stat.measure.start();
        }
        if (TableStats.enabled) s_measureStat.start();

        if (s_optimizeMeasure) {
            String key = buildMeasureKey(widthMeasureSpec, heightMeasureSpec);
            if (m_measureMap == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                Point p = m_measureMap.get(key);

                if (p == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    p = new Point(getMeasuredWidth(), getMeasuredHeight());
                    m_measureMap.put(key, p);
                } else {
                    // A hit restores the stored width and height without running TextView's
                    // measuring, and counts as a skipped measure.
                    setMeasuredDimension(p.x, p.y);
                    if (TableStats.enabled) s_measureSkipped++;
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        if (TableStats.enabled) s_measureStat.stop();

        if (m_countStat) {
            m_stat.measure.stop();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (m_countStat) {
            m_stat.text.start();
        }
        // Cleared before super.setText, so no size stored for the older text remains to be reused.
        invalidateMeasureCache();
        super.setText(text, type);
        if (m_countStat) {
            m_stat.text.stop();
        }
    }
}
