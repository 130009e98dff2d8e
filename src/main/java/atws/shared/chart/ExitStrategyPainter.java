/*
 * A bar-graph painter variant that in exitStrategy mode relabels the axes with value and DTE
 * strings, returns no legend formatter, and also draws points when markers are enabled.
 */
package atws.shared.chart;

import app.study.ChartContext;
import app.study.ChartSeries;

import chart.ChartPaintSettings;
import chart.ChartParser;

import app.resources2.ResourceStrings;

import resources.StringIds;

public class ExitStrategyPainter extends BarGraphPainter {

    public ExitStrategyPainter(ChartContext c, boolean containsDepth, ChartParser parser, ChartView.Mode mode) {
        super(c, containsDepth, parser);
        // Axis labels are replaced only in exitStrategy mode; any other mode keeps the labels of
        // BarGraphPainter.
        if (mode == ChartView.Mode.exitStrategy) {
            getAxisLabels().setLabels(ResourceStrings.getString(StringIds.valueLabel),
                    ResourceStrings.getString(StringIds.dteLabel));
        }
    }

    @Override
    public ChartLegendPainter getSeriesFormatter() {
        return null;
    }

    @Override
    public boolean shouldDrawPoint(float v, ChartPaintSettings settings, ChartSeries chartSeries) {
        // A point is drawn whenever markers are enabled; otherwise isPointInRange decides for this
        // value and series.
        return  settings.isShowMarkers() || isPointInRange(settings, v, chartSeries);
    }
}
