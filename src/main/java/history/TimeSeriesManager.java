package history;

import app.contracts.ConidExchange;
import app.study.ChartType;
import app.study.SeriesKey;
import app.tagging.FieldTags;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

/**
 * Asks the backend for chart histories and keeps them while charts show them. One series (a
 * contract's bars of one period or bar size, HistoryData) is asked once ("TS" with JSON_PAYLOAD
 * {"conidex", "symbol", "period", "barSize", "type", "bars", "studies", "adjust", "widget"}; a
 * backward pan adds "pan":"BACKWARD" and "end", the time of the oldest bar held) and its replies
 * (JSON_PAYLOAD as HistoryData.apply reads it; ERROR_TEXT on failure, with "barSize" in the
 * payload when another bar size may be asked) go to every listener of the series until the last
 * one leaves; then the request is ended.
 */
public class TimeSeriesManager {

    /** How far the request of a series got. */
    public enum RequestStatus {
        /** Asked, nothing in yet. */
        REQUESTED,
        /** Some of the history is in, more follows. */
        PARTIAL,
        /** The whole history is in; further replies bring the newest bars. */
        SNAPSHOT,
        FAILED
    }

    /** The default data source of a chart. */
    public static final String DEFAULT_SOURCE = "TRADES";

    private final Map<SeriesKey, Series> m_series = new LinkedHashMap<>();

    private class Series implements HeartbeatCallback {
        final SeriesKey key;
        final int maxBars;
        final SourceWidget widget;
        final HistoryData data;
        final List<TimeSeriesListener> listeners = new ArrayList<>();
        Long requestId;
        Long panRequestId;
        SeriesKey panKey;

        Series(SeriesKey key, int maxBars, SourceWidget widget) {
            this.key = key;
            this.maxBars = maxBars;
            this.widget = widget;
            this.data = new HistoryData(key, maxBars);
        }

        @Override
        public void onMessage(FixMessage message) {
            String error = FieldTags.ERROR_TEXT.getString(message.getFields());
            String payload = FieldTags.JSON_PAYLOAD.getString(message.getFields());
            try {
                JSONObject reply = payload != null ? new JSONObject(payload) : new JSONObject();
                boolean pan = panRequestId != null && panRequestId.equals(message.getRequestId());
                if (pan) {
                    panRequestId = null;
                }
                if (error != null) {
                    String barSize = reply.optString("barSize", null);
                    SeriesKey other = barSize != null ? key.withLabel(null, barSize, TimeSeriesPan.NONE) : null;
                    failed(error, other, pan);
                    return;
                }
                data.apply(reply, pan ? panKey.getPan() : null);
                deliver(pan ? panKey : key);
            } catch (JSONException e) {
                Logger2.logError("TimeSeriesManager: bad reply " + message, e);
            }
        }

        @Override
        public void onFail(String reason) {
            boolean pan = panRequestId != null;
            panRequestId = null;
            failed(reason, null, pan);
        }

        /** A failed pan only stops panning; the bars held stay. */
        void failed(String reason, SeriesKey other, boolean pan) {
            if (pan) {
                data.getChartData().onPanError(reason);
                deliver(key);
                return;
            }
            data.setFailed();
            for (TimeSeriesListener listener : listeners()) {
                listener.fail(key, other, reason);
            }
        }

        void deliver(SeriesKey deliveredKey) {
            for (TimeSeriesListener listener : listeners()) {
                listener.onTimeSeriesDataReceived(deliveredKey, data);
            }
        }

        List<TimeSeriesListener> listeners() {
            synchronized (TimeSeriesManager.this) {
                return new ArrayList<>(listeners);
            }
        }
    }

    /**
     * The listener gets the series of the key (and no other series any more). A key that pans
     * asks the older bars of the series that the listener has.
     */
    public void subscribe(SeriesKey key, int maxBars, SourceWidget widget, TimeSeriesListener listener) {
        if (key.getPan().isPan()) {
            Series series = findOf(listener);
            if (series != null && series.requestId != null) {
                panBack(series, key);
            }
            return;
        }
        Series series;
        boolean send;
        synchronized (this) {
            removeListener(listener, false);
            series = m_series.get(key);
            send = series == null || series.maxBars != maxBars || series.widget != widget
                    || series.data.getRequestStatus() == RequestStatus.FAILED;
            if (send) {
                List<TimeSeriesListener> held = new ArrayList<>();
                if (series != null) {
                    end(series);
                    held.addAll(series.listeners);
                }
                series = new Series(key, maxBars, widget);
                series.listeners.addAll(held);
                m_series.put(key, series);
            }
            series.listeners.add(listener);
            for (Iterator<Series> it = m_series.values().iterator(); it.hasNext(); ) {
                Series other = it.next();
                if (other.listeners.isEmpty()) {
                    end(other);
                    it.remove();
                }
            }
        }
        if (send) {
            send(series, null, null);
        } else if (series.data.getBarCount() > 0) {
            listener.onTimeSeriesDataReceived(key, series.data);
        }
    }

    /** The series of the key is held (or asked) with the same bar count for the widget. */
    public synchronized boolean isSubscribed(SeriesKey key, int maxBars, SourceWidget widget) {
        Series series = m_series.get(key);
        return series != null && series.maxBars == maxBars && series.widget == widget
                && series.data.getRequestStatus() != RequestStatus.FAILED;
    }

    /**
     * The chart history of a contract for a period (a line of the default source, e.g. the small
     * chart of an expanded row).
     */
    public void requestHistory(ConidExchange conidEx, String period, Boolean adjustPrices, SourceWidget widget,
            TimeSeriesListener listener) {
        SeriesKey key = new SeriesKey(conidEx, DEFAULT_SOURCE, period, null, ChartType.LINE, null, null, null, null, adjustPrices,
                TimeSeriesPan.NONE);
        subscribe(key, 0, widget, listener);
    }

    public void unsubscribe(TimeSeriesListener listener) {
        removeListener(listener);
    }

    /** The listener gets no more data; a series nobody listens to any more is ended. */
    public synchronized void removeListener(TimeSeriesListener listener) {
        removeListener(listener, true);
    }

    private void removeListener(TimeSeriesListener listener, boolean endEmpty) {
        for (Iterator<Series> it = m_series.values().iterator(); it.hasNext(); ) {
            Series series = it.next();
            if (series.listeners.remove(listener) && series.listeners.isEmpty() && endEmpty) {
                end(series);
                it.remove();
            }
        }
    }

    /** Ends every request and forgets every series (the next subscribe asks anew). */
    public synchronized void reset() {
        for (Series series : m_series.values()) {
            end(series);
        }
        m_series.clear();
    }

    /** The same at a new login: nothing of the last session is kept. */
    public void clear() {
        reset();
    }

    private synchronized Series findOf(TimeSeriesListener listener) {
        for (Series series : m_series.values()) {
            if (series.listeners.contains(listener)) {
                return series;
            }
        }
        return null;
    }

    private void panBack(Series series, SeriesKey panKey) {
        if (!panKey.getPan().isBackward() || !series.data.getChartData().canPanBack()) {
            return;
        }
        List ticks = series.data.getChartData().getTicks();
        long end = ticks.isEmpty() ? 0 : ((app.study.Tick2) ticks.get(0)).getTime();
        series.panKey = panKey;
        send(series, panKey.getPan(), end);
    }

    private void send(Series series, TimeSeriesPan pan, Long end) {
        ConnectionController controller = ConnectionController.getInstance();
        if (controller == null) {
            series.failed("not connected", null, pan != null);
            return;
        }
        SeriesKey key = series.key;
        BaseRequest request = new BaseRequest("TS");
        try {
            JSONObject o = new JSONObject();
            o.put("conidex", key.getSource() != null ? key.getSource().getConidEx() : null);
            o.put("symbol", key.getSymbol());
            o.put("period", key.getRawLabel());
            o.put("barSize", key.getTimeframe());
            o.put("type", key.getChartType() != null ? key.getChartType().getName() : null);
            o.put("bars", series.maxBars);
            o.put("adjust", Boolean.TRUE.equals(key.adjustPrices));
            o.put("widget", series.widget != null ? series.widget.name() : null);
            if (key.getTags() != null) {
                o.put("studies", new org.json.JSONArray(key.getTags()));
            }
            if (pan != null) {
                o.put("pan", pan.name());
                o.put("end", end);
            }
            request.add(FieldTags.JSON_PAYLOAD.create(o.toString()));
        } catch (JSONException e) {
            series.failed(e.getMessage(), null, pan != null);
            return;
        }
        request.initialize();
        if (pan == null) {
            series.requestId = request.getRequestId();
        } else {
            series.panRequestId = request.getRequestId();
        }
        controller.sendMessage(request, series);
    }

    private void end(Series series) {
        Long id = series.requestId;
        series.requestId = null;
        ConnectionController controller = ConnectionController.getInstance();
        if (id != null && controller != null) {
            controller.sendFyi(String.valueOf(id));
        }
    }
}
