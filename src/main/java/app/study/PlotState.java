/*
 * Mutable holder of plot sizing, range and pending-update values, with public fields and plain
 * accessors. Two one-shot channels pass changes on: setValue leaves a value for takePendingValue,
 * and shift leaves a delta for consumeDelta. Each taker clears what it reads, so a second call
 * gets null or zero. Several getters read fields whose names differ from the getter, so check the
 * field before changing either.
 */
package app.study;

public class PlotState
{
    public float endIndex;
    public float maxValue;
    public int valueLabel;
    public int visibleIndex;
    public float baseValue;
    public float width;
    public float height;
    public int plotStyle;
    public float lineThickness;
    public float offset;
    public boolean visible;
    public float negativeMax;
    public float pendingDelta;
    public Float maxValueCache;
    public Float pendingValue;
    public int getEndIndex()
    {
        return visibleIndex;
    }

    public void setValue(float value)
    {
        this.endIndex = value;
        // The cached value is dropped on every new value, so getBoxedValue returns null until
        // setBoxedValue stores a fresh one.
        maxValueCache = null;
        pendingValue = Float.valueOf(value);
    }

    public void shift(float delta)
    {
        endIndex = endIndex - delta;
        // A second shift before consumeDelta overwrites the stored delta rather than adding to it,
        // though endIndex takes both: value 10, then shifts of 3 and 2, gives 5 with a pending
        // delta of 2.
        pendingDelta = delta;
    }

    public float getOffset()
    {
        return offset;
    }

    public void setOffset(float offset)
    {
        this.offset = offset;
    }

    public float getValue()
    {
        return endIndex;
    }

    public Float takePendingValue()
    {
        Float result = pendingValue;
        pendingValue = null;
        return result;
    }

    public float consumeDelta()
    {
        float result = pendingDelta;
        pendingDelta = 0.0F;
        return result;
    }

    public int getStartIndex()
    {
        return valueLabel;
    }

	public Float getBoxedValue() {
		return maxValueCache;
	}

	public void setBoxedValue(Float value) {
		maxValueCache = value;
	}

	public float getBaseValue() {
		return baseValue;
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	public float getPadRight() {
		return negativeMax;
	}

	public int getTickCount() {
		return plotStyle;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public float getPadLeft() {
		return lineThickness;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void setBaseValueIfUnset(float value) {
		// Zero counts as unset, so a base of exactly 0 can still be replaced by a later call.
		if (baseValue == 0.0F)
			baseValue = value;
	}

	public void setRange(float maxValue, float baseValue, int plotStyle,
			int visibleIndex) {
		// The four arguments land in endIndex, maxValue, valueLabel and visibleIndex, which are
		// read back by getValue, getMaxValue, getStartIndex and getEndIndex.
		this.endIndex = maxValue;
		this.maxValue = baseValue;
		this.valueLabel = plotStyle;
		this.visibleIndex = visibleIndex;
	}

	public void setTickLayout(float lineThickness, float negativeMax, int plotStyle) {
		this.lineThickness = lineThickness;
		this.negativeMax = negativeMax;
		this.plotStyle = plotStyle;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
