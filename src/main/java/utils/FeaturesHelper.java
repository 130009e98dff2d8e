package utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.persistent.PreferencesWrapper;

import control.AllowedFeatures;
import ssoserver.ServerRequest;

/**
 * The A/B features the server assigned to this user: the AB features text the app keeps in
 * the app settings (AB_FEATURES), a list of tags separated by ',' or ';', each a name (the feature is on) or
 * "name=value". update reads it and tells the listeners; reset forgets it (logout).
 */
public class FeaturesHelper {

    /** The features, by their tag (the lower-case name). */
    public enum AbFeature {
        PREVENT_LOGIN_MESSAGES_CLOSE,
        TRADE_PUSH_ADV,
        UNLIMITED_TRADES,
        IA_PORTFOLIOS,
        DIRECT_DEBIT,
        DECOUPLED_DATA,
        OPEN_ORDER_ENTRY,
        RATING_WIZARD,
        SKIP_ALLOCATION_CHECK,
        ALLOCATION_LAUNCH,
        IMPACT_ALLOCATION_LAUNCH,
        HOMEPAGE_DEBUG,
        HOMEPAGE_THRESHOLD,
        LABEL_VARIANT,
        FIRST_LOGIN_TODAY;

        public String tag() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** Told when the features have been read. */
    public interface Listener {
        void onReady();
    }

    /** The label of the event contracts exchange. */
    public static class ExchangeNameFormatter {
        public static String format(boolean upperCase) {
            return upperCase ? "FORECAST TRADER" : "Forecast Trader";
        }

        public static String forecastTraderLabel(boolean upperCase) {
            return format(upperCase);
        }
    }

    /** The name of the event contracts tool. */
    public static class EventTrader {
        public static String name(boolean upperCase) {
            return ExchangeNameFormatter.format(upperCase);
        }
    }

    private static final FeaturesHelper INSTANCE = new FeaturesHelper();

    private final List<Listener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<Listener> m_waiting = new CopyOnWriteArrayList<>();
    private volatile Map<String, String> m_features = new LinkedHashMap<>();
    private volatile String m_abFeatures = "";
    private volatile boolean m_ready;

    public static FeaturesHelper instance() {
        return INSTANCE;
    }

    public static FeaturesHelper getInstance() {
        return INSTANCE;
    }

    /** Reads the AB features the app keeps and tells the listeners. */
    public static void update() {
        PreferencesWrapper settings = AllowedFeatures.getSettings();
        INSTANCE.apply(settings != null ? settings.getString("AB_FEATURES") : null);
    }

    void apply(String abFeatures) {
        Map<String, String> features = new LinkedHashMap<>();
        String text = abFeatures == null ? "" : abFeatures.trim();
        for (String token : text.split("[,;]")) {
            String t = token.trim();
            if (t.isEmpty()) {
                continue;
            }
            int idx = t.indexOf('=');
            String name = (idx < 0 ? t : t.substring(0, idx)).trim().toLowerCase(Locale.US);
            features.put(name, idx < 0 ? "" : t.substring(idx + 1).trim());
        }
        m_abFeatures = text;
        m_features = features;
        m_ready = true;
        for (Listener listener : m_waiting) {
            if (m_waiting.remove(listener)) {
                listener.onReady();
            }
        }
        for (Listener listener : m_listeners) {
            listener.onReady();
        }
    }

    public void reset() {
        m_ready = false;
        m_features = new LinkedHashMap<>();
        m_abFeatures = "";
    }

    /** Runs the listener once the features are read: now if they are. */
    public void whenReady(Listener listener) {
        if (m_ready) {
            listener.onReady();
        } else {
            m_waiting.add(listener);
            if (m_ready && m_waiting.remove(listener)) {
                listener.onReady();
            }
        }
    }

    public void runWhenReady(Runnable task) {
        whenReady(task::run);
    }

    /** Tells the listener each time the features are read. */
    public void addFeaturesListener(Listener listener) {
        m_listeners.add(listener);
    }

    public String getAbFeatures() {
        return m_abFeatures;
    }

    public String abFeatures() {
        return m_abFeatures;
    }

    /** The account management (SSO) action of a feature's page, by its action name (as ServerRequest's AM actions). */
    public ServerRequest ssoAction(String actionName) {
        return new ServerRequest(ServerRequest.AM_SERVICE, actionName);
    }

    /** The features have been read. */
    public boolean isEnabled() {
        return m_ready;
    }

    public boolean isFeatureEnabled() {
        return m_ready;
    }

    private boolean has(AbFeature feature) {
        return m_features.containsKey(feature.tag());
    }

    /** The feature's number, or null when it has none. */
    private Integer intValue(AbFeature feature) {
        String value = m_features.get(feature.tag());
        try {
            return value == null || value.isEmpty() ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean preventLoginMessagesClose() {
        return has(AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE);
    }

    public boolean isTradePushAdvEnabled() {
        return has(AbFeature.TRADE_PUSH_ADV);
    }

    public boolean tradePushAdvEnabled() {
        return isTradePushAdvEnabled();
    }

    public boolean isUnlimitedTradesEnabled() {
        return has(AbFeature.UNLIMITED_TRADES);
    }

    public boolean isIaPortfoliosEnabled() {
        return has(AbFeature.IA_PORTFOLIOS);
    }

    public boolean isDirectDebitFeatureOn() {
        return has(AbFeature.DIRECT_DEBIT);
    }

    public boolean useDecoupledData() {
        return has(AbFeature.DECOUPLED_DATA);
    }

    public boolean isOpenOrderEntry() {
        return has(AbFeature.OPEN_ORDER_ENTRY);
    }

    public boolean isRatingWizardEnabled() {
        return has(AbFeature.RATING_WIZARD);
    }

    public boolean isAllocationCheckSkipped() {
        return has(AbFeature.SKIP_ALLOCATION_CHECK);
    }

    public boolean isAllocationLaunchEnabled() {
        return has(AbFeature.ALLOCATION_LAUNCH);
    }

    public boolean isImpactAllocationLaunchEnabled() {
        return has(AbFeature.IMPACT_ALLOCATION_LAUNCH);
    }

    public boolean homepageDebug() {
        return has(AbFeature.HOMEPAGE_DEBUG);
    }

    public boolean hasHomepageThreshold() {
        return has(AbFeature.HOMEPAGE_THRESHOLD);
    }

    public Integer homepageThreshold() {
        return intValue(AbFeature.HOMEPAGE_THRESHOLD);
    }

    /** The server marks the user's first login of the day. */
    public boolean isFirstLoginToday() {
        return has(AbFeature.FIRST_LOGIN_TODAY);
    }

    public Integer getLabelVariant() {
        return intValue(AbFeature.LABEL_VARIANT);
    }
}
