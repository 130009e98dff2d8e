/*
 * Lays out and paints a row of option labels from a ChoiceOption, followed by a gear icon, and
 * later maps touches back to an option value or "GEAR". draw sizes one Rect per option from the
 * measured text plus fixed padding, highlights the option equal to the translated chosen name,
 * places the gear square after the last item and enlarges the hit areas. It then passes positions
 * from that layout to the host through setDefaultIndex and setSelectedIndex. hitTest uses the
 * Rects kept from the last draw, so it returns null before the first draw.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import app.study.ChoiceOption;

import app.resources2.ResourceStrings;

import resources.DimenRes;
import resources.DrawableIds;

import java.util.ArrayList;
import java.util.List;

import text.StringUtils;

/**
 * Paints the chart legend with the selectable options and the settings (gear) button.
 */
public class ChartLegendPainter {

    public static final Drawable GEAR_ICON = ResourceStrings.getDrawable(DrawableIds.gear_icon);

    public static int LEGEND_PADDING = ResourceStrings.getDimenPixels(DimenRes.legend_padding);
    public static int LEGEND_SPACING = ResourceStrings.getDimenPixels(DimenRes.legend_spacing);
    public final ChoiceOption host;
    public final int margin;
    /**
     * Holds Rect objects reused between draws; the list is rebuilt only when the number of options
     * changes.
     */
    public ArrayList itemRects;
    public final Paint paint;
    public Rect backgroundRect;
    public Rect gearRect;
    /**
     * Padding plus spacing, added on each side of an item's text.
     */
    public static final int LEGEND_ROW_SIZE = LEGEND_PADDING + LEGEND_SPACING;

    public ChartLegendPainter(ChoiceOption d) {
        backgroundRect = new Rect();
        gearRect = new Rect();
        margin = (int) ResourceStrings.getDimen(DimenRes.legend_text_size);
        paint = new Paint();
        host = d;
        BarGraphPainter.initTextPaint(paint, margin);
    }

    public void draw(Canvas canvas, ChartTraderStyle lookAndFeel, int startX, int startY, boolean readOnly) {
        // A startY of -1 places the row half a font line below the top.
        if (startY == -1) {
            startY = (int) (paint.getFontSpacing() / 2);
        }

        Paint p = paint;
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        String chosenPeriod = ChartStudyUtil.translatePeriod(host.getName());
        List<String> options = host.getValues();
        // With no options, one Rect is still kept, for the chosen name shown alone.
        int optionsSize = options == null ? 1 : options.size();
        if (itemRects == null) {
            itemRects = new ArrayList(optionsSize);
        }
        if (itemRects.size() != optionsSize) {
            itemRects.clear();
            for (int i = 0; i < optionsSize; i++) {
                itemRects.add(new Rect());
            }
        }

        int height = (int) paint.getFontSpacing();
        int descent = paint.getFontMetricsInt().descent;
        if (options != null) {
            for (int i = 0; i < optionsSize; i++) {
                String option = ChartStudyUtil.translatePeriod(options.get(i));
                Rect itemRect = (Rect) itemRects.get(i);
                drawItem(canvas, lookAndFeel, itemRect, startX, startY, option, chosenPeriod, readOnly, height, descent);
                startX += itemRect.width();
            }

            int d1 = (int) (LEGEND_SPACING / 2.0D);
            Rect r1 = (Rect) itemRects.get(0);
            int rowHeight = r1.height();
            int top = r1.top;
            startX += LEGEND_SPACING;
            // The gear is a square as tall as the first item, placed one spacing after the last
            // item and aligned with that item's top.
            gearRect.set(startX, top, startX + rowHeight, top + rowHeight);
            // In read-only mode the gear is not drawn, but its Rect is still set, so hitTest can
            // still report it.
            if (!readOnly) {
                Drawable icon = GEAR_ICON;
                icon.setBounds(gearRect);
                icon.draw(canvas);
            }

            // Example: with spacing 8 and row height 60, d1 is 4 and the gear grows 12 on each
            // side to 84 tall, so padding is 12 and each item also grows to 84 tall for touch.
            gearRect.inset(-d1 - LEGEND_SPACING, -d1 - LEGEND_SPACING);
            int padding = (gearRect.height() - rowHeight) / 2;

            for (int i = 0; i < optionsSize; i++) {
                ((Rect) itemRects.get(i)).inset(0, -padding);
            }

            host.setDefaultIndex(rowHeight + top + 1);
            host.setSelectedIndex(gearRect.right + 1);
        } else {
            // Without options there is no gear. The values passed come from the single item; for
            // an item at top 10 with font height 40 and a row size of 12, bottom is 74, giving 63.
            Rect r1 = (Rect) itemRects.get(0);
            drawItem(canvas, lookAndFeel, r1, startX, startY, chosenPeriod, null, readOnly, height, descent);
            host.setDefaultIndex(r1.bottom - LEGEND_ROW_SIZE + 1);
            host.setSelectedIndex(r1.right + 1);
        }
    }

    public final Rect drawItem(Canvas canvas, ChartTraderStyle lookAndFeel, Rect rect, int xtl, int ytl, String period, String selectedPeriod, boolean readOnly, int height, int descent) {
        // A null or empty label returns null and leaves the Rect as it was.
        if (!StringUtils.isNotEmpty(period)) {
            return null;
        }
        int itemWidth = (int) measureText(period);

        Paint p = paint;
        // Example: a 50-pixel-wide text, row size 12 and font height 40 at (0,0) give the Rect
        // (0,0,74,64).
        rect.set(xtl, ytl, xtl + itemWidth + LEGEND_ROW_SIZE * 2, ytl + height + LEGEND_ROW_SIZE * 2);

        if (!readOnly) {
            boolean selected = StringUtils.isEqual(period, selectedPeriod);
            // Selected and unselected items swap the two colors for background and text; an
            // unselected item gets a background only when grid lines are hidden.
            if (!lookAndFeel.isGridLineVisible() || selected) {
                backgroundRect.set(rect);
                backgroundRect.inset(LEGEND_SPACING, LEGEND_SPACING);
                p.setColor(selected ? lookAndFeel.getRowColor() : lookAndFeel.getNegativeColor());
                canvas.drawRect(backgroundRect, p);
            }
            p.setColor(selected ? lookAndFeel.getNegativeColor() : lookAndFeel.getRowColor());
            canvas.drawText(period, xtl + LEGEND_ROW_SIZE, ytl + LEGEND_ROW_SIZE + height - descent, p);
        }
        return rect;
    }

    public final float measureText(String text) {
        return paint.measureText(text);
    }

    /**
     * Only the first Rect under the touch counts. When point is given it must also lie in that
     * Rect. If there is no value at that index, the search falls through to the gear check.
     */
    public String hitTest(MotionEvent e, PointF point) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        if (itemRects != null) {
            int size = itemRects.size();
            for (int i = 0; i < size; i++) {
                Rect r = (Rect) itemRects.get(i);
                boolean touching = r.contains(x, y);
                if (!touching) {
                    continue;
                }
                if (point != null) {
                    touching = r.contains((int) point.x, (int) point.y);
                }
                if (touching) {
                    List<String> values = host.getValues();
                    if (values != null && i < values.size()) {
                        return values.get(i);
                    }
                }
                // only the first item under the touch is checked
                break;
            }
            boolean contains = gearRect.contains(x, y);
            if (contains && point != null) {
                contains = gearRect.contains((int) point.x, (int) point.y);
            }
            if (contains) {
                return "GEAR";
            }
        }
        return null;
    }

}
