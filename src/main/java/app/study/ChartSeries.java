/*
 * Holds one chart series' pixel bounds, styling indices and two ValueAxis references. The data
 * axis maps bar indices to x positions. The cursor axis is replaced over time by advance,
 * setCursor and findCrossingPoint. The layout fields are fixed at construction, so copyWithBounds
 * builds a new instance for new bounds while sharing the same data and cursor. visibleStart and
 * visibleEnd start at zero and mean nothing until updateVisibleRange or setVisibleRange runs.
 * findCrossingPoint walks a ChartView's ticks and may swap in a new cursor axis.
 */
package app.study;

import chart.ChartView;
import text.StringUtils;

public class ChartSeries {
	public final int left;
	public final int right;
	public final int width;
	public final int bottom;
	public final int top;
	public final int height;
	public long interval;
	public final int count;
	public final boolean stacked;
	public final int seriesIndex;
	public final int style;
	public final int lineWidth;
	public final int markerSize;
	public final int colorIndex;
	public final ValueAxis data;
	public ValueAxis cursor;
	public boolean expanded;
	public int visibleStart;
	public int visibleEnd;
	public boolean visible;
	public float scale;
	public boolean selected;
	public ChartSettingsDialog renderer;

	public ChartSeries(int left, int right, int width, int bottom, int top, int height, long interval, int count, boolean stacked, int seriesIndex, int style, int lineWidth, int markerSize, int colorIndex, ValueAxis data, ValueAxis cursor)
	{
		// New series start visible, and scale holds -1.0 until setScale supplies a value.
		visible = true;
		scale = -1.0F;
		this.left = left;
		this.right = right;
		this.width = width;
		this.bottom = bottom;
		this.top = top;
		this.height = height;
		this.interval = interval;
		this.count = count;
		this.stacked = stacked;
		this.seriesIndex = seriesIndex;
		this.style = style;
		this.lineWidth = lineWidth;
		this.markerSize = markerSize;
		this.colorIndex = colorIndex;
		this.data = data;
		this.cursor = cursor;
	}

	public void advance(RangeAccumulator aggregator)
	{
		// The axis returned by apply replaces the current cursor, so later reads see the advanced
		// axis.
		cursor = cursor.apply(aggregator);
	}

	public ValueAxis getData()
	{
		return data;
	}

	public int getCount()
	{
		return count;
	}

	public ValueAxis getCursor()
	{
		return cursor;
	}

	public void setCursor(ValueAxis cursor)
	{
		this.cursor = cursor;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	/**
	 * Returns true only when the view stops being active mid-scan; every other exit returns false,
	 * including an empty option name and running past all ticks. Ticks are scanned in index order,
	 * and the scan stops once data places an index beyond the option's selected index.
	 */
	public boolean findCrossingPoint(ChartView tree, ChartType chartType, ChoiceOption choiceOption)
	{
		ChartContext tickSeries = tree.context;
		if (!StringUtils.isNotEmpty(choiceOption.getName()))
			return false;
		int threshold = choiceOption.getDefaultIndex();
		int target = choiceOption.getSelectedIndex();
		int count = tickSeries.size();
		int i = 0;

		while (i < count)
		{
			if (!tree.isActive())
				return true;
			int index = i;
			if (data.getPosition(index) > target)
				return false;
			Tick2 tick = tickSeries.getTick(index);
			long value;

			// Line and ZBAR charts read the context's per-index value; every other type reads the
			// tick's high.
			if (ChartType.LINE == chartType || ChartType.ZBAR == chartType)
				value = tickSeries.getValue(index);
			else
				value = tick.getHigh();

			// Long.MAX_VALUE marks a tick with no value, so it is skipped and the scan continues.
			if (value != Long.MAX_VALUE)
			{
				if (cursor.getPosition(value) < threshold)
				{
					double upper = cursor.getUpper();
					double lower = cursor.getLower();
					long begin = cursor.getBegin();
					// Threshold plus half a bar width, truncated to long: threshold 40 with bar
					// width 8 gives 44.
					long end = (long) ((float) threshold + tree.getBarWidth() / 2.0F);

					// The new axis keeps the old upper, lower and begin, and the scan ends at the
					// first tick whose cursor position falls below the threshold.
					cursor = new ValueAxis(upper, lower, end, begin, true);
					return false;
				}
			}

			++i;
		}

		return false;
	}

	public int getColorIndex()
	{
		return colorIndex;
	}

	public int getLineWidth()
	{
		return lineWidth;
	}

	public int getMarkerSize()
	{
		return markerSize;
	}

	public int getSeriesIndex()
	{
		return seriesIndex;
	}

	public int getStyle()
	{
		return style;
	}

	public ChartSeries copyWithBounds(int newLeft, int newTop, int newWidth, int newHeight)
	{
		// Right and bottom are derived from the new values: left 10 and width 200 give right 210,
		// and top 5 and height 100 give bottom 105. The visible range is copied because the
		// constructor leaves it at zero.
		ChartSeries copy = new ChartSeries(newLeft, newLeft + newWidth, newWidth, newTop + newHeight,
				newTop, newHeight, interval, count, stacked, seriesIndex, style, lineWidth, markerSize,
				colorIndex, data, cursor);
		copy.setVisibleRange(visibleStart, visibleEnd);
		return copy;
	}

	public int getVisibleStart()
	{
		return visibleStart;
	}

	public int getVisibleEnd()
	{
		return visibleEnd;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public int getBottom()
	{
		return bottom;
	}

	public int getHeight()
	{
		return height;
	}

	public int getLeft()
	{
		return left;
	}

	public int getRight()
	{
		return right;
	}

	public int getTop()
	{
		return top;
	}

	public int getWidth()
	{
		return width;
	}

	public void setRenderer(ChartSettingsDialog renderer)
	{
		this.renderer = renderer;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	// Finds the first and last index whose bar overlaps the horizontal range [left, right].
	public void updateVisibleRange(int tradingDaysCount)
	{
        // A bar at index i spans data.getX(i) plus or minus half the bar width. With width 10 and
        // left 100, the start is the first bar whose x is at least 95. If no bar reaches left,
        // start stays 0. If no bar lies left of right, end stays the last index. A count of zero
        // leaves end at -1.
        int start = 0;
		int total = tradingDaysCount - 1;
        int end = total;
		float dayWidth = data.getBarWidth() / 2.0F;

        int i;
        for (i = 0; i < tradingDaysCount; ++i)
		{
			if (data.getX(i) + dayWidth >= left)
			{
				start = i;
				break;
			}
		}
		visibleStart = start;
		// Scanning backward makes the first hit the last bar that overlaps right.
		for (i = total; i >= 0; --i)
		{
			if (data.getX(i) - dayWidth <= right)
			{
				end = i;
				break;
			}
		}
		visibleEnd = end;
	}

	public void setVisibleRange(int start, int end)
	{
		this.visibleStart = start;
		this.visibleEnd = end;
	}

	public float getScale()
	{
		return scale;
	}

	public void setScale(float scale)
	{
		this.scale = scale;
	}
}
