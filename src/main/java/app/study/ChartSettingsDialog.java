package app.study;

/**
 * What draws a chart series on screen, as the series keeps it (ChartSeries.setRenderer).
 */
public interface ChartSettingsDialog {
}
