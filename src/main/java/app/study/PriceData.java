/*
 * Price view over a ChartData: closes come from its ticks, bounds from its price extremes, and
 * labels from its StudiesData.
 */
package app.study;

import control.PriceRule;

import java.util.List;

public class PriceData extends ChartData.SeriesBase {

	private final ChartData outer;

	public PriceData(ChartData outer) {
		outer.super();
		this.outer = outer;
	}

	public long getCloseAt(int index) {
		return ((Tick2)ChartData.getTicksOf(outer).get(index)).getClose();
	}

	public long getUpperBound() {
		// When max equals min the range widens to 90% and 110% of that price. Example: max = min =
		// 200 gives upper 220 and lower 180; both 0 give upper 1 and lower 0.
		return ChartData.getMaxPriceOf(outer) == ChartData.getMinPriceOf(outer) ? (ChartData.getMaxPriceOf(outer) == 0 ? 1 : (long)(ChartData.getMaxPriceOf(outer) * 1.1))
				: ChartData.getMaxPriceOf(outer);
	}

	/**
	 * Steps from lower up to the upper bound and keeps the value whose priceRule text is longest;
	 * step must be positive for the loop to end. Without a priceRule the value itself is compared
	 * against 0, so the last positive value wins.
	 */
	public void calculateWidest(final long lower, final long step) {
		ChartData.setWidestPriceOf(outer, 0);
		for (long test = lower; test <= this.getUpperBound(); test = test + step) {
			final long measure = ChartData.getPriceRuleOf(outer) != null ? ChartData.getPriceRuleOf(outer).formatRatio(test, ChartData.getFactorOf(outer))
					.length() : test;
			final long maxMeasure = ChartData.getPriceRuleOf(outer) != null && ChartData.getWidestPriceOf(outer) != Long.MIN_VALUE ? ChartData.getPriceRuleOf(
					outer).formatRatio(ChartData.getWidestPriceOf(outer), ChartData.getFactorOf(outer)).length() : 0;
			if (measure > maxMeasure) {
				ChartData.setWidestPriceOf(outer, test);
			}
		}
	}

	public List getLabelsAt(final int index, final PriceRule rule) {
		return ChartData.getStudiesDataOf(outer) == null ? null : ChartData.getStudiesDataOf(outer).getLabels(index, rule);
	}

	public long getLowerBound() {
		return ChartData.getMaxPriceOf(outer) == ChartData.getMinPriceOf(outer) ? (long)(ChartData.getMaxPriceOf(outer) * 0.9) : ChartData.getMinPriceOf(outer);
	}

	public ChoiceOption getChartLabelSeries() {
		return ChartData.getChartLabel(outer);
	}

}
