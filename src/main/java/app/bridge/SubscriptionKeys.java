package app.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import atws.activity.quotes.QuotesSubscription2;
import atws.shared.activity.base.BaseSubscription;

/**
 * The registry of the live subscriptions of the app, by their keys, with the keys of the screens
 * that keep a single subscription. The latest registered subscription is the top one. The
 * instance that the platform holds follows the app state: it pauses the subscriptions while the
 * app is in the background or the screen is off, and resumes them after.
 */
public class SubscriptionKeys {

    public static final BaseSubscription.SubscriptionKey ABOUT = new BaseSubscription.SubscriptionKey("ABOUT");
    public static final BaseSubscription.SubscriptionKey EXIT_STRATEGY = new BaseSubscription.SubscriptionKey("EXIT_STRATEGY");
    public static final BaseSubscription.SubscriptionKey TRADE_DETAILS = new BaseSubscription.SubscriptionKey("TRADE_DETAILS");
    public static final BaseSubscription.SubscriptionKey ROOT_CONTAINER = new BaseSubscription.SubscriptionKey("ROOT_CONTAINER");
    public static final BaseSubscription.SubscriptionKey RECURRING = new BaseSubscription.SubscriptionKey("RECURRING");
    public static final BaseSubscription.SubscriptionKey QUOTES_KEY = new BaseSubscription.SubscriptionKey("QUOTES");
    public static final BaseSubscription.SubscriptionKey CLOSE_ALL_POSITIONS = new BaseSubscription.SubscriptionKey("CLOSE_ALL_POSITIONS");
    public static final BaseSubscription.SubscriptionKey CHART = new BaseSubscription.SubscriptionKey("CHART");
    public static final BaseSubscription.SubscriptionKey ALRAFEN_MODIFY_ORDER = new BaseSubscription.SubscriptionKey("ALRAFEN_MODIFY_ORDER");
    public static final BaseSubscription.SubscriptionKey ALERT_EDIT = new BaseSubscription.SubscriptionKey("ALERT_EDIT");
    public static final BaseSubscription.SubscriptionKey condition = new BaseSubscription.SubscriptionKey("CONDITION_EDIT");

    /** Keys that depend only on the key of their parent: one subscription per parent. */
    public static final StaticKeys STATIC_KEYS = new StaticKeys();

    private static final Map<BaseSubscription.SubscriptionKey, BaseSubscription> SUBSCRIPTIONS =
            new LinkedHashMap<BaseSubscription.SubscriptionKey, BaseSubscription>();
    private static final SubscriptionKeys INSTANCE = new SubscriptionKeys();

    private static BaseSubscription.SubscriptionKey s_current;
    private static boolean s_screenOn = true;
    private static Object s_pendingState;

    /** The subscriptions that this handler paused and resumes. */
    private final List<BaseSubscription> m_paused = new ArrayList<BaseSubscription>();
    private boolean m_pausedState;

    public static SubscriptionKeys getInstance() {
        return INSTANCE;
    }

    public static SubscriptionKeys getManager() {
        return INSTANCE;
    }

    // ---------- registration

    /** Registers the subscription under its key; it replaces the one registered there before and becomes the top one. */
    public static void register(BaseSubscription subscription) {
        if (subscription == null || subscription.getSubscriptionKey() == null) {
            return;
        }
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.remove(subscription.getSubscriptionKey());
            SUBSCRIPTIONS.put(subscription.getSubscriptionKey(), subscription);
        }
    }

    public static void registerSubscription(BaseSubscription subscription) {
        register(subscription);
    }

    /** Removes the subscription where it is the one registered under its key. */
    public static void unregister(BaseSubscription subscription) {
        if (subscription == null) {
            return;
        }
        synchronized (SUBSCRIPTIONS) {
            BaseSubscription.SubscriptionKey key = subscription.getSubscriptionKey();
            if (SUBSCRIPTIONS.get(key) == subscription) {
                SUBSCRIPTIONS.remove(key);
            }
        }
    }

    public static void remove(BaseSubscription subscription) {
        unregister(subscription);
    }

    public static void removeKey(BaseSubscription.SubscriptionKey key) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.remove(key);
        }
    }

    public static void destroy(BaseSubscription.SubscriptionKey key) {
        removeKey(key);
        if (key != null && key.equals(s_current)) {
            s_current = null;
        }
    }

    /** Drops the other subscriptions of the same screen: those whose keys carry the same name but are other keys. */
    public static void destroySameClassSubscriptions(BaseSubscription.SubscriptionKey key) {
        if (key == null) {
            return;
        }
        synchronized (SUBSCRIPTIONS) {
            for (BaseSubscription.SubscriptionKey registered : new ArrayList<BaseSubscription.SubscriptionKey>(SUBSCRIPTIONS.keySet())) {
                if (!registered.equals(key) && sameName(registered, key)) {
                    SUBSCRIPTIONS.remove(registered);
                }
            }
        }
    }

    private static boolean sameName(BaseSubscription.SubscriptionKey a, BaseSubscription.SubscriptionKey b) {
        return a.getKey() != null && a.getKey().equals(b.getKey());
    }

    // ---------- look-up

    public static BaseSubscription find(BaseSubscription.SubscriptionKey key) {
        if (key == null) {
            return null;
        }
        synchronized (SUBSCRIPTIONS) {
            return SUBSCRIPTIONS.get(key);
        }
    }

    public static BaseSubscription findSubscription(BaseSubscription.SubscriptionKey key) {
        return find(key);
    }

    public static BaseSubscription lookup(BaseSubscription.SubscriptionKey key) {
        return find(key);
    }

    public static BaseSubscription locate(BaseSubscription.SubscriptionKey key) {
        return find(key);
    }

    public static BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key) {
        return find(key);
    }

    /** The latest registered subscription of the given type, null where none is. */
    public static <T> T latestOf(Class<T> type) {
        synchronized (SUBSCRIPTIONS) {
            T found = null;
            for (BaseSubscription subscription : SUBSCRIPTIONS.values()) {
                if (type.isInstance(subscription)) {
                    found = type.cast(subscription);
                }
            }
            return found;
        }
    }

    /** The registered subscriptions of the given type, oldest first. */
    public static <T> List<T> allOf(Class<T> type) {
        List<T> result = new ArrayList<T>();
        synchronized (SUBSCRIPTIONS) {
            for (BaseSubscription subscription : SUBSCRIPTIONS.values()) {
                if (type.isInstance(subscription)) {
                    result.add(type.cast(subscription));
                }
            }
        }
        return result;
    }

    /** The latest registered subscription, null where none is. */
    public static BaseSubscription getTopSubscription() {
        synchronized (SUBSCRIPTIONS) {
            BaseSubscription top = null;
            for (BaseSubscription subscription : SUBSCRIPTIONS.values()) {
                top = subscription;
            }
            return top;
        }
    }

    /** The registered key that stands for the given one: equal to it, or else of the same name. */
    public BaseSubscription.SubscriptionKey resolveKey(BaseSubscription.SubscriptionKey key) {
        if (key == null) {
            return null;
        }
        synchronized (SUBSCRIPTIONS) {
            if (SUBSCRIPTIONS.containsKey(key)) {
                return key;
            }
            for (BaseSubscription.SubscriptionKey registered : SUBSCRIPTIONS.keySet()) {
                if (sameName(registered, key)) {
                    return registered;
                }
            }
        }
        return key;
    }

    /** The key of a part of a screen that shares the subscription of the screen's key. */
    public BaseSubscription.SubscriptionKey forKey(BaseSubscription.SubscriptionKey hostKey) {
        return resolveKey(hostKey);
    }

    /** The quotes subscription: the one under the quotes key, else the latest registered quotes subscription. */
    public static QuotesSubscription2 getQuotesSubscription() {
        BaseSubscription subscription = find(INSTANCE.resolveKey(QUOTES_KEY));
        if (subscription instanceof QuotesSubscription2) {
            return (QuotesSubscription2) subscription;
        }
        QuotesSubscription2 quotes = null;
        synchronized (SUBSCRIPTIONS) {
            for (BaseSubscription s : SUBSCRIPTIONS.values()) {
                if (s instanceof QuotesSubscription2) {
                    quotes = (QuotesSubscription2) s;
                }
            }
        }
        return quotes;
    }

    public static QuotesSubscription2 quotesSubscription() {
        return getQuotesSubscription();
    }

    // ---------- the shown subscription and the app state

    public static BaseSubscription.SubscriptionKey current() {
        return s_current;
    }

    public static void setCurrent(BaseSubscription.SubscriptionKey key) {
        s_current = key;
    }

    public static void setScreenOn(boolean screenOn) {
        s_screenOn = screenOn;
    }

    public static void setPendingState(Object state) {
        s_pendingState = state;
    }

    /** Drops every registration, as at log-off, and keeps the given state pending. */
    public static void reset(Object pendingState) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.clear();
        }
        s_current = null;
        s_pendingState = pendingState;
        synchronized (INSTANCE.m_paused) {
            INSTANCE.m_paused.clear();
        }
    }

    /** After the login the registered subscriptions start; while the app is paused they start at resume. */
    public static void onLoggedIn() {
        s_pendingState = null;
        if (!INSTANCE.m_pausedState) {
            for (BaseSubscription subscription : snapshot()) {
                subscription.setActive(true);
            }
        } else {
            synchronized (INSTANCE.m_paused) {
                for (BaseSubscription subscription : snapshot()) {
                    if (!INSTANCE.m_paused.contains(subscription)) {
                        INSTANCE.m_paused.add(subscription);
                    }
                }
            }
        }
    }

    private static List<BaseSubscription> snapshot() {
        synchronized (SUBSCRIPTIONS) {
            return new ArrayList<BaseSubscription>(SUBSCRIPTIONS.values());
        }
    }

    /** The app goes to the background: the active subscriptions stop until resume. */
    public void pause() {
        m_pausedState = true;
        synchronized (m_paused) {
            for (BaseSubscription subscription : snapshot()) {
                if (subscription.isActive()) {
                    subscription.setActive(false);
                    m_paused.add(subscription);
                }
            }
        }
    }

    /** The app is shown again: the paused subscriptions that are still registered start again, once the screen is on. */
    public void resume() {
        m_pausedState = false;
        if (!s_screenOn) {
            return;
        }
        synchronized (m_paused) {
            List<BaseSubscription> live = snapshot();
            for (BaseSubscription subscription : m_paused) {
                if (live.contains(subscription)) {
                    subscription.setActive(true);
                }
            }
            m_paused.clear();
        }
    }

    /** Before a logout: every subscription stops, and none is resumed later (the login starts them again). */
    public void stopAll() {
        synchronized (m_paused) {
            for (BaseSubscription subscription : snapshot()) {
                subscription.setActive(false);
            }
            m_paused.clear();
        }
    }

    /** Before a reconnect: the active subscriptions stop but stay registered, so the next login (onLoggedIn) starts them again. */
    public void pauseAll() {
        for (BaseSubscription subscription : snapshot()) {
            if (subscription.isActive()) {
                subscription.setActive(false);
            }
        }
    }

    /** The periodic check: subscriptions left paused while the app is shown with the screen on are resumed. */
    public void tick() {
        boolean waiting;
        synchronized (m_paused) {
            waiting = !m_paused.isEmpty();
        }
        if (!m_pausedState && s_screenOn && waiting) {
            resume();
        }
    }

    /** Static keys: one per parent key, the same instance for each call. */
    public static class StaticKeys {
        private static final String PREFIX = "static:";
        private final Map<String, BaseSubscription.SubscriptionKey> m_keys = new HashMap<String, BaseSubscription.SubscriptionKey>();

        public synchronized BaseSubscription.SubscriptionKey toStaticKey(BaseSubscription.SubscriptionKey parentKey) {
            String name = PREFIX + (parentKey == null ? "" : parentKey.toString());
            BaseSubscription.SubscriptionKey key = m_keys.get(name);
            if (key == null) {
                key = new BaseSubscription.SubscriptionKey(name);
                m_keys.put(name, key);
            }
            return key;
        }
    }
}
