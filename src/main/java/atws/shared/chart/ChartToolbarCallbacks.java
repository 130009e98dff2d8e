package atws.shared.chart;

import app.study.ChartType;

/**
 * ChartAdapter passes "GEAR" to onToolbarAction for the settings button. Any other value is
 * treated as a bar size.
 */
public interface ChartToolbarCallbacks {
    // callback from a chart action bar when user want to refresh the data in chart
    void onToolbarRefresh();

    // callback when used tab in the action bar
    void onToolbarAction(String params);

    // callback when user wants to change chart settings
    void showSettingsDialog();

    // get subscription params
    ChartType getSubscriptionParams();
}
