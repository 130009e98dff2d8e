/*
 * Paints chart trader lines over a chart series and keeps the series' vertical axis wide enough to
 * show them. adjustYScaler widens the axis so that every line price, and the model's parabola
 * bounds when it has them, fit inside a pixel margin. paint then lays out each line, merges
 * overlapping order lines into group lines and draws the layers back to front. ChartTraderModel is
 * the shared state: lines are read from it, and the painted list and the axis are written back to
 * it. The painted list is stored with setOrders, and getOrders is passed into grouping so that
 * earlier groups can lend their touched state.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import atws.shared.util.BaseUIUtil;

import app.study.ChartContext;
import app.study.ChartSeries;
import app.study.ValueAxis;

import chart.ChartPaintSettings;
import chart.ChartScale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.Logger2;

public class ChartTraderPainter {
    /**
     * Model that holds the lines, the mode, the price rule and the axis; each painting and scaling
     * step reads from it or writes back to it.
     */
    public final ChartTraderModel chartTrader;
    /**
     * The paints are created once and reused on every frame; only textPaint's size changes later,
     * when paint sets it from its textSize argument.
     */
    public final Paint textPaint;
    public final Paint shadowPaint;
    /**
     * Unlike shadowPaint, this paint's shadow has no offset and a wider blur radius (13 against
     * 5), so it spreads evenly around what it draws.
     */
    public final Paint glowPaint;
    public final Paint borderPaint;
    /**
     * Reusable two-slot buffer filled by getParabolaBounds: adjustYScaler reads slot 0 as an upper
     * price bound and slot 1 as a lower one.
     */
    public final double[] fitPriceRange;
    /**
     * Dash pattern of 6 px drawn then 6 px skipped, starting at phase 0; it is static, so every
     * painter's borderPaint shares it.
     */
    public static final DashPathEffect dashPathEffect = new DashPathEffect(new float[]{6f, 6f}, 0);

    public ChartTraderPainter( ChartTraderModel chartTrader ) {
        this.textPaint = new Paint();
        this.shadowPaint = new Paint();
        this.glowPaint = new Paint();
        this.borderPaint = new Paint();
        this.fitPriceRange = new double[2];
        this.chartTrader = chartTrader;

        textPaint.setAntiAlias(true);
        textPaint.setStyle( Paint.Style.FILL_AND_STROKE );

        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        shadowPaint.setShadowLayer(5f, 2f, 2f, BaseUIUtil.withAlpha(Color.BLACK, 0x80));

        glowPaint.setAntiAlias( true );
        glowPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        glowPaint.setShadowLayer(13f, 0.0f, 0.0f, BaseUIUtil.withAlpha(Color.BLACK, 0x6e));

        borderPaint.setAntiAlias( true );
        borderPaint.setColor( BaseUIUtil.withAlpha(Color.GRAY, 180)  );
        borderPaint.setStyle( Paint.Style.STROKE );
        borderPaint.setStrokeWidth( 3f );
        borderPaint.setPathEffect( dashPathEffect );
    }

    /**
     * Touch handling belongs entirely to the model, and pointF is passed through as given.
     */
    public boolean handleTouch(final MotionEvent event, final PointF pointF){
        return chartTrader.onTouch( event, pointF );
    }

    /**
     * Fits the axis to the lines: the band kept free of lines is 1.8 × heightPxls at both the top
     * and the bottom. If every price already lies inside the visible range, the series is left
     * untouched.
     */
    public void adjustYScaler(final ChartSeries series, final float heightPxls, final ChartContext context){
        final List<ChartTraderLine> lines = chartTrader.getLinesCopy();

        final int num = lines.size();

        // With no lines there is nothing to fit, so the axis keeps its current scale.
        if( num == 0 ){
            return;
        }

        final int top = series.getTop();
        final int bottom = series.getBottom();
        final boolean isDebug = ChartTraderModel.isDebug();

        if( isDebug ){
            Logger2.debug("ChartTraderPainter.adjustYScaler() lines.num=" + num + "; topY=" + top + "; bottomY=" + bottom);
        }

        // Example: heightPxls 20 gives a 36 px margin, so topY is top + 36 and bottomY is bottom -
        // 36.
        final float marginPxls = 1.8f*heightPxls;

        final long barWidth = chartTrader.getBarWidth();

        final ValueAxis cursor = series.getCursor();

        final float topY = top + marginPxls;
        final float bottomY = bottom - marginPxls;
        // Axis values are prices multiplied by barWidth. With barWidth 100, a value of 12345 at
        // topY gives a maxFitPrice of 123.45.
        final long maxFitValue = cursor.valueAt(topY);
        final long minFitValue = cursor.valueAt(bottomY);
        final double maxFitPrice = maxFitValue / (double)barWidth;
        final double minFitPrice = minFitValue / (double)barWidth;

        if( isDebug ){
            Logger2.debug(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
        }

        double maxPrice_ = maxFitPrice;
        double minPrice_ = minFitPrice;

        for( int i = 0; i < num; i++ ){
            final ChartTraderLine line = lines.get( i );

            final double priceOrChanged = line.getPriceOrChanged();

            if( isDebug ){
                Logger2.debug("  [" + i + "] getPriceOrChanged=" + priceOrChanged);
            }

            // A price of Double.MAX_VALUE is skipped; counting it would raise maxPrice_ to that
            // value and flatten the scale.
            if( priceOrChanged == Double.MAX_VALUE) {
                continue;
            }

            if( priceOrChanged > maxPrice_ ){
                maxPrice_ = priceOrChanged;
            }
            if( priceOrChanged < minPrice_ ){
                minPrice_ = priceOrChanged;
            }
        }

        if( isDebug ){
            Logger2.debug(" maxPrice=" + maxPrice_ + "; minPrice=" + minPrice_);
        }

        // When the model reports parabola bounds, slot 0 can only raise the top and slot 1 can
        // only lower the bottom, so the range never shrinks below the visible one.
        final boolean ptb = chartTrader.getParabolaBounds( context, fitPriceRange );
        if( ptb ){
            maxPrice_ = Math.max( maxPrice_, fitPriceRange[0] );
            minPrice_ = Math.min( minPrice_, fitPriceRange[1] );
        }

        // An exact comparison works here because both values are only ever replaced by assignment.
        // If no line or bound lies outside the visible range, nothing changes.
        if( maxPrice_ != maxFitPrice || minPrice_ != minFitPrice ) {
            if( isDebug ){
                Logger2.debug("  yScaler need adjustment");
            }

            // need to adjust
            final long maxFitValue_ = Math.round(maxPrice_*(double)barWidth);
            final long minFitValue_ = Math.round(minPrice_*(double)barWidth);

            // The new axis maps minPrice_..maxPrice_ onto the pixel band between topY and bottomY,
            // not onto the full series height, so the margins stay free. For example, prices
            // 120..130 with barWidth 100 become values 12000..13000.
            final ValueAxis newCursor = new ValueAxis( minFitValue_, maxFitValue_, (long)topY, (long)bottomY, true );

            series.setCursor( newCursor );

            // need to adjust scale
            final long newTopValue = newCursor.valueAt( top );
            final long newBottomValue = newCursor.valueAt( bottom );

            final int precision = chartTrader.getPriceRule().getPriceRule().getDenominator();

            // This is integer division: barWidth 100 with denominator 100 gives 1, and with
            // denominator 8 gives 12. A zero denominator yields 0 instead of throwing.
            final long valuePerPixel = (precision != 0) ? barWidth / precision : 0L;

            // The interval is recomputed from the new span; the old interval was sized for the
            // previous scale.
            final long ySegment_ = ChartScale.computeSegment( series.getHeight(), newTopValue, newBottomValue, heightPxls, valuePerPixel );

            final long oldYSegment = series.getInterval();

            if( isDebug ){
                Logger2.debug("   oldYSegment=" + oldYSegment + "; new ySegment=" + ySegment_);
            }

            series.setInterval( ySegment_ );
        }
    }

    /**
     * True when a focused line exists; when checkTouched is set, a focused line that is touched
     * does not count.
     */
    public boolean hasActiveLine( final boolean checkTouched ){
        final ChartTraderLine focusedLine = chartTrader.findFocusedLine();
        return focusedLine != null && (!checkTouched || !focusedLine.isTouched());
    }

    /**
     * Clips to the series area, draws the lines in layers, stores the painted list and the axis in
     * the model, and then lets the model add a line automatically.
     */
    public void paint(final Canvas canvas, final ChartPaintSettings paintSettings, final ChartSeries series, final float textSize, final ChartTraderStyle style, final ChartContext context) {
        final List<ChartTraderLine> linesOriginal = chartTrader.getLinesCopy();

        final int num = linesOriginal.size();

        // Even with no lines, the model gets the current axis, so it keeps using the same scale as
        // the chart.
        if( num == 0 ){
            chartTrader.setYScaler( series.getCursor() );
            return;
        }

        if( ChartTraderModel.isDebug() ){
            Logger2.debug("ChartTraderPainter.paint() lines.num=" + num);
        }

        textPaint.setTextSize( textSize );

        final int left = series.getLeft();
        final int right = paintSettings.getRight();
        final int bottom = series.getBottom();
        final int top = series.getTop();

        // The clip is restored in finally, so a failure while drawing does not leave it on the
        // shared canvas.
        canvas.save();
        try {
            canvas.clipRect( left, top, right, bottom );

            // In exit strategy mode the model draws its own content first so that the lines paint
            // over it, and attach_order lines are set aside for the back layer.
            final boolean isExitStrategyMode = chartTrader.getMode() == ChartView.Mode.exitStrategy;
            if( isExitStrategyMode ){
                chartTrader.draw( canvas, textPaint, borderPaint, series, context, style );
            }

            final List<ChartTraderLine> linesOrders = new ArrayList<>();
            final List<ChartTraderLine> other = new ArrayList<>();
            final List<ChartTraderLine> attachOrders = new ArrayList<>();
            ChartTraderLine editedLine = null;

            for( ChartTraderLine line : linesOriginal ){
                // Layout runs before the lines are sorted into layers, because grouping reads each
                // line's location.
                line.layout( paintSettings, series, textSize, chartTrader );

                final ChartTraderLineType lineType = line.lineType();

                if( isExitStrategyMode && lineType == ChartTraderLineType.attach_order){
                    attachOrders.add( line );
                    continue;
                }

                // The edited line is held apart so that it can be drawn last, above all other
                // lines.
                if( line.isEdited()) {
                    editedLine = line;
                } else if( lineType == ChartTraderLineType.order ) {
                    linesOrders.add( line );
                } else {
                    other.add( line );
                }
            }

            // A single order line cannot overlap another one, so grouping runs only when there are
            // two or more.
            final List<ChartTraderLine> linesOrdersFixed = linesOrders.size() > 1 ? groupOverlappingLines( linesOrders, chartTrader.getOrders() ) : linesOrders;

            final List<ChartTraderLine> lines = new ArrayList<>();

            // Later entries paint over earlier ones: attach orders at the back, then orders and
            // groups, then other lines, with the edited line on top.
            lines.addAll( attachOrders );   // back
            lines.addAll( linesOrdersFixed );
            lines.addAll( other );
            if( editedLine != null ){
                lines.add( editedLine );    // top
            }

            for( ChartTraderLine line : lines ){
                line.paint( canvas, textPaint, shadowPaint, glowPaint, paintSettings, series,
                        textSize, style, chartTrader );
            }

            // The painted list, groups included, goes back to the model; on the next paint,
            // getOrders feeds it into grouping.
            chartTrader.setOrders( lines );
        }finally {
            canvas.restore();
        }

        // Read after drawing, from the series' current axis, which adjustYScaler may have
        // replaced.
        final ValueAxis cursor = series.getCursor();
        chartTrader.setYScaler( cursor );

        chartTrader.autoAddLine();
    }

    // groups lines that overlap
    public final List<ChartTraderLine> groupOverlappingLines( final List<ChartTraderLine> lines, final List<ChartTraderLine> orders ) {
        // Sorts the lines in place by price, highest first, then walks them with one running rect.
        // A line whose rect meets that rect joins the current group; otherwise the group is closed
        // and a new one starts at the line's own rect. The result holds single lines and
        // OrderGroupLine entries.
        List<ChartTraderLine> objects = new ArrayList<>();
        List<ChartTraderLine> lastSeen = new ArrayList<>();
        // The rect starts empty, so the first line never intersects it and opens the first group.
        // Closing that empty group adds nothing.
        RectF location = new RectF();

        Collections.sort(lines, new Comparator<ChartTraderLine>() {
            @Override
            public int compare(ChartTraderLine obj1, ChartTraderLine obj2) {
                // Sorting by price places lines that are near each other on screen next to each
                // other in the list, so each line is compared only with the current group.
                return Double.compare(obj2.getPriceOrChanged(), obj1.getPriceOrChanged());  // desc
            }
        });

        for (ChartTraderLine next : lines) {
            RectF intersection = new RectF(next.getLocation());
            // When RectF.intersect returns true, it also replaces this copy of the line's rect with
            // the overlap.
            if (intersection.intersect(location)) {
                lastSeen.add(next);
                // The group rect moves to the average centre of its members and keeps the size of
                // the first line's rect. For example, centres 100 and 110 with a rect centre of
                // 100 shift it by +5 to 105, and the next line is tested against that rect.
                centerGroupVertically(lastSeen, location);
            } else {
                addGroupedLine(objects, lastSeen, location, orders);
                lastSeen = new ArrayList<>();
                lastSeen.add(next);
                location.set( intersection );
            }
        }

        // Closes the last open group, which the loop itself never adds.
        addGroupedLine( objects, lastSeen, location, orders );
        return objects;
    }

    /**
     * Adds a group to objects: a single line as itself, or two or more lines as a new
     * OrderGroupLine. The group line takes the group rect, plus the side and color of its first,
     * highest-priced line.
     */
    public final void addGroupedLine( final List<ChartTraderLine> objects, final List<ChartTraderLine> lastSeen, final RectF location, final List<ChartTraderLine> orders ) {
        if( !lastSeen.isEmpty() ){
            ChartTraderLine line = lastSeen.get( 0 );

            if (lastSeen.size() > 1) {
                // Ids are negative and depend on position in objects: the first object gives -1,
                // and a group that follows two objects gives -3. The same layout therefore yields
                // the same id on the next paint.
                final long id = -(objects.size() + 1L);

                final ChartTraderLine.OrderGroupLine orderGroup = new ChartTraderLine.OrderGroupLine( lastSeen, id );

                final RectF location_ = orderGroup.getLocation();
                location_.set( location );
                orderGroup.setSide( line.getSide() );
                orderGroup.setColor( line.getColor() );

                objects.add(orderGroup);

                if( orders != null ){
                    for( ChartTraderLine line_ : orders ) {
                        if( line_.lineType() == ChartTraderLineType.orders_group && line_ instanceof ChartTraderLine.OrderGroupLine ){
                            final Long orderId = line_.orderId();

                            // Matches an earlier group by this positional id. orderId is a Long,
                            // so the null check must come before the unboxing comparison.
                            if( orderId != null && orderId == id ){
                                final ChartTraderLine.OrderGroupLine gol = (ChartTraderLine.OrderGroupLine) line_;

                                final List<ChartTraderLine> lines = gol.getLines();

                                // compare by size only
                                if( lastSeen.size() == lines.size() ){
                                    final boolean staleSubmitted = gol.isTouched();
                                    orderGroup.setTouched( staleSubmitted );

                                    if( ChartTraderModel.isDebug() ) {
                                        Logger2.debug("     copy touched state=" + staleSubmitted + " to line " + orderGroup);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                objects.add(line);
            }
        }
    }

    /**
     * Called right after a line has been added, so the group is never empty and num is at least 1.
     */
    public final void centerGroupVertically( final List<ChartTraderLine> group, final RectF location ) {
        float sum = 0.0f;
        int num = 0;

        for( ChartTraderLine line : group ){
            sum += line.getLocation().centerY();
            num++;
        }

        final float avgY = sum / num;
        location.offset( 0.0f, (avgY - location.centerY()) );
    }
}
