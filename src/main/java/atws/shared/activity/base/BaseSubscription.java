package atws.shared.activity.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import atws.activity.base.ActivityHost;
import atws.activity.base.FragmentHost;
import atws.activity.base.IBaseFragment;
import atws.activity.base.ResultHost;
import atws.activity.base.SectionFragment;
import atws.activity.base.SubscribedFragment;
import atws.activity.base.SubscriptionOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import utils.Logger;
import utils.NamedLogger;

/**
 * Holds the data subscription of a screen across the screen's life: it outlives activity and fragment
 * re-creation (it is found again by its {@link SubscriptionKey}), is bound to the current activity or fragment
 * while one is shown, subscribes to its data while the screen is resumed and unsubscribes when it pauses.
 * <p>
 * Life cycle, as the screens drive it:
 * <ul>
 * <li>creation with a key registers the subscription under that key ({@link #findByKey});</li>
 * <li>{@link #bindActivity}/{@link #unbindActivity} and {@link #bindFragment}/{@link #unbindFragment} attach and
 * detach the shown screen, calling the attach/detach hooks;</li>
 * <li>{@link #onResume()} makes it active and subscribes ({@link #onSubscribe}), {@link #onPause()} unsubscribes
 * ({@link #onUnsubscribe}) and makes it inactive;</li>
 * <li>{@link #destroy()} unsubscribes, calls {@link #onDestroy(Activity)} and drops the key.</li>
 * </ul>
 */
public abstract class BaseSubscription {

    /** What happens to the subscription when the connection goes and when the user logs out. */
    public enum SurvivalLevel {
        /** Unsubscribed on disconnect and subscribed again on reconnect; destroyed at logout. */
        UNSUBSCRIBE_ON_DISCONNECT,
        /** Kept (still subscribed) over a disconnect; destroyed at logout. */
        KEEP_UNTIL_LOGOUT,
        /** Never destroyed by disconnect or logout (startup and login screens). */
        KEEP_FOREVER
    }

    /** Order in which subscriptions of one screen subscribe and unsubscribe. */
    public enum ProcessPriority {
        NORMAL,
        SUBCRIBE_FIRST_UNSUBSCRIBE_LAST
    }

    /**
     * Identity of a screen's subscription: the screen class name, the key of the hosting activity's subscription
     * for fragments, and a counter that tells instances of the same screen apart.
     */
    public static class SubscriptionKey {
        public static final int NO_INDEX = Integer.MAX_VALUE;
        /** Key of the login subscription, which lives across the login screens. */
        public static final SubscriptionKey LOGIN = new SubscriptionKey("LOGIN");
        /** Key of subscriptions that are not looked up again (sections created with their screen). */
        public static final SubscriptionKey DEFAULT = new SubscriptionKey("DEFAULT");
        /** Key of a screen without a subscription of its own. */
        public static final SubscriptionKey NONE = new SubscriptionKey("NONE");

        private final String m_key;
        private final SubscriptionKey m_parent;
        private final int m_index;
        private final ProcessPriority m_priority;

        public SubscriptionKey(String key) {
            this(key, null, NO_INDEX, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String key, int index) {
            this(key, null, index, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String key, SubscriptionKey parent) {
            this(key, parent, NO_INDEX, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String key, SubscriptionKey parent, int index) {
            this(key, parent, index, ProcessPriority.NORMAL);
        }

        /** A copy of the given key (a subclass adds its own identity to it). */
        public SubscriptionKey(SubscriptionKey key) {
            this(key.m_key, key.m_parent, key.m_index, key.m_priority);
        }

        public SubscriptionKey(String key, SubscriptionKey parent, int index, ProcessPriority priority) {
            m_key = key;
            m_parent = parent;
            m_index = index;
            m_priority = priority == null ? ProcessPriority.NORMAL : priority;
        }

        public String getKey() {
            return m_key;
        }

        public String key() {
            return m_key;
        }

        public int index() {
            return m_index;
        }

        public SubscriptionKey parentKey() {
            return m_parent;
        }

        public ProcessPriority priority() {
            return m_priority;
        }

        /** True for keys of the same screen class (whatever the counter and parent). */
        public boolean sameClass(SubscriptionKey other) {
            return other != null && Objects.equals(m_key, other.m_key);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SubscriptionKey)) {
                return false;
            }
            SubscriptionKey k = (SubscriptionKey) o;
            return m_index == k.m_index && Objects.equals(m_key, k.m_key) && Objects.equals(m_parent, k.m_parent);
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_key, m_parent, m_index);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (m_parent != null) {
                sb.append(m_parent).append('/');
            }
            sb.append(m_key);
            if (m_index != NO_INDEX) {
                sb.append('#').append(m_index);
            }
            return sb.toString();
        }
    }

    private static final Map<SubscriptionKey, BaseSubscription> s_registry = new ConcurrentHashMap<>();

    /** A subscription that subscribes to nothing, for screens that have no data of their own. */
    public static final BaseSubscription EMPTY = new BaseSubscription((SubscriptionKey) null) {
        @Override
        public String loggerName() {
            return "EmptySubscription";
        }
    };
    public static final BaseSubscription NO_SUBSCRIPTION = EMPTY;
    public static final BaseSubscription NULL_SUBSCRIPTION = EMPTY;
    public static final BaseSubscription NONE = EMPTY;
    public static final BaseSubscription s = EMPTY;

    private final SubscriptionKey m_key;
    private final Handler m_handler;
    private volatile Logger m_logger;
    private volatile Activity m_activity;
    private volatile FragmentHost m_host;
    private volatile boolean m_subscribed;
    private volatile boolean m_active;
    private volatile boolean m_destroyed;
    private boolean m_ignoreSubscribeRequest;
    private final List<BaseSubscription> m_children = new java.util.concurrent.CopyOnWriteArrayList<>();

    public BaseSubscription(Activity activity) {
        this(createKey(activity), true);
    }

    public BaseSubscription(SubscriptionKey key) {
        this(key, true);
    }

    public BaseSubscription(SubscriptionKey key, boolean createHandler) {
        m_key = key;
        m_handler = createHandler ? new Handler(Looper.getMainLooper()) : null;
        if (key != null && key != SubscriptionKey.DEFAULT && key != SubscriptionKey.NONE) {
            BaseSubscription old = s_registry.put(key, this);
            if (old != null && old != this) {
                old.destroy();
            }
        }
    }

    /** Key of the activity: its class, and the "atws.intent.counter" extra of its intent when present. */
    public static SubscriptionKey createKey(Activity activity) {
        String name = activity.getClass().getName();
        int counter = activity.getIntent() == null ? -1 : activity.getIntent().getIntExtra("atws.intent.counter", -1);
        return counter == -1 ? new SubscriptionKey(name) : new SubscriptionKey(name, counter);
    }

    // ------------------------------------------------------------------ registry

    /** The live (not destroyed) subscription registered under the key, or null. */
    public static BaseSubscription findByKey(SubscriptionKey key) {
        if (key == null) {
            return null;
        }
        BaseSubscription sub = s_registry.get(key);
        return sub == null || sub.m_destroyed ? null : sub;
    }

    /** All live subscriptions, in no order. */
    public static List<BaseSubscription> registered() {
        List<BaseSubscription> list = new ArrayList<>();
        for (BaseSubscription sub : s_registry.values()) {
            if (!sub.m_destroyed) {
                list.add(sub);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ identity and logging

    public SubscriptionKey getSubscriptionKey() {
        return m_key;
    }

    public SubscriptionKey key() {
        return m_key;
    }

    public SubscriptionKey getKey() {
        return m_key;
    }

    public SubscriptionKey subscriptionKey() {
        return m_key;
    }

    /** Subscriptions of the screen's parts (e.g. its pages) that this one keeps across their re-creation. */
    public List<BaseSubscription> childSubscriptions() {
        return m_children;
    }

    /** Keeps the child until this subscription is destroyed, which destroys the child too. */
    public void addChildSubscription(BaseSubscription child) {
        if (child != null && !m_children.contains(child)) {
            m_children.add(child);
        }
    }

    public void removeChildSubscription(BaseSubscription child) {
        m_children.remove(child);
    }

    /** The child subscription kept under the key; null when there is none. */
    public BaseSubscription findSubscription(SubscriptionKey key) {
        for (BaseSubscription child : m_children) {
            if (key != null && key.equals(child.subscriptionKey())) {
                return child;
            }
        }
        return null;
    }

    public String loggerName() {
        return getClass().getSimpleName();
    }

    public Logger logger() {
        Logger l = m_logger;
        if (l == null) {
            l = new NamedLogger(loggerName());
            m_logger = l;
        }
        return l;
    }

    public SurvivalLevel survivalLevel() {
        return getSurvivalLevel();
    }

    public SurvivalLevel getSurvivalLevel() {
        return SurvivalLevel.KEEP_UNTIL_LOGOUT;
    }

    /** Whether the subscription is kept whatever happens (it survives logout). */
    public boolean isPersistent() {
        return getSurvivalLevel() == SurvivalLevel.KEEP_FOREVER;
    }

    public ProcessPriority processPriority() {
        return m_key == null ? ProcessPriority.NORMAL : m_key.priority();
    }

    public boolean isDestroyed() {
        return m_destroyed;
    }

    // ------------------------------------------------------------------ activity and fragment binding

    /** The activity the subscription is bound to (directly or through its fragment), or null. */
    public Activity activity() {
        Activity a = m_activity;
        if (a == null && m_host != null) {
            a = m_host.getActivityIfSafe();
        }
        return a;
    }

    public Activity getActivity() {
        return activity();
    }

    /** The bound fragment, or null. */
    public ActivityHost fragment() {
        return m_host instanceof ActivityHost ? (ActivityHost) m_host : null;
    }

    public ActivityHost getFragment() {
        return fragment();
    }

    /** The bound fragment (Kotlin's `host`), or null: fragment(). */
    public ActivityHost getHost() {
        return fragment();
    }

    public FragmentHost host() {
        return m_host;
    }

    /** The bound fragment host that the subscription's updates go to (host()), or null. */
    public FragmentHost getSubscriber() {
        return m_host;
    }

    /** Binds the activity and calls the attach hooks. */
    public void bindActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        onBind(activity);
        onBindActivity(activity);
        onAttachActivity(activity);
        attachActivity(activity);
        onActivityAttached(activity);
    }

    /** Unbinds only the activity that is bound; a late call from an older activity instance is ignored. */
    public void unbindActivity(Activity activity) {
        if (activity == null || m_activity != activity) {
            return;
        }
        detachActivity(activity);
        onActivityDetached(activity);
        onDetach(activity);
        onUnbindActivity(activity);
        onUnbind(activity);
    }

    /** Binds the fragment and calls the attach hooks (through the SubscribedFragment form that subclasses extend). */
    public void bindFragment(ActivityHost fragment) {
        bindFragment((SubscribedFragment) fragment);
    }

    public void bindFragment(SubscribedFragment subscribed) {
        if (!(subscribed instanceof ActivityHost)) {
            return;
        }
        final ActivityHost fragment = (ActivityHost) subscribed;
        onBindToHost(fragment);
        bindHost(fragment);
        onAttach(fragment);
        onAttachFragment(fragment);
        attachFragment(fragment);
        onFragmentAttached((SectionFragment) fragment);
        onHostAttached(fragment);
        onBindFragment(fragment);
    }

    public void unbindFragment(ActivityHost fragment) {
        unbindActivity(fragment);
    }

    /** Unbinds only the fragment that is bound. */
    public void unbindActivity(ActivityHost fragment) {
        if (fragment == null || m_host != fragment) {
            return;
        }
        unbindHost(fragment);
        onFragmentDetached((SectionFragment) fragment);
        onDetach(fragment);
        onHostDetached(fragment);
        onUnbindFromHost(fragment);
        onUnbindFragment(fragment);
    }

    /** The fragment is bound to this subscription (its table may show the data now). */
    public void onBindFragment(ActivityHost fragment) {
    }

    public void onUnbindFragment(ActivityHost fragment) {
    }

    /** The activity is shown: it becomes the bound activity. */
    public void onBind(Activity activity) {
        setActivity(activity);
    }

    public void onUnbind(Activity activity) {
        if (m_activity == activity) {
            setActivity(null);
        }
    }

    /** The bound activity; null unbinds it. */
    public void setActivity(Activity activity) {
        m_activity = activity;
    }

    /** The fragment is shown: it becomes the bound host (FragmentLogic calls this when the fragment resumes). */
    public void onBindToHost(FragmentHost host) {
        m_host = host;
    }

    public void onUnbindFromHost(FragmentHost host) {
        if (m_host == host) {
            m_host = null;
        }
    }

    // Fragment hooks. The fragment logic calls the SectionFragment / FragmentHost forms; their default hands the
    // fragment on to the forms that subclasses override with the fragment's other types.

    public void onFragmentAttached(SectionFragment fragment) {
        if (fragment instanceof ActivityHost) {
            onFragmentAttached((ActivityHost) fragment);
        }
        onFragmentAttached((SubscriptionOwner) fragment);
        onFragmentAttached((IBaseFragment) fragment);
    }

    public void onFragmentAttached(ActivityHost fragment) {
    }

    public void onFragmentAttached(SubscriptionOwner fragment) {
    }

    public void onFragmentAttached(IBaseFragment fragment) {
    }

    public void onFragmentDetached(SectionFragment fragment) {
        if (fragment instanceof ActivityHost) {
            onFragmentDetached((ActivityHost) fragment);
        }
        onFragmentDetached((SubscriptionOwner) fragment);
    }

    protected void onFragmentDetached(ActivityHost fragment) {
    }

    public void onFragmentDetached(SubscriptionOwner fragment) {
    }

    /** The fragment pauses (its state may be saved next). */
    public void onPreResult(FragmentHost host) {
        onPreResult((ResultHost) host);
        if (host instanceof ActivityHost) {
            onPreResult((ActivityHost) host);
            onFragmentPaused((ActivityHost) host);
        }
    }

    /** The bound fragment pauses. */
    protected void onFragmentPaused(ActivityHost fragment) {
    }

    public void onPreResult(ResultHost result) {
    }

    public void onPreResult(ActivityHost fragment) {
    }

    /** The fragment stops. */
    public void onResult(FragmentHost host) {
        onResult((ResultHost) host);
        if (host instanceof SectionFragment) {
            onResult((SectionFragment) host);
        }
        if (host instanceof ActivityHost) {
            onResult((ActivityHost) host);
        }
    }

    public void onResult(ResultHost result) {
    }

    public void onResult(SectionFragment fragment) {
    }

    public void onResult(ActivityHost fragment) {
    }

    /** The fragment is removed for good: the subscription ends. */
    public void cleanup(FragmentHost host) {
        if (host instanceof ActivityHost) {
            cleanup((ActivityHost) host);
        } else {
            cleanup();
        }
    }

    public void cleanup(ActivityHost host) {
        cleanup();
    }

    /** The host (null: any) lets go of the subscription for good: it ends (see cleanup). */
    public void release(FragmentHost host) {
        cleanup(host);
    }

    /** The subscription ends for good; a subscription releases its own parts, then calls this. */
    public void cleanup() {
        destroy();
    }

    public void onBindActivity(Activity activity) {
    }

    public void onUnbindActivity(Activity activity) {
    }

    public void onAttachActivity(Activity activity) {
        if (activity instanceof atws.activity.base.BaseActivity) {
            onAttachActivity((atws.activity.base.BaseActivity) activity);
        }
    }

    /** An app screen (BaseActivity) is attached. */
    public void onAttachActivity(atws.activity.base.BaseActivity activity) {
    }

    public void attachActivity(Activity activity) {
    }

    public void onActivityAttached(Activity activity) {
    }

    public void detachActivity(Activity activity) {
    }

    public void onActivityDetached(Activity activity) {
    }

    public void onDetach(Activity activity) {
    }

    public void bindHost(ActivityHost host) {
    }

    public void unbindHost(ActivityHost host) {
    }

    public void onAttach(ActivityHost fragment) {
    }

    public void onAttachFragment(ActivityHost fragment) {
    }

    public void attachFragment(ActivityHost fragment) {
    }

    public void onHostAttached(ActivityHost host) {
    }

    public void onDetach(ActivityHost fragment) {
    }

    public void onHostDetached(ActivityHost host) {
    }

    public void onHostDestroyed(ActivityHost host) {
    }

    // ------------------------------------------------------------------ activity life cycle

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
        onStart();
        onActivityStarted(activity);
    }

    /** The screen starts (onStop is its pair). */
    public void onStart() {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onStop() {
    }

    /** The screen is shown: the subscription becomes active and subscribes. */
    public void onResume() {
        subscribeToUpdates();
    }

    /** The subscription becomes active and subscribes. */
    public void subscribeToUpdates() {
        setActive(true);
        subscribe();
    }

    /** The screen is hidden: the subscription unsubscribes and becomes inactive. */
    public void onPause() {
        unsubscribe();
        setActive(false);
    }

    public void onResume(Activity activity) {
        onResume();
    }

    public void onPause(Activity activity) {
        onPause();
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        if (m_active != active) {
            m_active = active;
            onActiveChanged(active);
        }
    }

    public void onActiveChanged(boolean active) {
    }

    // ------------------------------------------------------------------ subscribing

    /** Subscribes unless already subscribed, destroyed, or one request is to be ignored. */
    public void subscribe() {
        if (m_destroyed || m_subscribed || !allowSubscribe()) {
            return;
        }
        if (m_ignoreSubscribeRequest) {
            m_ignoreSubscribeRequest = false;
            logger().log(".subscribe ignored once");
            return;
        }
        m_subscribed = true;
        onSubscribe();
        onStartLoad();
    }

    public void unsubscribe() {
        if (!m_subscribed) {
            return;
        }
        m_subscribed = false;
        onUnsubscribe();
    }

    /** Unsubscribes; with destroy the subscription is done for good (destroy(): it leaves the registry). */
    public void unsubscribe(boolean destroy) {
        if (destroy) {
            destroy();
        } else {
            unsubscribe();
        }
    }

    /**
     * Subscribes again what may have been dropped (on fragment resume, after a reconnect or a change of what to
     * show): a subscribed subscription unsubscribes first.
     */
    public void resubscribe() {
        if (m_destroyed) {
            return;
        }
        if (m_subscribed) {
            unsubscribe();
        }
        subscribe();
        onResubscribe();
    }

    /** The next subscribe request (typically of the next onResume) does nothing. */
    public void ignoreSubscribeRequest() {
        m_ignoreSubscribeRequest = true;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    /** Marks the state after the caller subscribed or unsubscribed itself, without the hooks. */
    public void setSubscribed(boolean subscribed) {
        m_subscribed = subscribed;
    }

    /** Subclasses wait with subscribing until what they need is ready (e.g. the client after login). */
    public boolean allowSubscribe() {
        return true;
    }

    public void onSubscribe() {
    }

    /** The subscription has subscribed: it loads what it shows. */
    public void onStartLoad() {
    }

    public void onUnsubscribe() {
    }

    public void onResubscribe() {
    }

    /** The connection is back. */
    public void onReconnect() {
        onReconnect(true);
    }

    /**
     * The connection is up again (reconnected: after a loss): a subscribed subscription, or an active one that
     * unsubscribed on disconnect, subscribes again.
     */
    public void onReconnect(boolean reconnected) {
        if (m_subscribed || (m_active && survivalLevel() == SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT)) {
            resubscribe();
        }
    }

    /** The connection is gone: subscriptions that do not survive a disconnect unsubscribe. */
    public void onDisconnect() {
        if (survivalLevel() == SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT) {
            unsubscribe();
        }
    }

    // ------------------------------------------------------------------ results and destruction

    /** The screen collapses back to a root screen; the subscription is destroyed unless it lives forever. */
    public void cleanUpOnCollapse(boolean backdoorScreen) {
        if (survivalLevel() != SurvivalLevel.KEEP_FOREVER) {
            destroy();
        }
    }

    /** Unsubscribes, calls onDestroy and removes the subscription from the registry. Only the first call counts. */
    public void destroy() {
        if (m_destroyed) {
            return;
        }
        unsubscribe();
        setActive(false);
        onDestroy(activity());
        if (m_host instanceof ActivityHost) {
            onHostDestroyed((ActivityHost) m_host);
        }
        m_destroyed = true;
        for (BaseSubscription child : m_children) {
            child.destroy();
        }
        m_children.clear();
        m_activity = null;
        m_host = null;
        if (m_key != null) {
            s_registry.remove(m_key, this);
        }
    }

    /** The activity that holds the subscription is destroyed: the subscription is destroyed with it. */
    public void destroy(Activity activity) {
        destroy();
    }

    public void onDestroy(Activity activity) {
    }

    // ------------------------------------------------------------------ threads

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public void runInUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void post(Runnable runnable) {
        if (m_handler != null) {
            m_handler.post(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Runs the task later on the UI thread (never inline): post. */
    public void postTask(Runnable task) {
        post(task);
    }

    public Handler handler() {
        return m_handler;
    }

    @Override
    public String toString() {
        return loggerName() + "[" + m_key + "]";
    }
}
