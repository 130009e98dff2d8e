package pdf2;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;

import control.ConnectionController;

import messages.BaseRequest;
import messages.FixMessage;

import messaging.HeartbeatCallback;

import pdf.PdfChartUserChanges;

import pdfmodel.PdfChartData;
import pdfmodel.PdfDateRange;
import pdfmodel.PdfStrategies;
import pdfmodel.StrategyChart;
import pdfmodel.StrategyFilter;

import utils.Logger2;

/**
 * The session's runner of probability-lab queries. It exists from its first use (instance()); the
 * login starts it once a user is in, and it is suspended while no login data is held.
 * <p>
 * Each query goes out as a request of its listener key's type (dates "PU", chart "PC", user
 * changes "PM_PC", strategies "PS", strategy chart "PP") with a JSON_PAYLOAD; the reply's
 * JSON_PAYLOAD is kept here, and the subscribed listeners that accept the key are told, or get the
 * reply's ERROR_TEXT.
 */
public class TaskRunner {
    private static TaskRunner s_instance;

    private boolean m_started;
    private boolean m_suspended;

    private final CopyOnWriteArrayList<PdfSubscriptionListener> m_listeners = new CopyOnWriteArrayList<>();
    private PdfDateRange m_dateRange;
    private PdfChartData m_chartData;
    private String m_expiry;
    private PdfStrategies m_strategies;
    private StrategyChart m_strategyChart;

    /** The runner, or null while none was created. */
    public static synchronized TaskRunner getInstance() {
        return s_instance;
    }

    /** The runner, created on first use. */
    public static synchronized TaskRunner instance() {
        if (s_instance == null) {
            s_instance = new TaskRunner();
        }
        return s_instance;
    }

    /** Starts the runner for the logged-in session; a suspended runner resumes. */
    public synchronized void start() {
        m_started = true;
        m_suspended = false;
    }

    public synchronized void setSuspended(boolean suspended) {
        m_suspended = suspended;
    }

    /** Subscribes the listener to updates of its keys (once, however often it is called). */
    public void subscribe(PdfSubscriptionListener listener) {
        m_listeners.addIfAbsent(listener);
    }

    public void unsubscribe(PdfSubscriptionListener listener) {
        m_listeners.remove(listener);
    }

    public PdfDateRange getDateRange() {
        return m_dateRange;
    }

    public PdfChartData getChartData() {
        return m_chartData;
    }

    /** The expiry of the chart asked last. */
    public String getExpiry() {
        return m_expiry;
    }

    public PdfStrategies getStrategies() {
        return m_strategies;
    }

    public StrategyChart getStrategyChart() {
        return m_strategyChart;
    }

    /** Asks the expiries of the contract for which a distribution can be built. */
    public void queryDates(final String contractId, PdfSubscriptionListener listener) {
        m_dateRange = null;
        send(PdfSubscriptionListener.updateKey, null, listener, json(new String[]{"conid", contractId}),
                payload -> m_dateRange = PdfDateRange.parse(contractId, payload));
    }

    /**
     * Asks the distribution at the expiry; a forced query (user changes or a reconnect) drops the
     * chart held.
     */
    public void queryPdfChart(PdfSubscriptionListener listener, String expiry, boolean force) {
        if (force || !text.StringUtils.equals(expiry, m_expiry)) {
            m_chartData = null;
            m_strategies = null;
        }
        m_expiry = expiry;
        send(PdfSubscriptionListener.chartKey, null, listener, json(new String[]{"expiry", expiry}),
                payload -> m_chartData = PdfChartData.parse(payload));
    }

    /** Applies the user's changes to the distribution; they stay pending until the reply. */
    public void applyChanges(PdfChartUserChanges changes, PdfSubscriptionListener listener) {
        if (changes == null || changes.getValue() == null) {
            return;
        }
        final PdfChartData held = m_chartData;
        if (held != null) {
            held.setPendingChanges(changes);
        }
        m_strategies = null;
        send(PdfSubscriptionListener.pmKey, null, listener, json(new String[]{"expiry", m_expiry, "changes", changes.getValue()}),
                payload -> m_chartData = PdfChartData.parse(payload));
    }

    /** Asks the strategies that suit the user's distribution. */
    public void queryStrategies(PdfSubscriptionListener listener, boolean deltaNeutral, int maxLegs, boolean includeStockLeg,
                                StrategyFilter filter) {
        final String payload;
        try {
            payload = new JSONObject().put("expiry", m_expiry).put("deltaNeutral", deltaNeutral).put("maxLegs", maxLegs)
                    .put("includeStockLeg", includeStockLeg).put("filter", filter.code()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(PdfSubscriptionListener.strategyKey, null, listener, payload, reply -> m_strategies = PdfStrategies.parse(reply));
    }

    /** Asks the chart of one strategy row; the reply carries the row key as its REQUEST_ID. */
    public void queryStrategyChart(String key, String request, PdfSubscriptionListener listener) {
        send(PdfSubscriptionListener.ppKey, key, listener, json(new String[]{"key", key, "request", request}),
                payload -> m_strategyChart = StrategyChart.parse(payload));
    }

    private interface ReplyReader {
        void read(String payload) throws JSONException;
    }

    private static String json(String[] pairs) {
        final JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                obj.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return obj.toString();
    }

    private void send(final String key, final String requestId, final PdfSubscriptionListener listener, String payload,
                      final ReplyReader reader) {
        subscribe(listener);
        final BaseRequest request = new BaseRequest(key);
        if (requestId != null) {
            request.add(FieldTags.REQUEST_ID.create(requestId));
        }
        request.add(FieldTags.JSON_PAYLOAD.create(payload));
        ConnectionController.instance().sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                final String error = FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null && !error.isEmpty()) {
                    notifyError(key, error, message);
                    return;
                }
                try {
                    reader.read(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                } catch (JSONException | RuntimeException e) {
                    Logger2.err("TaskRunner: bad " + key + " reply: " + e);
                    notifyError(key, e.getMessage(), message);
                    return;
                }
                for (PdfSubscriptionListener l : m_listeners) {
                    if (l.hasKey(key)) {
                        l.onUpdate(key);
                    }
                }
            }

            @Override
            public void onFail(String reason) {
                notifyError(key, reason, null);
            }
        });
    }

    private void notifyError(String key, String error, FixMessage message) {
        for (PdfSubscriptionListener l : m_listeners) {
            if (l.hasKey(key)) {
                l.onError(key, error, null, false, message);
            }
        }
    }
}
