/*
 * Holds the paint parameters for one chart area. The position, size and overlay flag are fixed at
 * construction; the renderer, painter, margins, styling flags and index window stay mutable and
 * start from the defaults set on their fields. A few methods do more than get or set: setMode also
 * switches enabled from the mode, the applyScale and applyTo methods forward to the PlotState held
 * in painter, and copyBasics and copyStyle take selected fields from another instance. The painter
 * starts out null, so it must be set through setPainter or copyBasics before any forwarding method
 * is called.
 */
package chart;

import atws.shared.chart.ChartView;

import app.study.PlotState;
import app.study.ChartType;
import app.study.ValueAxis;

public class ChartPaintSettings {
	public final int left;
	public final int top;
	public final int height;
	public final int width;

	public final boolean overlay;
	public ChartType renderer;

	public PlotState painter;
	/**
	 * Starts at -1 and changes only through setSelectedIndex or direct assignment to the public
	 * field.
	 */
	public int selectedIndex = -1;
	public boolean enabled = true;
	public double spacing;
	public boolean selected;
	public boolean showCrosshair;
	public int startIndex = 0;
	public int step = 1;
	public boolean filled;
	public int[] dashPattern;

	public float lineWidth;
	public int offset = 0;

	/**
	 * The three margins start at -1 and are carried over by copyStyle together with autoScale and
	 * rowHeight.
	 */
	public int topMargin = -1;
	public int bottomMargin = -1;
	public int rightMargin = -1;
	public boolean autoScale;
	public boolean showGrid;
	public boolean showVolume;
	public int barGap = 0;

	public ChartView.Mode mode;
	public int lineThickness = 2;
	public float rowHeight;
	public boolean inverted = false;
	public boolean showLegend;
	public boolean showMarkers;
	public GradientFillType gradientFillType;
	/**
	 * Starts true and is read through isLogScale; copyStyle does not carry it over.
	 */
	public boolean logScale = true;

	public static enum GradientFillType {
		BACKGROUND, CHART_AREA
	}

	/**
	 * The constructor takes width before height, unlike the field order; both are int, so swapping
	 * the two arguments at a call site would still compile.
	 */
	public ChartPaintSettings( int left, int top, int width, int height, boolean overlay, ChartType renderer ) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.renderer = renderer;
		this.overlay = overlay;
	}

	public boolean isShowCrosshair() {
		return showCrosshair;
	}

	public int getHeight() {
		return height;
	}

	public int getStep() {
		return step;
	}

	public void setStep( int step ) {
		this.step = step;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex( int startIndex ) {
		this.startIndex = startIndex;
	}

	public void setFilled( boolean filled ) {
		this.filled = filled;
	}

	public boolean isFilled() {
		return filled;
	}

	/**
	 * Stores the array itself rather than a copy, so later changes to a caller's array show
	 * through getDashPattern; calling it with no arguments stores an empty array.
	 */
	public void setDashPattern( int... dashPattern ) {
		this.dashPattern = dashPattern;
	}

	public int[] getDashPattern() {
		return dashPattern;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth( float lineWidth ) {
		this.lineWidth = lineWidth;
	}

	public PlotState getPainter() {
		return painter;
	}

	public void setPainter( PlotState painter ) {
		this.painter = painter;
	}

	public void setShowGrid( boolean showGrid ) {
		this.showGrid = showGrid;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setAutoScale( boolean autoScale ) {
		this.autoScale = autoScale;
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setShowVolume( boolean showVolume ) {
		this.showVolume = showVolume;
	}

	public boolean isShowVolume() {
		return showVolume;
	}

	public int getBarGap() {
		return barGap;
	}

	public void setBarGap( int barGap ) {
		this.barGap = barGap;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Forwards s to painter.setValue; while painter is still null this throws
	 * NullPointerException.
	 */
	public void applyScaleX( float s ) {
		painter.setValue( s );
	}

	public int getLeft() {
		return left;
	}

	/**
	 * Hands the painter to the axis, so the axis receives the same PlotState object this instance
	 * holds.
	 */
	public void applyTo( ValueAxis axis ) {
		axis.apply( painter );
	}

	public int getTopMargin() {
		return topMargin;
	}

	/**
	 * Forwards ys to painter.shift, which needs a non-null painter just as applyScaleX does.
	 */
	public void applyScaleY( float ys ) {
		painter.shift( ys );
	}

	public void setTopMargin( int topMargin ) {
		this.topMargin = topMargin;
	}

	public void setSelected( boolean selected ) {
		this.selected = selected;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setRightMargin( int rightMargin ) {
		this.rightMargin = rightMargin;
	}

	public int getLineThickness() {
		return lineThickness;
	}

	public float getRowHeight() {
		return rowHeight;
	}

	public void setLineThickness( int lineThickness ) {
		this.lineThickness = lineThickness;
	}

	public void setRowHeight( float rowHeight ) {
		this.rowHeight = rowHeight;
	}

	public ChartView.Mode getMode() {
		return mode;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * mode must not be null, because its paintPrice result at once overwrites enabled; a later
	 * setEnabled call can change enabled again.
	 */
	public void setMode( ChartView.Mode mode ) {
		this.mode = mode;
		setEnabled( mode.paintPrice() );
	}

	public void setOffset( int offset ) {
		this.offset = offset;
	}

	public ChartType getRenderer() {
		return renderer;
	}

	public int getTop() {
		return top;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public void setSelectedIndex( int selectedIndex ) {
		this.selectedIndex = selectedIndex;
	}

	public void setBottomMargin( int bottomMargin ) {
		this.bottomMargin = bottomMargin;
	}

	public double getSpacing() {
		return spacing;
	}

	public boolean isLogScale() {
		return logScale;
	}

	public void setSpacing( double spacing ) {
		this.spacing = spacing;
	}

	/**
	 * Shares the other instance's PlotState object rather than copying it, so scale calls on
	 * either instance then act on the same painter; the selection flag is copied as a plain
	 * boolean.
	 */
	public void copyBasics( ChartPaintSettings settings ) {
		this.painter= settings.painter;
		this.selected = settings.selected;
	}

	/**
	 * Copies only auto scaling, the three margins and the row height; geometry is final and stays
	 * as constructed, and flags such as grid, volume and legend are left alone.
	 */
	public void copyStyle( ChartPaintSettings settings ) {
		this.autoScale = settings.isAutoScale();
		this.topMargin = settings.getTopMargin();
		this.bottomMargin = settings.getBottomMargin();
		this.rightMargin = settings.getRightMargin();
		this.rowHeight = settings.getRowHeight();
	}

	public void setInverted( boolean inverted ) {
		this.inverted = inverted;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setShowLegend( boolean showLegend ) {
		this.showLegend = showLegend;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowMarkers( boolean showMarkers ) {
		this.showMarkers = showMarkers;
	}

	public boolean isShowMarkers() {
		return showMarkers;
	}

	/**
	 * The right edge is left plus width, so a left of 10 and a width of 200 give 210.
	 */
	public int getRight() {
		return left + width;
	}

	public GradientFillType getGradientFillType() {
		return gradientFillType;
	}

	public void setGradientFillType( GradientFillType gradientFillType ) {
		this.gradientFillType = gradientFillType;
	}

	public void setShowCrosshair( boolean show ) {
		this.showCrosshair = show;
	}
}
