package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.study.ChartSettings;
import messages.BaseRequest;
import messaging.HeartbeatCallback;

/**
 * The platform-independent side of the app: its market data registries, the chart settings the
 * records start from, and the market data specs the backend announces.
 */
public class Application2 {
    private static final Application2 s_instance = new Application2();

    private final SubscriptionManager marketDataRegistry = new SubscriptionManager();
    private final QuoteRecordFactory secondaryMarketDataRegistry = new QuoteRecordFactory();
    private final Map marketDataSpecs = new ConcurrentHashMap();
    private volatile ChartSettings chartSettings;

    public static Application2 instance() {
        return s_instance;
    }

    public MarketDataRegistry marketDataRegistry() {
        return marketDataRegistry;
    }

    public MarketDataRegistry secondaryMarketDataRegistry() {
        return secondaryMarketDataRegistry;
    }

    /**
     * The session's chart settings; until the login gives them, the defaults.
     */
    public ChartSettings getChartSettings() {
        ChartSettings s = chartSettings;
        if (s == null) {
            s = new ChartSettings((String) null);
            chartSettings = s;
        }
        return s;
    }

    public void setChartSettings(ChartSettings settings) {
        chartSettings = settings;
    }

    public void sendMessage(BaseRequest request, HeartbeatCallback callback) {
        ConnectionController.getInstance().sendMessage(request, callback);
    }

    /**
     * Keeps the fields the backend announces for a market data tag (see
     * MarketDataRegistry.loadMarketDataSpec).
     */
    public void putMarketDataSpec(String tag, Map spec) {
        marketDataSpecs.put(tag, spec);
    }

    public Map getMarketDataSpec(String tag) {
        return (Map) marketDataSpecs.get(tag);
    }

    /**
     * A contract became active: its records in the registries ask for their data again.
     */
    public void onContractActivated(int conid, String primary) {
        for (MarketDataRegistry registry : new MarketDataRegistry[]{marketDataRegistry, secondaryMarketDataRegistry}) {
            for (Object r : registry.recordsByKey.values()) {
                Record record = (Record) r;
                if (record.getConid() == conid && record.getRegistrationFlag().get()) {
                    record.subscribe();
                }
            }
        }
    }
}
