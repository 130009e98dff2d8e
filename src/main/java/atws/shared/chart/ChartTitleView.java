/*
 * Draws a chart title on a themed background, either as one centred line or as word-wrapped lines
 * stacked in a centred block, and can lay a legend overlay on top that works as a toolbar. setText
 * supplies the text, the size the view reports and the study config. It wraps the text, builds the
 * overlay when overlayToolbar is on, and asks for layout and a redraw. onMeasure ignores the
 * measure specs and reports that stored size. On touch release the overlay is hit-tested against
 * the down point, and a hit goes to listener as a toolbar action.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.study.ChoiceOption;

import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import app.resources2.ResourceStrings;

import resources.DimenIds;
import resources.DimenRes;

import text.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChartTitleView extends View {
    public ChartTraderStyle theme;
    public ChartToolbarCallbacks listener;
    public boolean overlayToolbar;
    public ChartLegendPainter overlay;
    public ChoiceOption studyConfig;
    public final List lines = new LinkedList();
    public final Paint paint = new Paint();
    /**
     * Size reported by onMeasure; it stays 1 by 1 until setText is called.
     */
    public int width = 1;
    public int height = 1;
    /**
     * Point where the current gesture began; set on down and cleared on up or cancel, so a release
     * without a prior down passes null to hitTest.
     */
    public PointF touchDown;

    public ChartTitleView(Context context) {
        super(context);
        paint.setTextSize(ResourceStrings.getDimension(DimenRes.chartTitleTextSize));
        setClickable(true);
        setFocusable(true);
        if (AllowedFeatures.isImpactBuild()) {
            paint.setTypeface(BaseUIUtil.getTypeface(context, DimenIds.chartTitleFont));
        }
    }

    public void setListener(ChartToolbarCallbacks listener) {
        this.listener = listener;
    }

    public void setTheme(ChartTraderStyle theme) {
        this.theme = theme;
    }

    public void setText(String s, int width, int height, List lines, String studyConfig) {
        // The config is rebuilt on every call and, while overlayToolbar is on, a fresh overlay is
        // made from it, so the overlay follows the latest config.
        this.studyConfig = new ChoiceOption(studyConfig);
        if (overlayToolbar) {
            overlay = new ChartLegendPainter(this.studyConfig);
        }
        this.width = width;
        this.height = height;
        this.lines.clear();
        if (StringUtils.isNotEmpty(s)) {
            if (paint.measureText(s) > width) {
                // wrap word by word into lines that fit the width
                String[] parts = s.split(" ");
                // w1 holds the words that fit so far and w2 the same plus the next word; when w2
                // first overflows, w1 becomes a line and the word starts the next one. If "alpha
                // beta " fits but "alpha beta gamma " does not, "alpha beta " is added with its
                // trailing space and w1 restarts as "gamma".
                String w1 = "";
                String w2 = "";
                for (int i = 0; i < parts.length; i++) {
                    w2 += parts[i] + " ";
                    if (paint.measureText(w1) <= width && paint.measureText(w2) > width) {
                        this.lines.add(w1);
                        w1 = parts[i];
                        w2 = w1 + " ";
                    } else {
                        w1 = w2;
                    }
                }
                // The words left after the loop form the last line.
                this.lines.add(w1);
            } else {
                this.lines.add(s);
            }
        }
        // The stored size may have changed, so layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void onDraw(Canvas cnv) {
        int width = getWidth();
        // Height comes from the canvas clip rather than from getHeight.
        int height = cnv.getClipBounds().height();
        ChartTraderStyle theme = this.theme != null ? this.theme : ChartTraderStyle.DEFAULT_STYLE;
        paint.setColor(theme.getBackground());
        cnv.drawRect(0, 0, width, height, paint);
        int cnt = lines.size();
        if (cnt > 0) {
            paint.setColor(theme.getForeground());
            paint.setAntiAlias(true);
            if (cnt == 1) {
                // A single line is centred horizontally with its baseline at mid-height.
                float x = (width - paint.measureText((String) lines.get(0))) / 2;
                cnv.drawText((String) lines.get(0), x, height / 2, paint);
            } else {
                // Several lines are left-aligned with 10% extra spacing and centred as a block.
                // For example, 3 lines at 20px spacing use 22px each, so the block starts at
                // (height - 66) / 2 and the first baseline sits one ascent below that.
                float fontHeight = 1.1F * paint.getFontSpacing();
                float y = (height - cnt * fontHeight) / 2 - paint.ascent();
                for (Iterator it = lines.iterator(); it.hasNext(); ) {
                    cnv.drawText((String) it.next(), 0, y, paint);
                    y += fontHeight;
                }
            }
            // Anti-aliasing is switched back off so the next background rectangle is drawn without
            // it.
            paint.setAntiAlias(false);
        }
        if (overlay != null) {
            // Drawn last so the overlay sits on top of the text.
            overlay.draw(cnv, theme, ChartPainter.axisWidth, -1, false);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown = new PointF(ev.getX(), ev.getY());
        } else {
            boolean touchEnd = action == MotionEvent.ACTION_UP;
            // Only a release can trigger a toolbar action, and only while an overlay exists.
            if (touchEnd && overlay != null) {
                String action2 = overlay.hitTest(ev, touchDown);
                if (action2 != null) {
                    if (listener != null) {
                        listener.onToolbarAction(action2);
                    }
                    touchDown = null;
                    // A hit consumes the event, so the default View handling, clicks included,
                    // never sees this release.
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_CANCEL || touchEnd) {
                touchDown = null;
            }
        }
        // Down, move and releases that hit nothing fall through to the normal View handling.
        return super.onTouchEvent(ev);
    }

    public void setOverlayToolbar(boolean overlayToolbar) {
        // Nothing happens when the value is unchanged; turned on before setText has given a
        // config, no overlay is made here and setText makes it later.
        if (this.overlayToolbar != overlayToolbar) {
            this.overlayToolbar = overlayToolbar;
            if (overlayToolbar) {
                if (studyConfig != null) {
                    overlay = new ChartLegendPainter(studyConfig);
                }
            } else {
                overlay = null;
            }
        }
    }

}
