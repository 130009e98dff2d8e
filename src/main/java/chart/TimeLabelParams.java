/*
 * Builds the time-axis labels for a chart series. The constructor derives the visible start and
 * end, the last data time, a base TimeScale chosen from the series time span, and a multi-day
 * flag. build clears the shared labels list and refills it: first optional today and horizon
 * markers, then BROAD labels from the coarsest scale down to the base scale, NORMAL labels at the
 * base scale, and up to two finer DENSE levels. Each level comes from addLabels, which walks
 * rounded times backward from end to start, maps each time to a series index through
 * findLabelIndex, and may append extended labels past the data.
 */
package chart;

import app.study.TimeRounding;
import app.study.ChartContext;
import charting.TimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeLabelParams {
	public final List<TimeLabel> labels = new ArrayList<TimeLabel>();
	public final ChartContext timeSeries;
	public final boolean excludeFirst;

	public TimeScale baseScale;
	public Date start;
	public Date end;
	public String todayLabel;
	public String horizonLabel;
	public Date dataEnd;
	public boolean multiDay = false;

	public TimeLabelParams( ChartContext timeSeries ) {
		this( timeSeries, false );
	}

	public TimeLabelParams( ChartContext timeSeries, boolean excludeFirst ) {
		this.timeSeries = timeSeries;
		this.excludeFirst = excludeFirst;
		init( excludeFirst ); // sets baseScale and start/end dates
	}

	/**
	 * Moves date by the unit's fixed milliseconds and then by its whole months, backward when
	 * forward is false. The month step uses Calendar.add, which clamps the day, so one month
	 * forward from 31 January gives the last day of February; cal is left holding the result.
	 */
	public static Date shiftDate( Calendar cal, Date date, TimeRounding rounding, boolean forward ) {
		long totalMs = rounding.getMillis();
		long adjustment = forward ? totalMs : -totalMs;
		cal.setTimeInMillis( date.getTime() + adjustment );
		int months = rounding.getMonths();
		if( months > 0 ) {
			cal.add( Calendar.MONTH, forward ? months : -months );
		}
		return cal.getTime();
	}

	/**
	 * True for spans up to one day, 86,400,000 ms, a product that still fits in an int.
	 */
	public static boolean isShortRange( long ms ) {
		return ms <= 1000 * 60 * 60 * 24;
	}

	/**
	 * Each label here is flagged extended, and its index is the last series index plus the whole
	 * intervals between its time and alignedTimeMs. With a 60-second interval and a label 300,000
	 * ms after alignedTimeMs, the index is size - 1 + 5. The loop stops once the time reaches a
	 * fixed margin past the last data time, or after 50 labels; a zero interval makes the division
	 * throw ArithmeticException.
	 */
	public final void addExtendedLabels( Calendar cal, TimeScale scale,
			TimeRounding unit, Date nextTime, long alignedTimeMs, long lastTimeMs ) {

		long intervalMs = timeSeries.getIntervalSeconds() * 1000L;
		long endTimeMs = dataEnd.getTime() + 23_400_000;
		int lastMinIndex = timeSeries.size() - 1;
		int labelCount = 0;
		Date currentTime = nextTime;

		while( lastTimeMs < endTimeMs ) {
			int offset = (int) ((lastTimeMs - alignedTimeMs) / intervalMs);
			String label = scale.format( currentTime, cal );
			labels.add( new TimeLabel( lastMinIndex + offset, label, true, LabelType.NORMAL ) );
			currentTime = shiftDate( cal, currentTime, unit, true );
			lastTimeMs = currentTime.getTime();

			if( ++labelCount == 50 ) {
				break;
			}
		}
	}

	public final void addLabels( Calendar cal, TimeScale scale, LabelType type ) {
		long startMs = start.getTime();
		long endMs = end.getTime();
		TimeRounding unit = TimeScale.getUnit( scale );
		// Rounding may land after end; in that case the step below moves back one unit, so the
		// walk begins at or before the visible end.
		Date currentTime = unit.round( end, cal ).getTime();
		long roundedMs = currentTime.getTime();

		if( roundedMs > endMs ) {
			currentTime = shiftDate( cal, currentTime, unit, false );
			roundedMs = currentTime.getTime();
		}

		int initialIndex = timeSeries.size();
		int labelCount = 0;

		// Each pass searches downward from the previous label's index. A label is added only when
		// the index moved strictly left of the previous one, so no two labels share a point, and
		// with excludeFirst none goes at index 0. The walk ends when findLabelIndex finds nothing,
		// when the time falls below start, or at 50 labels.
		while( roundedMs >= startMs ) {
			int buildIndex = findLabelIndex( currentTime, initialIndex );
			if(buildIndex == -1) {
				break;
			}
			if( initialIndex - buildIndex > 0 && (!excludeFirst || buildIndex > 0) ) {
				String label = scale.format( currentTime, cal );
				labels.add( new TimeLabel( buildIndex, label, false, type ) );
			}

			currentTime = shiftDate( cal, currentTime, unit, false );
			roundedMs = currentTime.getTime();

			if( ++labelCount == 50 ) {
				break;
			}

			initialIndex = buildIndex;
		}

		// Extended labels need both the series time span and the unit to be at most one day;
		// nextTime becomes the first unit boundary at or after end.
		if( !excludeFirst ) {
			long seriesInterval = timeSeries.getTimeSpan();
			long unitInterval = unit.getMillis();
			if( isShortRange( seriesInterval ) && isShortRange( unitInterval ) ) {
				Date nextTime = unit.round( end, cal ).getTime();
				long lastTimeMs = nextTime.getTime();

				if( lastTimeMs < endMs ) {
					nextTime = shiftDate( cal, nextTime, unit, true );
					lastTimeMs = nextTime.getTime();
				}

				addExtendedLabels( cal, scale, unit, nextTime, endMs, lastTimeMs );
			}
		}
	}

	public void setTodayAndHorizon( String todayLabel, String horizonLabel ) {
		this.todayLabel = todayLabel;
		this.horizonLabel = horizonLabel;
	}

	/**
	 * Scans forward from startIndex to the first point at or after time, then returns whichever of
	 * that point and its predecessor is nearer, with ties going to the earlier one: with
	 * neighbours at 100 and 160 and a time of 130, it returns the earlier index. If every point is
	 * earlier, it returns the last index, or -1 for an empty series.
	 */
	public int findClosestIndex( long time, int startIndex ) {
		int size = timeSeries.size();

		long prevTime = 0;
		int currentIndex = startIndex;
		while( currentIndex < size ) {
			long currentTime = timeSeries.getTime( currentIndex );
			if( time <= currentTime ) {
				if( currentIndex == startIndex ) {
					return currentIndex;
				} else {
					long before = time - prevTime;
					long after = currentTime - time;
					return before > after ? currentIndex : currentIndex - 1;
				}
			}

			prevTime = currentTime;
			currentIndex++;
		}

		return size > 0 ? size - 1 : -1;
	}

	/**
	 * Searching down from initialIndex, finds the latest point whose time is at or before
	 * currentTime and returns the index just after it; when that point is the last one, the search
	 * keeps going down. For times 10, 20, 30 and initialIndex 3, a target of 25 gives 2, 35 also
	 * gives 2, and 5 gives -1; a one-point series always gives -1.
	 */
	public final int findLabelIndex( Date currentTime, int initialIndex ) {
		long roundedMs = currentTime.getTime();
		int size = timeSeries.size();

		int buildIndex = Math.min( size - 1, initialIndex );
		while( buildIndex >= 0 ) {
			long labelTimeMs = timeSeries.getTime( buildIndex );
			if( labelTimeMs <= roundedMs && buildIndex + 1 < size ) {
				return buildIndex + 1;
			}
			buildIndex--;
		}
		return -1;
	}

	public TimeLabel getLabel( int index ) {
		return labels.get( index );
	}

	public int getLabelCount() {
		return labels.size();
	}

	/**
	 * start must be assigned before spansMultipleDays runs, because that check compares start with
	 * the last series time; multiDay can hold only for a base unit with no day or month part.
	 */
	public final void init( boolean excludeFirst ) {
		start = timeSeries.getFirst().getDate();
		dataEnd = timeSeries.getLast().getDate();
		end = new Date( start.getTime() + timeSeries.getVisibleSpan() );
		long timeSpan = timeSeries.getTimeSpan();

		baseScale = TimeScale.forRange( timeSpan, excludeFirst );

		TimeRounding unit = TimeScale.getUnit( baseScale );
		multiDay = !excludeFirst && unit.getMonths() == 0 && unit.getDays() == 0 && spansMultipleDays();
	}

	/**
	 * Each level appends to the list, so the TODAY and HORIZON markers, when present, come first;
	 * setting todayLabel also requires scales to be non-empty.
	 */
	public void build( TimeScale[] scales, long startTime, long endTime, boolean excludeDenseLabels ) {
		start = new Date( startTime );
		end = new Date( endTime );

		labels.clear();
		Calendar cal = Calendar.getInstance();

		if( todayLabel != null ) {
			TimeRounding startUnit = TimeScale.getUnit( scales[ 0 ] );

			final int indexStartLimit = timeSeries.size();
			Date roundedEnd = startUnit.round( end, cal ).getTime();
			int todayIndex = findLabelIndex( roundedEnd, indexStartLimit );
			labels.add( new TimeLabel( todayIndex, todayLabel, false, LabelType.TODAY ) );

			Date roundedStart = startUnit.round( start, cal ).getTime();
			int startIndex = findLabelIndex( roundedStart, indexStartLimit );
			// The horizon mirrors the visible span past today: a start index of 10 and a today
			// index of 40 put it at 69.
			int horizonIndex = todayIndex + (todayIndex - startIndex) - 1;
			labels.add( new TimeLabel( horizonIndex, horizonLabel, false, LabelType.HORIZON ) );
		}

		// Walks from the end of the array toward the front and stops at baseScale; if baseScale is
		// not in the array, i ends at -1 and no dense labels follow.
		int i = scales.length - 1;
		TimeRounding prev = null;

		for( ; i >= 0; i-- ) {
			TimeScale scale = scales[ i ];
			TimeRounding unit = TimeScale.getUnit( scale );
			boolean addBaseTimes = scale == baseScale;

			if( prev != unit || addBaseTimes ) { // skip non-base scales sharing the previous scale's rounding unit
				addLabels( cal, scale, addBaseTimes ? LabelType.NORMAL : LabelType.BROAD );
			}

			if( addBaseTimes ) {
				break;
			}

			prev = unit;
		}

		// Dense labels come from at most two scales just before the base scale in the array; a
		// base scale at index 0 leaves none.
		if( i > 0 && !excludeFirst && !excludeDenseLabels ) {
			// add dense labels
			int labelCategories = 0;
			while( --i >= 0 ) {
				addLabels( cal, scales[ i ], LabelType.DENSE );
				labelCategories++;
				if( labelCategories == 2 ) {
					break;
				}
			}
		}
	}

	public boolean isCompact() {
		TimeRounding unit = TimeScale.getUnit( baseScale );
		return unit.isCalendarBased();
	}

	/**
	 * Compares calendar day, month and year in the default time zone; fewer than two points give
	 * false.
	 */
	public final boolean spansMultipleDays() {
		int count = timeSeries.size();

		if( count >= 2 ) {
			Calendar first = Calendar.getInstance();
			first.setTime( start );
			Calendar last = Calendar.getInstance();
			last.setTime( new Date( getTimeAt( timeSeries.size() - 1 ) ) );

			return
					first.get( Calendar.DAY_OF_MONTH ) != last.get( Calendar.DAY_OF_MONTH )
							|| first.get( Calendar.MONTH) != last.get( Calendar.MONTH )
							|| first.get( Calendar.YEAR) != last.get( Calendar.YEAR );
		}

		return false;
	}

	public boolean isMultiDay() {
		return multiDay;
	}

	public long getTimeAt( int index ) {
		return timeSeries.getTime( index );
	}

	public enum LabelType {
		BROAD, NORMAL, DENSE, TODAY, HORIZON
	}

	public static class TimeLabel {
		public final int index;
		public final String text;
		public final boolean extended;
		public final LabelType labelType;

		public TimeLabel( int index, String text, boolean extended, LabelType labelType ) {
			this.index = index;
			this.text = text;
			this.extended = extended;
			this.labelType = labelType;
		}

		public boolean isExtended() {
			return extended;
		}

		public int getIndex() {
			return index;
		}

		public String getText() {
			return text;
		}

		public LabelType getLabelType() {
			return labelType;
		}

		@Override
		public String toString() {
			return "LabelData{" +
					"index=" + index +
					", label='" + text + '\'' +
					", extended=" + extended +
					", labelType=" + labelType +
					'}';
		}
	}

	public static class TimeScale {
		public final TimeRounding unit;
		public final TimeFormat formatter;

		public static final TimeScale REAL_TIME = new TimeScale( TimeRounding.ONE_DAY, TimeFormat.DAILY );
		public static final TimeScale SECONDS_1 = new TimeScale( TimeRounding.FIVE_MINUTES, TimeFormat.INTRADAY );
		public static final TimeScale SECONDS_5 = new TimeScale( TimeRounding.FIFTEEN_MINUTES, TimeFormat.INTRADAY );
		public static final TimeScale MINUTE = new TimeScale( TimeRounding.THIRTY_MINUTES, TimeFormat.INTRADAY );
		public static final TimeScale MINUTES_2 = new TimeScale( TimeRounding.ONE_HOUR, TimeFormat.INTRADAY );
		public static final TimeScale MINUTES_5 = new TimeScale( TimeRounding.TWO_HOURS, TimeFormat.INTRADAY );
		public static final TimeScale MINUTES_10 = new TimeScale( TimeRounding.THREE_HOURS, TimeFormat.INTRADAY );
		public static final TimeScale MINUTES_30 = new TimeScale( TimeRounding.FOUR_HOURS, TimeFormat.INTRADAY );
		public static final TimeScale HOUR = new TimeScale( TimeRounding.SIX_HOURS, TimeFormat.INTRADAY );
		public static final TimeScale HOURS_2 = new TimeScale( TimeRounding.TWELVE_HOURS, TimeFormat.INTRADAY );
		public static final TimeScale DAY = new TimeScale( TimeRounding.ONE_DAY, TimeFormat.DAILY );
		public static final TimeScale WEEK = new TimeScale( TimeRounding.ONE_WEEK, TimeFormat.DAILY );
		public static final TimeScale MONTHS_3 = new TimeScale( TimeRounding.ONE_WEEK, TimeFormat.DAILY );
		public static final TimeScale QUARTER = new TimeScale( TimeRounding.ONE_MONTH, TimeFormat.MONTHLY );
		public static final TimeScale HALF_YEAR = new TimeScale( TimeRounding.THREE_MONTHS, TimeFormat.MONTHLY );
		public static final TimeScale YEAR = new TimeScale( TimeRounding.SIX_MONTHS, TimeFormat.MONTHLY );

		public static final TimeScale[] ALL_SCALES = {
				SECONDS_1, SECONDS_5, MINUTE, MINUTES_2, MINUTES_5, MINUTES_10,
				MINUTES_30, HOUR, HOURS_2, DAY, WEEK, MONTHS_3, QUARTER, HALF_YEAR, YEAR
		};

		public static final TimeScale[] SCALES_FROM_HOUR = {
				HOUR, HOURS_2, DAY, WEEK, MONTHS_3, QUARTER, HALF_YEAR, YEAR
		};

		public static final TimeScale[] SCALES_FROM_MONTH = {
				DAY, WEEK, MONTHS_3, QUARTER, HALF_YEAR, YEAR
		};

		public static final TimeScale[] SCALES_INTRADAY = {
				SECONDS_1, SECONDS_5, MINUTE, MINUTES_2, MINUTES_5, MINUTES_10, MINUTES_30, HOUR, HOURS_2
		};

		public TimeScale( TimeRounding unit, TimeFormat formatter ) {
			this.unit = unit;
			this.formatter = formatter;
		}

		public static TimeRounding getUnit( TimeScale scale ) {
			return scale.unit;
		}

		/**
		 * Picks the first upper bound the span fits under; for example three days, 259,200,000 ms,
		 * falls under the 96-hour limit and gives MINUTES_10. From the 31-day limit on, the
		 * products start with a long, because 31 days in milliseconds exceeds the int range.
		 */
		public static TimeScale forRange( long timeSpan, boolean real ) {
			return real ? REAL_TIME :
					timeSpan <= 60 * 90 * 1000 ? SECONDS_5 :
							timeSpan <= 60 * 60 * 24 * 1000 ? MINUTE :
									timeSpan <= 60 * 60 * 48 * 1000 ? MINUTES_2 :
											timeSpan <= 60 * 60 * 96 * 1000 ? MINUTES_10 :
													timeSpan <= 60 * 60 * 24 * 7 * 1000 ? DAY :
															timeSpan <= 60L * 60 * 24 * 31 * 1000 ? WEEK :
																	timeSpan <= 60L * 60 * 24 * 93 * 1000 ? MONTHS_3 :
																			timeSpan <= 60L * 60 * 24 * 366 * 1000 ? QUARTER :
																					timeSpan <= 60L * 60 * 24 * 366 * 2 * 1000 ? HALF_YEAR : YEAR;
		}

		public String format( Date date, Calendar cal ) {
			cal.setTime( date );
			return formatter.format( cal );
		}
	}
}
