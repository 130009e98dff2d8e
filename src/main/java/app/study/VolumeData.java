/*
 * Volume view over a ChartData: each close is the tick volume times the lot size, drawn as zero
 * bars from 0 up to maxVolume times the lot size, or up to 1 when no volume was seen.
 */
package app.study;

import control.PriceRule;

public class VolumeData extends ChartData.SeriesBase {

	private final ChartData outer;

	public VolumeData(ChartData outer) {
		outer.super();
		this.outer = outer;
	}

	public long getCloseAt(int index) {
		return ((Tick2)ChartData.getTicksOf(outer).get(index)).getVolume() * ChartData.getLotSizeOf(outer);
	}

	public ChartType getSeriesType() {
		return ChartType.ZBAR;
	}

	public long getUpperBound() {
		return ChartData.getMaxVolumeOf(outer) == 0 || ChartData.getMaxVolumeOf(outer) == Long.MIN_VALUE ? 1 : ChartData.getMaxVolumeOf(outer)
				* ChartData.getLotSizeOf(outer);
	}

	public long getLowerBound() {
		return 0;
	}

	public long getPeriodSeries() {
		return 1;
	}

	public PriceRule getPriceRuleSeries() {
		return null;
	}

	public long getWidest() {
		return getUpperBound();
	}
}
