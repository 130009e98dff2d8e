/*
 * Draws a ring chart from a PieRowGroup: each row becomes an annular slice between an outer and an
 * inner oval, and the totals label and a caption are drawn in the middle. onMeasure derives the
 * square outer bounds and the ring width from the measured size, so it must run before onDraw.
 * setModel must supply data before the first draw, because drawing dereferences the model. Text
 * sizes come from fitTextSize, which grows the shared Paint's size until the text fills a width
 * derived from the inner radius, and in edit mode the constructor installs a three-row sample
 * model.
 */
package atws.shared.activity.partitions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.chart.TextStyle;

import resources.StringIds;

import java.util.ArrayList;
import java.util.List;

import app.partitioned.PieEntry;
import app.partitioned.PieRowGroup;

import app.resources2.ResourceStrings;

/**
 * Ring-shaped pie chart with a total label in the center.
 */
public class PieView extends View {

  /**
   * A single Paint is reused for the slices and both texts, so each drawing step sets its own
   * color, alignment and size before it draws.
   */
  public Paint m_paint = new Paint();
  public float m_ringWidth;
  public PieRowGroup m_dataProvider;
  public int m_height, m_width;
  public RectF m_rectF = new RectF();
  public RectF m_inner = new RectF();
  public Rect textBounds = new Rect();
  public Path m_path = new Path();
  public String m_centerText;

  public void setModel(PieRowGroup dataProvider) {
    m_dataProvider = dataProvider;
  }

  public final void init() {
    // Views skip onDraw by default when this flag is set; clearing it makes the chart render.
    setWillNotDraw(false);
    m_centerText = ResourceStrings.getString(StringIds.pieCenterLabel);
  }

  public void setHeight(int h) {
    this.m_height = h;
  }

  public void setWidth(int w) {
    this.m_width = w;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    m_paint.setStyle(Paint.Style.FILL);
    m_paint.setAntiAlias(true);

    // Slices
    drawSlices(canvas);

    drawCenterText(canvas);

  }

  /**
   * Draw center text
   * @param canvas - pie view canvas
   */
  public void drawCenterText(Canvas canvas) {
    // Center total label
    m_paint.setColor(m_dataProvider.getChartType().getGridColor());
    // The totals width is 1.4 times the inner radius. For example, an outer width of 300 gives a
    // ring width of 49.8, an inner radius of 100.2 and w = 140.28, and the caption's w2 below is
    // 120.24.
    float w = (((m_rectF.width() / 2) - m_ringWidth) * (float) 1.4);
    fitTextSize(w, m_dataProvider.getTotalsLabel());
    m_paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(m_dataProvider.getTotalsLabel(), m_rectF.centerX(), m_rectF.centerY(), m_paint);

    // label
    float w2 = (((m_rectF.width() / 2) - m_ringWidth) * (float) 1.2);
    fitTextSize(w2, m_centerText);
    // The size falls below 8 only when the caption is already wider than w2 at size 8, because
    // fitTextSize then steps back to 7.9. The text from the middle onward is replaced with "...",
    // so a length-11 caption such as "Total Value" becomes "Total...". Because m_centerText is a
    // field, the shortened caption stays in place for later draws.
    if (m_paint.getTextSize() < 8) {
      m_centerText = m_centerText.replace(m_centerText.substring((m_centerText.length() / 2)), "...");
      fitTextSize(w2, m_centerText);
    }
    // Measured while the paint still holds the caption's size, and the caption's baseline is
    // placed 1.4 times that height below the center.
    int h2 = measureTextHeight(m_dataProvider.getTotalsLabel());
    m_paint.setColor(m_dataProvider.getChartType().getAxisColor());
    m_paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(m_centerText, m_rectF.centerX(), m_rectF.centerY() + h2 * 1.4F, m_paint);

  }

  /**
   * Draw slices
   * @param canvas - pie view canvas
   */
  public void drawSlices(Canvas canvas) {
    PieEntry pieEntry;

    float startAngle;
    float endAngle;

    for (Object r : m_dataProvider.getRows()) {
      pieEntry = (PieEntry) r;
      // Color.parseColor throws IllegalArgumentException on a string it cannot parse, which aborts
      // the draw.
      m_paint.setColor(Color.parseColor(pieEntry.getColor()));

      startAngle = pieEntry.getStartAngle();
      endAngle = pieEntry.getEndAngle();
      float angle = endAngle - startAngle;

      m_path.reset();
      // Builds each slice as an outer arc from startAngle, then the inner arc swept back with a
      // negative angle; forceMoveTo is false, so the two arcs are joined by straight edges and
      // close() seals the sector.
      m_path.arcTo(m_rectF, startAngle, angle, false);
      m_path.arcTo(m_inner, startAngle + angle, -angle, false);
      m_path.close();
      canvas.drawPath(m_path, m_paint);
    }
  }

  public final int measureTextHeight(String txt) {
    // Returns the tight bounds height of the glyphs at the paint's current size, not the font's
    // line height.
    m_paint.getTextBounds(txt, 0, txt.length(), textBounds);
    return textBounds.height();
  }

  /**
   * Grows the text size from 8 in 0.1 steps until s is wider than dx, then steps back once. This
   * leaves the largest tried size that fits, never below 7.9. The loop ends once s gets wider
   * than dx, or at once with size 8 when s has no width at all.
   */
  public final void fitTextSize(float dx, String s) {
    float size = 8.0F;
    m_paint.setTextSize(size);
    while (true) {
      m_paint.getTextBounds(s, 0, s.length(), textBounds);
      if (textBounds.width() == 0) {
        return;
      }
      if (textBounds.width() > dx) {
        m_paint.setTextSize(size - (float) 0.1);
        return;
      }
      size += (float) 0.1;
      m_paint.setTextSize(size);
    }
  }

  public PieView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (isInEditMode()) {
      List<PieEntry> list = new ArrayList<>();

      PieEntry pe = new PieEntry();
      pe.setLabel("My Investments");
      pe.setValueText("33%");
      pe.setColor(Color.BLUE);
      list.add(pe);

      pe = new PieEntry();
      pe.setLabel("Northwind Research");
      pe.setValueText("33%");
      pe.setColor(Color.MAGENTA);
      list.add(pe);

      pe = new PieEntry();
      pe.setLabel("Harbor Ridge Partners");
      pe.setValueText("34%");
      pe.setColor(Color.YELLOW);
      list.add(pe);

      PieRowGroup dataProvider = new PieRowGroup("1", null);
      dataProvider.setRows(list);
      dataProvider.setTotalsLabel("$896K");
      dataProvider.setChartType(TextStyle.lightStyle);

      setModel(dataProvider);
    }
    init();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setWidth(width);
    setHeight(height);

    // Uses the smaller of the two sides. For example, width 400 and height 300 give a square from
    // (10,10) to (270,270); its width is 260, so the ring width is 43.16 and the inner oval is
    // inset by that amount on every side.
    if (m_height < m_width) {
      m_rectF.set(10, 10, m_height * 0.9F, m_height * 0.9F);
    } else {
      m_rectF.set(10, 10, m_width * 0.9F, m_width * 0.9F);
    }
    m_ringWidth = m_rectF.width() * 0.166F;
    m_inner.set(m_rectF);
    m_inner.inset(m_ringWidth, m_ringWidth);

    // The parent call records the measured dimensions, so the bounds above are the only
    // size-related work added here.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
