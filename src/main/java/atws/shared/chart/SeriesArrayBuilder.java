/*
 * Builds chart selector items by turning each string in the list into a BarSize with getOrCreate,
 * keeping the input order.
 */
package atws.shared.chart;

import android.content.Context;

import utils.StringList;

public class SeriesArrayBuilder extends ChartSelectorAdapter {
    public SeriesArrayBuilder(StringList set, Context ctx) {
        super(set, ctx);
    }

    @Override
    public ChartSelectorAdapter.ChartItem[] createItems(StringList setStrings) {
        // The array is sized to the list, so each index maps one to one.
        ChartSettingsDialog.BarSize[] set = new ChartSettingsDialog.BarSize[setStrings.size()];
        for (int i = 0; i < setStrings.size(); i++) {
            set[i] = ChartSettingsDialog.BarSize.getOrCreate(setStrings.get(i));
        }
        return set;
    }
}
