/*
 * Fills its bounds with a background color, which stays 0 until setBackgroundColor is called, then
 * strokes the left, bottom and right edges in a line color resolved from resources when it is
 * constructed.
 */
package app.alrafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import atws.shared.ui.BaseDrawable;
import atws.shared.util.BaseUIUtil;

import h5.DimenIds;

public class CornerDrawable extends BaseDrawable
{
  public int m_bg;
  public int m_color;
  
  /**
   * Constructor.
   * @param resources used to get color(s) and other resources
   */
  public CornerDrawable(Context resources) {
    m_color = BaseUIUtil.resolveColor(resources, DimenIds.corner_line);
  }

  /**
   * Set the background color.
   * @param color the color
   */
  public void setBackgroundColor(int color) {
    m_bg = color;
  }
  
  /* (non-Javadoc)
   * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
   */
  @Override
  public void draw(Canvas canvas)
  {
    Rect points;
    
    points = getBounds();
    
    Paint rectPaint = BaseDrawable.PAINT;
    
    // The paint comes from BaseDrawable.PAINT, so its color is set again before the fill and
    // before the lines.
    rectPaint.setColor(m_bg);
    canvas.drawRect(points, rectPaint);
    
    // Despite its name, left is the last row inside the bounds: for bounds 0,0 to 100,40 it is 39,
    // and right is 99.
    int left = points.bottom - 1;
    int right = points.right - 1;
    
    rectPaint.setColor(m_color);
    
    // Four floats make up each segment: the left edge, the bottom edge and the right edge, leaving
    // the top open, all measured from 0 rather than from the bounds' left and top.
    canvas.drawLines(new float[] {
        0, 0,
        0, left,
        0, left,
        right, left, 
        right, points.bottom,
        right, 0 
    }, rectPaint);
    
  }
  
}
