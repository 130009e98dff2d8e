package history;

import app.study.AbstractStorage;
import app.study.ChartContext;
import app.study.ChartData;
import app.study.SeriesKey;
import app.study.Tick2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The history of one chart series (a contract's bars of a period or bar size, with its studies)
 * as the chart paints it: the bars in a ChartData, the series' key, how far its request got, and
 * how many bars the chart shows at most. TimeSeriesManager fills it from the backend's replies
 * (format at {@link #apply(JSONObject)}) and hands it to the listeners.
 */
public class HistoryData {

    /** When the data last changed. */
    public static class DataInfo {
        private final long m_timestamp;

        public DataInfo(long timestamp) {
            m_timestamp = timestamp;
        }

        public long getTimestamp() {
            return m_timestamp;
        }
    }

    private final SeriesKey m_key;
    private final int m_maxBars;
    private final ChartData m_data = new ChartData();
    private volatile TimeSeriesManager.RequestStatus m_status = TimeSeriesManager.RequestStatus.REQUESTED;
    private volatile DataInfo m_info = new DataInfo(System.currentTimeMillis());

    /**
     * @param maxBars the most bars the chart shows (0: all); older bars go as new ones come
     */
    public HistoryData(SeriesKey key, int maxBars) {
        m_key = key;
        m_maxBars = maxBars;
        m_data.init(0, 0, 1, 1, new AbstractStorage(0), 0, 1.0, key != null ? key.getTitle() : null, null, null, null, null);
        m_data.setMaxTicks(maxBars);
    }

    /**
     * Takes in one reply of the backend, a JSON object:
     * <pre>
     * {"factor":100, "lotSize":1, "barLength":60000, "start":1700000000000, "done":true,
     *  "bars":[{"t":ms, "o":12300, "h":12400, "l":12250, "c":12350, "v":1500}, ...],
     *  "annotations":[{"name":"DIV", "data":"0.24", "t":ms}],
     *  "studies":[{"name":"SMA 20", "lines":[{"name":"SMA", "color":"#3366FF", "width":1,
     *      "format":"LINE|DOT|ZERO_BAR", "placement":"MAIN_CHART|SEPARATE_CHART", "factor":100,
     *      "values":[12300, null, ...]}]}]}
     * </pre>
     * Prices are whole numbers scaled by factor; each study line holds one value per bar (null: none).
     * The first reply (until one says "done") builds the history; once it is complete, each
     * further reply carries the newest bars, which update the last bar or are appended. A reply
     * for a backward pan (pan given) puts older bars in front.
     */
    public synchronized void apply(JSONObject reply) throws JSONException {
        apply(reply, null);
    }

    public synchronized void apply(JSONObject reply, TimeSeriesPan pan) throws JSONException {
        ChartData incoming = parse(reply);
        if (pan != null && pan.isPan()) {
            m_data.mergePanBack(incoming, pan);
        } else if (m_status == TimeSeriesManager.RequestStatus.SNAPSHOT) {
            m_data.mergeTicks(incoming);
        } else {
            if (m_data.getTickCount() == 0) {
                m_data.init(incoming.getTickCount(), incoming.getAnnotations().size(), incoming.getFactor(), (int) incoming.lotSize,
                        incoming.getStartTime(), incoming.barLength, 1.0, incoming.chartLabel.getName(), null, incoming.getStudies(),
                        null, null);
                m_data.setMaxTicks(m_maxBars);
                for (Object tick : incoming.getTicks()) {
                    m_data.appendTick((Tick2) tick);
                }
                m_data.getAnnotations().addAll(incoming.getAnnotations());
            } else {
                m_data.mergeTicks(incoming);
            }
            if (reply.optBoolean("done", false)) {
                m_status = TimeSeriesManager.RequestStatus.SNAPSHOT;
            } else {
                m_status = TimeSeriesManager.RequestStatus.PARTIAL;
            }
        }
        m_info = new DataInfo(System.currentTimeMillis());
    }

    private ChartData parse(JSONObject reply) throws JSONException {
        JSONArray bars = reply.optJSONArray("bars");
        int count = bars != null ? bars.length() : 0;
        JSONArray notes = reply.optJSONArray("annotations");
        List studies = parseStudies(reply.optJSONArray("studies"));
        long start = reply.optLong("start", count > 0 ? bars.getJSONObject(0).optLong("t", 0) : 0);
        ChartData data = new ChartData();
        data.init(count, notes != null ? notes.length() : 0, reply.optLong("factor", m_data.getFactor()),
                reply.optInt("lotSize", (int) m_data.lotSize), new AbstractStorage(start),
                reply.optLong("barLength", m_data.barLength), 1.0, m_key != null ? m_key.getTitle() : null, null, studies, null, null);
        for (int i = 0; i < count; i++) {
            JSONObject bar = bars.getJSONObject(i);
            Tick2 tick = new Tick2();
            tick.time = bar.optLong("t", Long.MAX_VALUE);
            tick.open = bar.optLong("o", Long.MAX_VALUE);
            tick.high = bar.optLong("h", Long.MAX_VALUE);
            tick.low = bar.optLong("l", Long.MAX_VALUE);
            tick.close = bar.optLong("c", Long.MAX_VALUE);
            tick.volume = bar.optLong("v", Long.MAX_VALUE);
            data.appendTick(tick);
        }
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            data.addNewAnnotation(note.optString("name"), note.optString("data"), note.optLong("t"));
        }
        return data;
    }

    private static List parseStudies(JSONArray studies) throws JSONException {
        if (studies == null) {
            return null;
        }
        List result = new ArrayList();
        for (int i = 0; i < studies.length(); i++) {
            JSONObject study = studies.getJSONObject(i);
            JSONArray lines = study.optJSONArray("lines");
            List<StudyLineData> lineData = new ArrayList<>();
            for (int j = 0; lines != null && j < lines.length(); j++) {
                JSONObject line = lines.getJSONObject(j);
                JSONArray values = line.optJSONArray("values");
                List<Long> list = new ArrayList<>();
                for (int k = 0; values != null && k < values.length(); k++) {
                    list.add(values.isNull(k) ? Long.MAX_VALUE : values.getLong(k));
                }
                lineData.add(new StudyLineData(line.optString("name", study.optString("name")), line.optString("color", null),
                        line.optInt("width", 1), StudyLineData.StudyLineFormat.of(line.optString("format", null)),
                        StudyLineData.StudyLinePlacement.of(line.optString("placement", null)),
                        line.has("factor") ? Integer.valueOf(line.getInt("factor")) : null, list));
            }
            result.add(new StudyHistory(study.optString("name"), lineData));
        }
        return result;
    }

    /** The request failed or was cancelled. */
    public void setFailed() {
        m_status = TimeSeriesManager.RequestStatus.FAILED;
    }

    /** Gets the extremes ready for painting (no bar price at all reads as 0..0). */
    public synchronized void prepareData() {
        m_data.fixExtremes();
    }

    public ChartData getChartData() {
        return m_data;
    }

    public SeriesKey getSeriesKey() {
        return m_key;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return m_status;
    }

    /** The whole history is in (later replies only bring new bars). */
    public boolean isLoaded() {
        return m_status == TimeSeriesManager.RequestStatus.SNAPSHOT;
    }

    public int getBarCount() {
        return m_data.getTicks() != null ? m_data.getTickCount() : 0;
    }

    public int getDataSize() {
        return getBarCount();
    }

    /** The bars the chart shows: all of them, or the newest maxBars. */
    public int getVisibleCount() {
        int count = getBarCount();
        return m_maxBars > 0 ? Math.min(count, m_maxBars) : count;
    }

    public DataInfo getDataInfo() {
        return m_info;
    }

    /** The price series (close of each bar) that the main painter draws. */
    public ChartContext getContext() {
        return m_data.getPriceSeries();
    }

    /** The volume series that the painter below the prices draws. */
    public ChartContext getChartContext() {
        return m_data.getVolumeData();
    }

    public ChartContext getTicks() {
        return getChartContext();
    }

    public ChartData.StudiesData getStudiesData() {
        return m_data.getStudiesData();
    }

    /** What prices are scaled by (a price is a value divided by it). */
    public long getBarWidth() {
        return m_data.getFactor();
    }

    /** The chart's period or bar size, as its key names it. */
    public String getSettingsRecord() {
        return m_key != null ? m_key.getTitle() : null;
    }

    public String getDescription() {
        return "HistoryData[" + (m_key != null ? m_key.getKey() : null) + ", bars=" + getBarCount() + ", " + m_status + "]";
    }

    public String getSeriesInfo() {
        return getDescription();
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
