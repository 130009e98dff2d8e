/*
 * Identifies a time series request by source, symbol, label, timeframe, chart type, options, tags,
 * price adjustment and pan. The constructors chain toward the last one. The shorter forms fill in
 * defaults, build the symbol from chart type and options, and derive the string key with buildKey.
 * Equality and hashing use only that key, so two instances with the same key act as the same map
 * key even if other fields differ. withChartType and withLabel return new instances. Only
 * startIndex and endIndex can change after construction, and neither is part of the key.
 */
package app.study;

import history.HistoryUtils;
import history.TimeSeriesPan;
import app.contracts.ConidExchange;
import text.StringUtils;

import java.util.Iterator;
import java.util.List;

public class SeriesKey
{
	public final ConidExchange	source;
	public final String			symbol;
	public final String			label;
	public final String			timeframe;
	public final Boolean		fxPanel;
	public final String[]		options;
	public final String[]		defaultOptionsList;
	public final List			tags;
	public final String			key;
	public final ChartType		chartType;
	public final Boolean		adjustPrices;
	public final TimeSeriesPan	pan;

	/**
	 * These indices are mutable and play no part in the key, equals or hashCode.
	 */
	public int	startIndex;
	public int	endIndex;

	public SeriesKey(ConidExchange source, String symbol, String label, Boolean adjustPrices)
	{
		// Defaults to a line chart with no options, tags, timeframe, fxPanel or pan; the given
		// label becomes the key's label.
		this(source, symbol, adjustPrices, label, null, null, ChartType.LINE, new String[0], new String[0], null,
				null);
	}

	public SeriesKey(ConidExchange source, String symbol, String timeframeLabel, String timeframe,
			ChartType chartType, String[] options, String[] defaultOptions, List tags, Boolean fxPanel,
			Boolean adjustPrices, TimeSeriesPan pan)
	{
		// The symbol is rebuilt through HistoryUtils.buildSymbol, which is told whether the type
		// is in the bar family, before the key is derived from it.
		this(source, HistoryUtils.buildSymbol(symbol, ChartType.isBarFamily(chartType), options, defaultOptions),
				adjustPrices, timeframeLabel, fxPanel, timeframe, chartType, options, defaultOptions, tags, pan);
	}

	public SeriesKey(ConidExchange source, String symbol, Boolean adjustPrices, String label,
			Boolean fxPanel, String timeframe, ChartType chartType, String[] options, String[] defaultOptions,
			List tags, TimeSeriesPan pan)
	{
		this(source, symbol, adjustPrices, label, fxPanel, timeframe, chartType, options, defaultOptions, tags,
				buildKey(source, symbol, label, timeframe, fxPanel, tags, adjustPrices, pan), pan);
	}

	public static String buildKey(ConidExchange source, String symbol, String label, String timeframe,
			Boolean fxPanel, List tags, Boolean adjustPrices, TimeSeriesPan pan)
	{
		// The key reads server:label:timeframe:symbol:flag:, followed by the tags, the adjustment
		// marker and the pan. With server S, no label, timeframe 5 mins, symbol X, fxPanel true,
		// tags a and b, adjustment off and no pan, the key is S::5 mins:X:+:a;b;fx_p_off. source
		// must be non-null, since its server name is read first.
		StringBuilder sb = new StringBuilder();
		String serverName = source.getConidEx();

		// If the source has no server name, or label and timeframe are both null, nothing is
		// appended.
		if (null != serverName && (null != label || null != timeframe))
		{
			sb.append(serverName).append(':');
			if (null != label)
				sb.append(label);

			sb.append(':');
			if (null != timeframe)
				sb.append(timeframe);

			sb.append(':');
			sb.append(symbol);
			sb.append(':');
			// A null fxPanel is written as '-', the same as false.
			sb.append(fxPanel != null && fxPanel.booleanValue() ? '+' : '-');

			sb.append(':');
			if (null != tags)
			{
				for (Iterator iterator = tags.iterator(); iterator.hasNext();)
				{
					String tag = (String) iterator.next();
					// Each tag ends with ';' and no ':' follows the last one, so the adjustment
					// marker runs straight after the tags.
					sb.append(tag).append(';');
				}
			}
			sb.append(adjustPrices != null && adjustPrices.booleanValue() ? "fx_p_on" : "fx_p_off");
			// pan is appended through its toString only when it is non-null here. The field below
			// replaces null with NONE, so the key of a series built without a pan carries nothing
			// for it.
			if (pan != null)
				sb.append(pan);
		}

		return sb.toString();
	}

	public SeriesKey(ConidExchange source, String symbol, Boolean adjustPrices, String label, Boolean fxPanel,
			String timeframe, ChartType chartType, String[] options, String[] defaultOptions, List tags,
			String key, TimeSeriesPan pan)
	{
		this.source = source;
		this.symbol = symbol;
		this.label = label;
		this.timeframe = timeframe;
		this.fxPanel = fxPanel;
		this.options = options;
		this.defaultOptionsList = defaultOptions;
		this.tags = tags;
		this.chartType = chartType;
		this.key = key;
		this.adjustPrices = adjustPrices;
		// A null pan becomes TimeSeriesPan.NONE so that toString can call isPan directly.
		this.pan = pan != null ? pan : TimeSeriesPan.NONE;
	}

	public String[] getDefaultOptions()
	{
		return defaultOptionsList;
	}

	public String getTimeframe()
	{
		return timeframe;
	}

	public ChartType getChartType()
	{
		return chartType;
	}

	public ConidExchange getSource()
	{
		return source;
	}

	public SeriesKey withChartType(ChartType chartType, String label, String symbol, String[] options)
	{
		// Rebuilds the symbol from the given symbol and options while keeping this key's default
		// options, then derives a matching key.
		String symbol2 = HistoryUtils.buildSymbol(symbol, ChartType.isBarFamily(chartType), options, defaultOptionsList);
		String seriesKey = buildKey(source, symbol2, label, timeframe, fxPanel, tags, adjustPrices, pan);
		return new SeriesKey(source, symbol2, adjustPrices, label, fxPanel, timeframe, chartType,
				options, defaultOptionsList, tags, seriesKey, pan);
	}

	public boolean equals(Object other)
	{
		// Requires an exact class match, so an instance of a subclass never equals this one.
		if (other == null || getClass() != other.getClass())
			return false;
		SeriesKey otherSeriesKey = (SeriesKey) other;
		return StringUtils.areEqual(key, otherSeriesKey.key);
	}

	public SeriesKey withLabel(String label, String timeframe, TimeSeriesPan pan)
	{
		// Reuses the already built symbol unchanged; only label, timeframe and pan change in the
		// new key.
		String key = buildKey(source, symbol, label, timeframe, fxPanel, tags, adjustPrices, pan);
		return new SeriesKey(source, symbol, adjustPrices, label, fxPanel, timeframe, chartType,
				options, defaultOptionsList, tags, key, pan);
	}

	public String getSymbol()
	{
		return symbol;
	}

	public int hashCode()
	{
		return key.hashCode();
	}

	public String getTitle()
	{
		// The label wins when set; otherwise the timeframe is used, and the result is null if both
		// are missing.
		if (label == null)
			return timeframe == null ? null : timeframe;
		else
			return label;
	}

	public String getDisplayName()
	{
		if (label == null)
			return timeframe == null ? null : (new StringBuilder()).append(timeframe).append(" bars").toString();
		else
			return label;
	}

	public String[] getOptions()
	{
		return options;
	}

	public boolean isBidAsk()
	{
		// Bid/ask detection relies on markers inside the built symbol text.
		return symbol.contains("#YIELD_BID_ASK") || symbol.contains("#BID_ASK");
	}

	public String getKey()
	{
		return key;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public void setEndIndex(int endIndex)
	{
		this.endIndex = endIndex;
	}

	public Boolean getFxPanel()
	{
		return fxPanel;
	}

	public TimeSeriesPan getPan()
	{
		return pan;
	}

	public List getTags()
	{
		return tags;
	}

	public String getRawLabel()
	{
		return label;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public String toString()
	{
		// The pan appears only when isPan reports true.
		return (new StringBuilder()).append("TimeSeriesKey[key=").append(key).append(pan.isPan() ? "; pan=" + pan : "")
				.append("]").toString();
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

}
