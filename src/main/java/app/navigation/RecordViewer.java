package app.navigation;

import androidx.fragment.app.FragmentActivity;

import app.marketdata.IntFlags;

import control.Record;

/**
 * Shows the UI for a single record and supplies the chart {@link IntFlags}.
 */
public interface RecordViewer {
    /**
     * Shows one Record in the given FragmentActivity.
     */
    void showRecord(FragmentActivity activity, Record record);
    IntFlags getChartModel();
}
