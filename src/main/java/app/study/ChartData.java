/*
 * Keeps one chart's bar ticks, time-stamped annotations and optional study histories, along with
 * running price and volume extremes and time spans that the drawing views read. Data arrives
 * through init, then mergeTicks, which updates the last bar or appends a new one, trimming the
 * oldest once maxTicks is reached. mergePanBack prepends an older page after cutAtPan has trimmed
 * its overlap. applyTick keeps maxPrice, minPrice, maxVolume, period and initialPeriod current as
 * ticks come and go, and fixExtremes replaces any sentinel left by an empty recompute. The price
 * and volume views and StudiesData hold no copies: they read these same fields through the static
 * accessors.
 */
package app.study;

import app.alerts.AlertSaver;

import control.PriceRule;

import history.StudyHistory;
import history.StudyLineData;
import history.TimeSeriesPan;

import java.util.ArrayList;
import java.util.List;

import text.StringUtils;
import utils.ListUtils;
import utils.Logger;
import utils.Logger2;

public class ChartData implements LogWorker {

	/**
	 * Shared by every instance: when false, canPanBack returns false for all charts.
	 */
	public static boolean enabled = true;
	
	/**
	 * The prefix carries this instance's hash code, so log lines from different charts can be told
	 * apart.
	 */
	public final Logger logger = new Logger("35=w ChartData " + hashCode() + " : ");
	
	/**
	 * Holds Tick2 entries: live ticks are appended at the end, and older pan data is inserted at
	 * index 0, which is also the tick removeOldestTick drops.
	 */
	public List ticks;
	public List annotations;
	public long widestPrice;
	/**
	 * init starts maxPrice at Long.MIN_VALUE and minPrice at Long.MAX_VALUE so the first tick
	 * replaces both; fixExtremes turns any sentinel left over into a real value.
	 */
	public long maxPrice;
	public long minPrice;
	public long maxVolume;
	/**
	 * period is measured from this start time, and mergePanBack moves it back to the older page's
	 * start.
	 */
	public AbstractStorage startTime;
	/**
	 * initialPeriod is measured from this time, which init sets equal to startTime and
	 * setInitialScale can replace.
	 */
	public AbstractStorage initialStartTime;
	/**
	 * The largest distance seen from startTime to a tick time; applyTick grows it, and
	 * mergePanBack adds the cut's span.
	 */
	public long period;
	public long initialPeriod;
	public long barLength;
	public double chartWidthScaleFactor;
	public ChoiceOption chartLabel;
	public PriceRule priceRule;
	public List studies;
	
	/**
	 * Both views are built during field initialisation with this instance, so they see every later
	 * change to the fields rather than a snapshot.
	 */
	public final ClientHandler priceSeries = new PriceData(this);
	public final ClientHandler volumeSeries = new VolumeData(this);
	
	public List studyLabels;
	public long factor;
	public long lotSize;
	public List studyMarks;
	
	public boolean panAllowed = true;
	/**
	 * In mergeTicks a value of 0 or below turns trimming off, but canPanBack needs the tick count
	 * strictly below it, so 0 also blocks panning back.
	 */
	public int maxTicks;
	public int initialScale;

	public StudiesData studiesData;
	
	public ChartData(){}
	
	/**
	 * Tick, annotation and study lists go through ListUtils.copyAll, while studyLabels, studyMarks
	 * and the time storage objects are assigned by reference and so are shared with the source.
	 */
	public ChartData(final ChartData value) {
		ticks = ListUtils.copyAll(value.ticks);
		annotations = ListUtils.copyAll(value.annotations);
		
		maxPrice = value.maxPrice;
		widestPrice = value.widestPrice;
		minPrice = value.minPrice;
		maxVolume = value.maxVolume;
		factor = value.factor;
		lotSize = value.lotSize;
		startTime = value.startTime;
		initialStartTime = value.initialStartTime;
		period = value.period;
		initialPeriod = value.initialPeriod;
		barLength = value.barLength;
		chartWidthScaleFactor = value.chartWidthScaleFactor;
		chartLabel = value.chartLabel;
		priceRule = value.priceRule;
		studies = ListUtils.copyAll(value.studies);
		panAllowed = value.panAllowed;
		maxTicks = value.maxTicks;
		initialScale = value.initialScale;
		// A fresh StudiesData is bound to this copy, so its lookups read this instance's studies
		// and not the source's.
		if (studies != null) {
			studiesData = new StudiesData();
		}
		studyLabels = value.studyLabels;
		studyMarks = value.studyMarks;
	}
	
	/**
	 * Backward pan cut: keeps the ticks of the given data up to and including the offset.
	 */
	public ChartData(ChartData value, final int offset, final TimeSeriesPan panFrom) {
		// Any other direction logs an error and leaves an empty tick list, with every other field
		// at its default.
		if (!panFrom.isBackward()) {
			logger.err("Chart data only backward cut is supported!");
			ticks = new ArrayList();
			return;
		}
		// Example: offset 4 on 10 source ticks keeps indices 0 to 4 (size 5); offset 20 is capped
		// at all 10.
		final int size = Math.min(offset + 1, value.getTicks().size());
		// subList returns a view backed by the source's list rather than a separate list, so
		// structural changes to the source list afterwards invalidate this view.
		ticks = value.getTicks().subList(0, size);
		// The first kept tick must carry a time, since that time bounds the annotation filter
		// below; on failure the partly built object is returned as it stands.
		if (ticks.size() == 0 || !((Tick2)ticks.get(0)).hasTime()) {
			logger.err("Pan cut off failed!");
			return;
		}
		startTime = value.getStartTime();
		initialStartTime = value.initialStartTime;
		final long timeFirst = ((Tick2)ticks.get(0)).getTime();
		final long timeLast = ((Tick2)ticks.get(ticks.size() - 1)).getTime();
		annotations = new ArrayList();
		// Only annotations whose time lies between the first and last kept tick times, both
		// inclusive, are carried over.
		for (final Annotation2 annotation : (List<Annotation2>) value.annotations) {
			if (annotation.getTime() >= timeFirst && annotation.getTime() <= timeLast) {
				annotations.add(annotation);
			}
		}
		// Extremes restart from sentinels and are rebuilt from the kept ticks alone; applyTick
		// also grows period from the copied start time, because period starts at zero here.
		maxPrice = Long.MIN_VALUE;
		minPrice = Long.MAX_VALUE;
		maxVolume = Long.MIN_VALUE;
		for (final Tick2 tick : (List<Tick2>) ticks) {
			applyTick(tick, true);
		}
		if (value.getStudies() != null) {
			studies = new ArrayList(value.getStudies().size());
			for (final StudyHistory sh : (List<StudyHistory>) value.getStudies()) {
				// Each study is cut to the same tick count, so study values stay aligned with
				// ticks by index.
				studies.add(new StudyHistory(sh, size, panFrom));
			}
		}
		
		// The cut keeps whether the source could still pan back at the moment of cutting.
		panAllowed = value.canPanBack();
		maxTicks = value.maxTicks;
	}

	/**
	 * With updateAction true the tick is taken to be in the list already (the merged last tick, or
	 * a tick replayed during a recompute), so only extremes and spans are widened.
	 */
	public void addTick(Tick2 newTick, final boolean updateAction) {
		if (!updateAction) {
			ticks.add(newTick);
		}	
		applyTick(newTick, true);
	}
	
	public void appendTick(Tick2 newTick) {
		addTick(newTick, false);
	}
	
	/**
	 * add true widens extremes and spans for a tick; add false is used for a tick just removed,
	 * and recomputes only when that tick held an extreme.
	 */
	public void applyTick(Tick2 newTick, final boolean add) {
		if (add) {
			clampToTick(newTick, this);
			// Unset volumes are skipped, so they never become the maximum.
			if (Logger2.isUnset(newTick.getVolume())) {
				;
			} else if (maxVolume < newTick.getVolume()) {
				maxVolume = newTick.getVolume();
			}
			// startTime and initialStartTime must be non-null whenever a timed tick arrives, since
			// both are dereferenced here. Example: startTime 1000, tick time 1600 and period 500
			// give period 600; a tick at 900 leaves period unchanged.
			if (newTick.hasTime()) {
				long time = newTick.getTime();
				long startTimeLong=startTime.getTimeValue();
				if (time > startTimeLong) {
					period = Math.max(time - startTimeLong, period);
				}
				long initialStartTimeLong=initialStartTime.getTimeValue();
				if (time > initialStartTimeLong) {
					initialPeriod = Math.max(time - initialStartTimeLong, initialPeriod);
				}
			}
		} else {
			// the removed tick held an extreme value: recalculate extremes from the remaining ticks
			if (isSameTick(newTick.getHigh(), maxPrice)
					|| isSameTick(newTick.getClose(), maxPrice)
					|| isSameTick(newTick.getLow(), minPrice)
					|| isSameTick(newTick.getClose(), minPrice)
					|| isSameTick(newTick.getVolume(), maxVolume)) {
				// The recompute loop calls addTick with updateAction true, so the remaining ticks
				// are re-applied without being appended again.
				maxPrice = Long.MIN_VALUE;
				minPrice = Long.MAX_VALUE;
				maxVolume = Long.MIN_VALUE;
				for (final Tick2 tick : (List<Tick2>) ticks) {
						addTick(tick, true);
				}
				// If no remaining tick set a value, fixExtremes replaces the sentinels.
				fixExtremes();
			}
		}
	}
	
	public void addNewAnnotation(String eventName, String eventData, long time) {
		addAnnotation(new Annotation2(eventName, eventData, time));
	}	
	
	public void addAnnotation(Annotation2 newAnnotation) {
		annotations.add(newAnnotation);
	}
	
	/**
	 * Works against any LogWorker, so the same widening rule serves other holders of a min and
	 * max. The maximum takes the high if it is set and larger, otherwise the close; the minimum
	 * takes the low, otherwise the close, otherwise the high. Example: max 100, high unset and
	 * close 120 give max 120.
	 */
	public static void clampToTick(final Tick2 tick, final LogWorker minMaxData) {
		final long maxPrice = minMaxData.getMaxPrice();
		final long priceClose = tick.getClose();
		final long priceHigh = tick.getHigh();

		if (!Logger2.isUnset(priceHigh) && maxPrice < priceHigh) {
			minMaxData.setMaxPrice(priceHigh);
		} else if (!Logger2.isUnset(priceClose) && maxPrice < priceClose) {
			minMaxData.setMaxPrice(priceClose);
		}

		final long minPrice = minMaxData.getMinPrice();
		final long priceLow = tick.getLow();

		if (!Logger2.isUnset(priceLow) && minPrice > priceLow) {
			minMaxData.setMinPrice(priceLow);
		} else if (!Logger2.isUnset(priceClose) && minPrice > priceClose) {
			minMaxData.setMinPrice(priceClose);
		} else if (!Logger2.isUnset(priceHigh) && minPrice > priceHigh) {
			minMaxData.setMinPrice(priceHigh);
		}
	}

	/**
	 * A first value of Long.MAX_VALUE never counts as a match, even against a minPrice still at
	 * that sentinel.
	 */
	public static boolean isSameTick(final long val1, final long val2) {
		return val1 != Long.MAX_VALUE && val1 == val2;
	}

	@Override
	public String toString() {
		// chartLabel must already be set, which init does, because its name is read here without a
		// null check.
		return "ChartData ["
				+ ", m_maxPrice="
				+ maxPrice + ", m_widestPrice=" + widestPrice + ", m_minPrice="
				+ minPrice + ", m_maxVolume=" + maxVolume + ", m_factor="
				+ factor + ", m_lotSize=" + lotSize + ", m_startTime="
				+ startTime + ", m_initialStartTime=" + initialStartTime + ", m_period=" + period
				+ ", m_initialPeriod=" + initialPeriod + ", m_barLength=" + barLength
				+ ", m_chartWidthScaleFactor=" + chartWidthScaleFactor + ", m_chartLabel="
				+ chartLabel.getName() + ", m_priceRule=" + priceRule + ", m_studies="
				+ studies + ", m_priceData=" + priceSeries + ", m_volumeData="
				+ volumeSeries + ", m_ticks=" + ticks + ", m_annotations="
				+ annotations + ", m_studiesData=" + studiesData + "]";
	}

	@Override
	public long getMaxPrice() {
		return maxPrice;
	}

	@Override
	public long getMinPrice() {
		return minPrice;
	}

	@Override
	public void setMaxPrice(final long price) {
		maxPrice = price;
	}

	@Override
	public void setMinPrice(final long price) {
		minPrice = price;
	}

	public ClientHandler getPriceSeries() {
		return priceSeries;
	}

	public ClientHandler getVolumeData() {
		return volumeSeries;
	}
	
	// series view over this chart's ticks, annotations and settings
	public abstract class SeriesBase implements ClientHandler{

		/** The chart's price factor. */
		@Override
		public long scale() {
			return factor;
		}

		/** Volumes come in lots of the chart's lot size (1 when none is set). */
		@Override
		public long getVolumeFactor() {
			return lotSize > 0 ? lotSize : 1L;
		}
	
		/**
		 * Gives the percent change from the first close to the last, or null when there are no
		 * ticks. Example: first 200 and last 250 give (1.25 - 1) * 100 = 25.0. A first close of 0
		 * gives an infinite or NaN double rather than an exception.
		 */
		public Double getChange() {
			int cnt = size();
			if (cnt > 0) {
				long first = getCloseAt(0);
				long last = getCloseAt(cnt - 1);
				return ((double)last/(double)first - 1.0) * 100.0; 
			}
			return null;
		}

		public Tick2 getTick(int idx) {
			// Indexes the shared tick list directly, so an index outside 0 to size() - 1 throws
			// from the list.
			return (Tick2)getTicksOf(ChartData.this).get(idx);
		}

		public long getTickTime(int idx) {
			return ((Tick2)getTicksOf(ChartData.this).get(idx)).getTime();
		}

		public int size() {
			return getTicksOf(ChartData.this).size();
		}

		public Annotation2 getAnnotationAt(int index) {
			return (Annotation2)getAnnotationList(ChartData.this).get(index);
		}

		/**
		 * Counts the chart's annotations, the same list that getAnnotationAt reads.
		 */
		public int getStudyCountSeries() {
			return getAnnotationList(ChartData.this).size();
		}

		/**
		 * Default with no labels; PriceData overrides it to return study labels.
		 */
		public List getLabelsAt(int index, PriceRule priceRule) {
			return null;
		}

		public long getLotSizeSeries() {
			return getLotSizeOf(ChartData.this);
		}

		public long getMaxValue() {
			return getBarLength(ChartData.this);
		}

		public PriceRule getPriceRuleSeries() {
			return getPriceRuleOf(ChartData.this);
		}

		public AbstractStorage getStartTimeSeries() {
			return getStartTimeOf(ChartData.this);
		}

		/**
		 * Reads the factor field; the period field is read by getPeriodValue. VolumeData overrides
		 * this to return 1.
		 */
		public long getPeriodSeries() {
			return getFactorOf(ChartData.this);
		}

		public ChartType getSeriesType() {
			return null;
		}

		public double getChartWidthScale() {
			return getChartWidthScaleFactor(ChartData.this);
		}

		public ChoiceOption getChartLabelSeries() {
			return null;
		}

		public List getStudyLabelsSeries() {
			return getStudyLabelsOf(ChartData.this);
		}

		public long getInitialPeriodSeries() {
			return getInitialPeriodOf(ChartData.this);
		}

		public long getPeriodValue() {
			return getPeriodOf(ChartData.this);
		}

		public List getMarks() {
			return getStudyMarksOf(ChartData.this);
		}

		/**
		 * Reads initialStartTime, while getStartTimeSeries reads startTime.
		 */
		public AbstractStorage getStartTimeValue() {
			return getInitialStartTimeOf(ChartData.this);
		}

		/**
		 * No-op by default; PriceData overrides it to fill widestPrice.
		 */
		public void calculateWidest(long low, long step) {
		}

		public long getWidest() {
			return getWidestPriceOf(ChartData.this);
		}

	}

	/**
	 * Index-based lookups into the enclosing chart's studies list. It is created only when studies
	 * is non-null at init or copy time, and every study index must lie within that list.
	 */
	public class StudiesData {
		
		public String getStudyName(int studyIndex) {
			return getStudy(studyIndex).getStudyName();
		}
		
		public int getLineCount(int studyIndex) {
			return getStudy(studyIndex).getLineCount();
		}
		
		public int getStudyCount() {
			return getStudiesOf(ChartData.this).size();
		}
		
		public String getLineTitle(int studyIndex, int lineIndex) {
			return getLine(studyIndex, lineIndex).getColorString();
		}
		
		public int getLineColor(int studyIndex, int lineIndex) {
			return getLine(studyIndex, lineIndex).getWidth();
		}
		
		public StudyLineData.StudyLinePlacement getLinePlacement(int studyIndex, int lineIndex) {
			return getLine(studyIndex, lineIndex).getPlacement();
		}
		
		public StudyLineData.StudyLineFormat getLineFormat(int studyIndex, int lineIndex) {
			return getLine(studyIndex, lineIndex).getFormat();
		}
		
		public final StudyLineData getLine(int studyIndex, int lineIndex) {
			StudyHistory history = getStudy(studyIndex);
			return history.getLineData(lineIndex);
		}
		
		/**
		 * The Tick2 wrappers and both bounds are taken once, when the series is built, while
		 * getCloseAt reads the study line on every call. Later growth of the line therefore shows
		 * in getCloseAt but not in getTick.
		 */
		public ClientHandler getLineSeries(int studyIndex, int lineIndex) {
			final StudyLineData study = getLine(studyIndex, lineIndex);
			final int size = study.getSize();
			final List ticks = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				ticks.add(new Tick2(study.getValue(i)));
			}
			final long upperBound = study.getUpperBound();
			final long lower = study.getLowerBound();
			return new SeriesBase() {
				@Override
				public ChartType getSeriesType() {
					// Zero-bar lines draw as ZBAR; every other format draws as a line.
					return study.getFormat() == StudyLineData.StudyLineFormat.ZERO_BAR ? ChartType.ZBAR : ChartType.LINE; 
				}
				@Override
				public Tick2 getTick(int idx) {
					return (Tick2)ticks.get(idx);
				}
				@Override
				public long getCloseAt(int index) {
					return study.getValue(index);
				}
				@Override
				public long getUpperBound() {
					return upperBound;
				}
				@Override
				public long getLowerBound() {
					return lower;
				}
				// Study series carry no annotations.
				@Override
				public int getStudyCountSeries() {
					return 0;
				}
				@Override
				public Annotation2 getAnnotationAt(int index) {
					return null;
				}
			};
		}

		/**
		 * Builds one label per study line that has a value at index. Values equal to
		 * Long.MAX_VALUE are skipped, and a missing price factor defaults to 100. A line without a
		 * color string falls back to the study name, which parseColor turns into -1 when it is not
		 * hex.
		 */
		public List getLabels(int index, PriceRule priceRule) {
			final List result = new ArrayList();
			for (final StudyHistory history : (List<StudyHistory>) getStudiesOf(ChartData.this)) {
				final String name = history.getStudyName();
				int lineCount = history.getLineCount();
				for (int i = 0; i < lineCount; i++) {
					StudyLineData data = history.getLineData(i);
					// Lines shorter than index are skipped instead of being read out of range.
					if (index < data.getSize()) {
						Integer dp = data.getPriceFactor();
						long factor = dp != null ? dp.intValue() : 100;
						long price = data.getValue(index);
						if (price != Long.MAX_VALUE) {
							String priceString = AlertSaver.formatPrice(price, factor, priceRule);
							String colorString = data.getColorString();
							if (colorString == null) {
								colorString = name;
							} 
							final StudyLabel item = new StudyLabel(data.getName().toUpperCase(), priceString, StudyLabel.parseColor(colorString));
							result.add(item);
						}
					}
				}
			}
			return result;
		}
	}

	public long getFactor() {
		return factor;
	}

	public StudyHistory getStudy(int index) {
		// studies must be non-null, and index must lie within it.
		return (StudyHistory) studies.get(index);
	}

	public List getTicks() {
		return ticks;
	}
	
	/**
	 * On an empty list nothing happens; otherwise the removed tick triggers an extremes recompute
	 * only if it held one.
	 */
	public void removeOldestTick() {
		Tick2 oldestTick = null;
		if (ticks.size() > 0) {
			oldestTick = (Tick2)ticks.remove(0);
		}
		if (oldestTick != null) {
			applyTick(oldestTick, false);
		}
	}

	public AbstractStorage getStartTime() {
		return startTime;
	}

	public boolean canPanBack() {
		// Example: maxTicks 500 with 500 ticks held blocks panning back; with maxTicks 0 it is
		// always blocked.
		return enabled &&  panAllowed && this.ticks.size() < maxTicks;
	}
	
	/**
	 * Trims an incoming page so that it ends before tick's time. Returns null for an unsupported
	 * direction, for empty data, or when no tick lies before the boundary. Returns this unchanged
	 * when tick is null or the page lies wholly outside.
	 */
	public final ChartData cutAtPan(final Tick2 tick, final TimeSeriesPan panFrom) {
		if (!panFrom.isPan()) {
			logger.err("Chart data only backward and forward cuts are supported! " + panFrom);
			return null;
		}

		if (this.ticks.size() == 0) {
			logger.err("Pan data is empty ! Nothing to cut off");
			return null;
		}
		
		if (tick == null) {
			return this;
		}
		long tickTime = tick.getTime();
		Tick2 lastTick = (Tick2)ticks.get(ticks.size() - 1);
		Tick2 firstTick = (Tick2)ticks.get(0);
		// if pan back data is not in a chart range
		if (panFrom.isBackward() && lastTick.getTime() < tickTime) {
			return this;
		}
		if (!panFrom.isBackward() && firstTick.getTime() > tickTime) {
			return this;
		}
		int index = Integer.MAX_VALUE;
		if (panFrom.isBackward()) {
			// Walks back from the newest tick to the last one with a time strictly before
			// tickTime. Example: times 100, 200, 300, 500, 600 with tickTime 500 stop at 300
			// (index 2), so the cut keeps 100, 200 and 300.
			for (int n = getTicks().size() - 1; n >= 0; n--) {
				final Tick2 test = (Tick2)getTicks().get(n);
				if (test.hasTime() && test.getTime() < tickTime) {
					index = n;
					break;
				}
			}
		} else {
			for (int n = 0; n < getTicks().size(); n++) {
				final Tick2 test = (Tick2)getTicks().get(n);
				if (test.hasTime() && test.getTime() > tickTime) {
					index = n;
					break;
				}
			}
		}
		
		if (index == Integer.MAX_VALUE) {
			logger.err("Unable to merge incoming data due to tick time mismatch !");
			return null;
		}
		// The index is inclusive: the constructor keeps ticks 0 to index.
		return new ChartData(this, index, panFrom);		
	}
	
	/**
	 * Prepends an older page. Order matters: duplicate pages and bad times disable further panning
	 * before any state changes, and the overlap is trimmed by cutAtPan against this chart's first
	 * tick before any fields are merged.
	 */
	public void mergePanBack(final ChartData incoming, final TimeSeriesPan panDir) {
		final List ticks2 = incoming.getTicks();
		// An equal start time means the same page arrived again, so panning stops instead of
		// duplicating ticks.
		if ((ticks2 != null && ticks2.size() == 0) || StringUtils.areEqual(incoming.getStartTime(), getStartTime())) {
			panAllowed = false;
			logger.warning("Incoming pan data is empty or duplicate! ticks: " + sizeOf(ticks2) + 
					" time in: " + incoming.getStartTime() + " current time:" + getStartTime());
			return;
		}
		
		if (panDir == null || !panDir.isBackward()) {
			logger.err("Unable to process study chart pan! Not supported type:" + panDir);
			return;
		}
		
		final Tick2 last2 = (Tick2)ticks2.get(ticks2.size() - 1);
		final Tick2 first1 = this.ticks.isEmpty() ? null : (Tick2)this.ticks.get(0);
		
		// Both boundary ticks need times, because cutAtPan compares the incoming times against
		// first1's time.
		if (panDir.isBackward() && 
				(!last2.hasTime() || (first1 != null && !first1.hasTime()))) {
			panAllowed = false;
			logger.err("Unable to process study chart pan! Due to invalid tick times: last incoming:" + last2 + " first current:" + first1);
			return;
		}
		// With no current ticks, first1 is null and cutAtPan returns the whole incoming page.
		final ChartData cut = incoming.cutAtPan(first1, panDir); // remove overlap from incoming pan
		if (cut == null || cut.getTicks().size() == 0) {
			panAllowed = false;
			logger.err("Unable to merge incoming data due to tick time mismatch !");
			return;
		}
		
		// The chart now starts at the older page's start time. Extremes are combined through
		// NumberUtil.maxValid and minValid, and period grows by the cut's span from its start time
		// to its last kept tick.
		startTime = cut.getStartTime();
		maxPrice = NumberUtil.maxValid(maxPrice, cut.maxPrice);
		minPrice = NumberUtil.minValid(minPrice, cut.minPrice);
		widestPrice = NumberUtil.maxValid(widestPrice, cut.widestPrice);
		maxVolume = NumberUtil.maxValid(maxVolume, cut.maxVolume);
		period += cut.period;
		// Ticks and annotations go to the front, so existing indices shift by the cut's size;
		// studies merge against the same cut so they stay aligned.
		ticks.addAll(0, cut.getTicks());
		annotations.addAll(0, cut.getAnnotations());
		if (studies != null) {
			for (final StudyHistory study : (List<StudyHistory>) studies) {
				study.mergePan(cut.getStudies(), panDir);
			}
		}
	}

	public List getAnnotations() {
		return annotations;
	}
	
	public static List getAnnotationList(ChartData chartData) {
		return chartData.annotations;
	}
	
	/**
	 * Streams live ticks in. Each incoming tick either updates the current last tick, when their
	 * times are equal or the incoming time is Long.MAX_VALUE, or is appended, with the oldest tick
	 * dropped first once maxTicks is reached. Final-status ticks are logged and skipped.
	 * Annotations are appended afterwards, and only when the incoming data had ticks.
	 */
	public void mergeTicks(final ChartData incoming) {
		final List newTicks = incoming.getTicks();
		final List newStudies = incoming.getStudies();
		if (newTicks != null && newTicks.size() > 0) {
			List oldTicks = getTicks();
			for (int i = 0; i < newTicks.size(); i++) {
				Tick2 newTick = (Tick2)newTicks.get(i);
				if (newTick.isFinalStatus()) {
					Logger2.logError("error tick notification recived");
					continue;
				}
				// check time is equal to previous tick
				Tick2 prevTick = oldTicks.size() - 1 >= 0 ? (Tick2)getTicks().get(oldTicks.size() - 1) : null;
				boolean update = prevTick != null && (StringUtils.areEqual(prevTick.getTime(), newTick.getTime()) ||
						newTick.getTime() == Long.MAX_VALUE);
				// Example: maxTicks 3 with 3 ticks held and a tick at a new time: the oldest is
				// removed and the new one appended, so the count stays 3.
				boolean discard = maxTicks > 0 && getTickCount() >= maxTicks;
				if (update) {
					// update last tick
					prevTick.mergeFrom(newTick);
					// The merged tick is already in the list, so this only widens extremes and
					// spans.
					addTick(prevTick, true);
					if (logger.extLogEnabled()) {
						logger.debug("tick upd: " + prevTick);
					}
					if (getStudies() != null && newStudies != null ) {
						for (final StudyHistory study : (List<StudyHistory>) getStudies()) {
							// Studies get the incoming tick's index, so the matching incoming
							// study value is used.
							study.updateTick(newStudies, i);
						}
					}
				} else {
					if (discard) {
						removeOldestTick();
					}
					// add tick
					appendTick(newTick);
					if (logger.extLogEnabled()) {
						logger.debug("tick add: " + newTick);
					}
					if (getStudies() != null) {
						for (final StudyHistory study : (List<StudyHistory>) getStudies()) {
							// discard is passed on, so each study learns whether the oldest tick
							// was dropped for this one.
							study.addTick(newStudies, i, discard);
						}
					}
				}
			}
			// add annotations
			if (incoming.getAnnotations().size() > 0) {
				for (final Annotation2 annotation : (List<Annotation2>)incoming.getAnnotations()) {
					addAnnotation(annotation);
					logger.log("Annotation added :" + annotation);
				}
			}
		}
	}

	public void onPanError(String text) {
		logger.warning("onPanError() reason=" + text + "; ticks: " + sizeOf(ticks));
		this.panAllowed = false;
	}

	/**
	 * Gives the list's size, or null when the list is null, for log text.
	 */
	public final Object sizeOf(final List list) {
		return list != null ? list.size() : list;
	}
	
	public void disablePanBack() {
		this.panAllowed = false;
	}

	public void logPanState() {
		logger.debug("Can pan back: " + canPanBack() + " ticks:" + ticks.size() + " max:" + maxTicks);
	}

	public int getTickCount() {
		return this.ticks.size();
	}

	/**
	 * expectedLen and expectedAnnotationsLen only size the tick and annotation lists. Extremes are reset to
	 * sentinels, and initialStartTime begins equal to startTime.
	 */
	public void init(final int expectedLen, final int expectedAnnotationsLen, final long factor, final int lotSize, final AbstractStorage startTime, final long barLength,
			final double chartWidthScaleFactor, final String chartLabel, final PriceRule priceRule, final List studies,
			List studyLabels, final List studyMarks) {
		this.ticks = new ArrayList(expectedLen);
		this.annotations = new ArrayList(expectedAnnotationsLen);
		this.factor = factor;
		this.lotSize = lotSize;
		this.startTime = startTime;
		this.initialStartTime = startTime;
		maxPrice = Long.MIN_VALUE; 
		minPrice = Long.MAX_VALUE;
		maxVolume = Long.MIN_VALUE;
		// widestPrice starts at Long.MIN_VALUE, a value PriceData.calculateWidest checks for
		// before formatting it.
		widestPrice = Long.MIN_VALUE;
		period = 0;
		initialPeriod = 0;
		this.barLength = barLength;
		this.chartWidthScaleFactor = chartWidthScaleFactor;
		this.chartLabel = new ChoiceOption(chartLabel);
		this.priceRule = priceRule;
		this.studies = studies;
		// Without studies there is no StudiesData, so getStudiesData returns null and PriceData
		// then returns no labels.
		if (studies != null) { 
			studiesData = new StudiesData();
		}
		this.studyLabels = studyLabels;
		this.studyMarks = studyMarks;
	}
	
	/**
	 * Example: only max set at 120 gives min 120; both still at their sentinels give 0 and 0, so
	 * no sentinel value remains.
	 */
	public void fixExtremes() {
		if (minPrice == Long.MAX_VALUE && maxPrice == Long.MIN_VALUE) {
			minPrice = 0;
			maxPrice = 0;
		} else if (minPrice == Long.MAX_VALUE) {
			minPrice = maxPrice;
		} else if (maxPrice == Long.MIN_VALUE) {
			maxPrice = minPrice;
		}
	}

	public void setMaxTicks(int maxTicks) {
		this.maxTicks = maxTicks;
	}

	public List getStudies() {
		return studies;
	}

	public List getStudyLabels() {
		return studyLabels;
	}

	public StudiesData getStudiesData() {
		return studiesData;
	}
	
	public List getStudyMarks() {
		return studyMarks;
	}
	
	/**
	 * The static accessors from here on let PriceData, VolumeData and the inner views read fields
	 * without going through the instance getters.
	 */
	public static long getBarLength(ChartData chartData) {
		return chartData.barLength;
	}

	public static double getChartWidthScaleFactor(ChartData chartData) {
		return chartData.chartWidthScaleFactor;
	}

	public static ChoiceOption getChartLabel(ChartData chartData) {
		return chartData.chartLabel;
	}

	public static long getFactorOf(ChartData chartData) {
		return chartData.factor;
	}

	public static long getInitialPeriodOf(ChartData chartData) {
		return chartData.initialPeriod;
	}

	public static AbstractStorage getInitialStartTimeOf(ChartData chartData) {
		return chartData.initialStartTime;
	}

	public static long getLotSizeOf(ChartData chartData) {
		return chartData.lotSize;
	}

	public static List getStudyLabelsOf(ChartData chartData) {
		return chartData.studyLabels;
	}

	public static long getMaxPriceOf(ChartData chartData) {
		return chartData.maxPrice;
	}

	public static long getMaxVolumeOf(ChartData chartData) {
		return chartData.maxVolume;
	}

	public static long getMinPriceOf(ChartData chartData) {
		return chartData.minPrice;
	}

	public static long getPeriodOf(ChartData chartData) {
		return chartData.period;
	}

	public static List getStudyMarksOf(ChartData chartData) {
		return chartData.studyMarks;
	}

	public static PriceRule getPriceRuleOf(ChartData chartData) {
		return chartData.priceRule;
	}

	public static AbstractStorage getStartTimeOf(ChartData chartData ) {
		return chartData.startTime;
	}
	
	public static List getStudiesOf(ChartData chartData) {
		return chartData.studies;
	}

	public static StudiesData getStudiesDataOf(ChartData chartData) {
		return chartData.studiesData;
	}

	public static List getTicksOf(ChartData chartData) {
		return chartData.ticks;
	}

	public static void setWidestPriceOf(ChartData chartData, long val) {
		chartData.widestPrice = val;
	}

	public static long getWidestPriceOf(ChartData chartData) {
		return chartData.widestPrice;
	}
	
	/**
	 * From here on, applyTick measures initialPeriod from the new initialStartTime for each later
	 * tick.
	 */
	public void setInitialScale(final int scaleIndex, final AbstractStorage initialStartTime) {
		initialScale = scaleIndex;
		this.initialStartTime = initialStartTime;
	}

	public AbstractStorage getInitialStartTime() {
		return initialStartTime;
	}
	
	public int getInitialScale() {
		return initialScale;
	}
	
	/**
	 * Immutable label for one study line value: text, upper-cased value text, a color int, and a
	 * line width and style that are 0 when not given.
	 */
	public static class StudyLabel {

		public final String text;
		public final String upperText;
		public final int colorValue;
		public final int lineWidth;
		public final int lineStyle;

		public StudyLabel(final String text, final String upperText, final int color) {
			this(text, upperText, color, 0, 0);
		}

		/**
		 * Sets the top byte to 0xFF and ORs in the hex value, with or without a leading '#'. Null
		 * or unparsable text gives -1. An eight-digit hex string above Integer.MAX_VALUE also
		 * fails to parse and gives -1.
		 */
		public static int parseColor(String string) {
			int colorValue = 0xFF << 24;
			if (string != null) {
				try {
					if (string.startsWith("#")) {
						colorValue |= Integer.parseInt(string.substring(1), 16);
					} else {
						colorValue |= Integer.parseInt(string, 16);
					}
				} catch (NumberFormatException e) {
					colorValue = -1;
				}
			} else {
				colorValue = -1;
			}
			return colorValue;
		}

		public StudyLabel(final String text, final String upperText, final int color, final int lineWidth, final int lineStyle) {
			this.text = text;
			// upperText must not be null, since it is upper-cased here.
			this.upperText = upperText.toUpperCase();
			colorValue = color;
			this.lineWidth = lineWidth;
			this.lineStyle = lineStyle;
		}

		public int getColorValue() {
			return colorValue;
		}

		public int getLineWidth() {
			return lineWidth;
		}

		public String getText() {
			return text;
		}

		public int getLineStyle() {
			return lineStyle;
		}

		public String getUpperText() {
			return upperText;
		}

	}
}
