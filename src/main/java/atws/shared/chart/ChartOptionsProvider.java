/*
 * Supplies chart periods to the selector by turning each description, in list order, into a
 * ChartPeriod through ChartPeriod.getOrCreate.
 */
package atws.shared.chart;

import android.content.Context;

import atws.shared.chart.ChartSettingsDialog.ChartPeriod;

import utils.StringList;

public class ChartOptionsProvider extends ChartSelectorAdapter {
    public ChartOptionsProvider(StringList descriptions, Context ctx) {
        super(descriptions, ctx);
    }

    @Override
    public ChartItem[] createItems(StringList descriptions) {
        ChartPeriod[] out = new ChartPeriod[descriptions.size()];
        for (int i = 0; i < descriptions.size(); i++) {
            out[i] = ChartPeriod.getOrCreate(descriptions.get(i));
        }
        return out;
    }
}
