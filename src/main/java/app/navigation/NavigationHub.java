/*
 * Gives the rest of the app one static entry point to the active PlatformHub. setPlatformHub
 * stores it in the shared field platform, and nearly every other method is a one-line forward to
 * it, so setPlatformHub must run before any forward, or that forward throws NullPointerException.
 * isPlatformSet lets callers check first. A few helpers build small lambdas (exercise, alerts) or
 * chain forwards (openRecordDetails), and getSubscriptionStore does not touch the platform at all.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import app.elvozo.DialogHost;

import atws.activity.base.Refreshable;
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogHost;
import atws.shared.persistent.AppPersistentStore;

import login.UserCredentials;

import data.DataStore;

import tracking.TrackingResult;

/**
 * Static access point to the active {@link PlatformHub}.
 */
public abstract class NavigationHub {
    /**
     * Read by every forward below and null until setPlatformHub runs. Nothing here caches it, so
     * replacing it redirects all later calls at once.
     */
    public static PlatformHub platform;

    public static BottomSheetProvider getBottomSheetProvider() {
        return platform.getBottomSheetProvider();
    }

    public static TwsIntentFactory getTwsIntentFactory() {
        return platform.getTwsIntentFactory();
    }

    public static DataStore getDataStore() {
        return platform.getDataStore();
    }

    public static SettingsIntentSource getUserSettings() {
        return platform.getUserSettings();
    }

    /**
     * Returns the same PlatformServices object as platform(), so the two names are
     * interchangeable.
     */
    public static PlatformServices getPortfolioIntents() {
        return platform.getPlatformServices();
    }

    /** The services of the platform (its application context among them). */
    public static PlatformServices platform() {
        return platform.getPlatformServices();
    }

    public static DeviceCapabilities getReportIntents() {
        return platform.getPlatformInfo();
    }

    /**
     * Forwards to getRecordPanel, a separate platform member from the getRecordViewer behind
     * getNotifyIntents, so the two may return different viewers.
     */
    public static RecordViewer getOrderConditionIntents() {
        return platform.getRecordPanel();
    }

    public static ExtendedIntentSource getPageIntents() {
        return platform.getIntentSource();
    }

    public static void initPlatform(BaseTwsPlatform.PlatformContext context) {
        platform.initPlatform(context);
    }

    /** The platform's work once its storage exists (the IB push service starts it so). */
    public static void start() {
        platform.postInit();
    }

    /**
     * Reads the field without dereferencing it, so it works before setPlatformHub. It turns false
     * again if null is later passed to setPlatformHub.
     */
    public static boolean isPlatformSet() {
        return platform != null;
    }

    public static Class getChartClass() {
        return platform.getChartClass();
    }

    /**
     * There is no null check: passing null returns the hub to the unset state, and later forwards
     * throw.
     */
    public static void setPlatformHub(PlatformHub newPlatform) {
        platform = newPlatform;
    }

    public static void openScreen(String screenName) {
        platform.openScreen(screenName);
    }

    public static void requestPermissions(Context context, ActivityResultLauncher launcher,
                                          String[] permissions) {
        platform.requestPermissions(context, launcher, permissions);
    }

    public static void startOrderCondition(Context context, ActivityResultLauncher launcher,
                                           OrderConditionsFragmentParams params) {
        platform.startOrderCondition(context, launcher, params);
    }

    /**
     * Asks the platform, not DialogFactory's static currentActivity field; the two values come
     * from separate sources.
     */
    public static Activity getCurrentActivity() {
        return platform.getCurrentActivity();
    }

    public static boolean isStarted() {
        return platform.isStarted();
    }

    public static void showFragment(FragmentManager fragmentManager, Activity activity, String tag) {
        platform.showFragment(fragmentManager, activity, tag);
    }

    public static void attachActivity(Activity activity) {
        platform.attachActivity(activity);
    }

    public static void onLogin(UserCredentials userCredentials) {
        platform.onLogin(userCredentials);
    }

    public static UrlOpener getFyiIntents() {
        return platform.getFyiIntents();
    }

    public static ActivityClassRegistry getLaunchIntents() {
        return platform.getActivityRegistry();
    }

    public static SessionAccess getLoginIntents() {
        return platform.getSessionAccess();
    }

    public static ContextIntentFactory getAlertIntents() {
        return platform.getAlertIntents();
    }

    public static SearchIntentFactory getSearchIntents() {
        return platform.getSearchIntents();
    }

    public static RecordViewer getNotifyIntents() {
        return platform.getRecordViewer();
    }

    public static TradeIntentFactory getRowIntents() {
        return platform.getOrderConditionIntents();
    }

    public static FragmentNavigator getQuoteIntents() {
        return platform.getQuoteIntents();
    }

    public static FeatureNavigator getSettingsIntents() {
        return platform.getFeatureNavigator();
    }

    public static MainIntents getMainIntents() {
        return platform.getMainIntents();
    }

    /** Forwards the event to the platform; always returns null. */
    public static TrackingResult trackEvent(Object event) {
        // The platform's own TrackingResult is discarded here.
        platform.trackEvent(event);
        return null;
    }

    public static Refreshable getOrderPages(Activity activity) {
        return platform.getOrderPages(activity);
    }

    public static FyiDialogHost getFyiHub() {
        return platform.getFyiHub();
    }

    public static NotificationNavigator getTrackingIntents() {
        return platform.getTrackingIntents();
    }

    public static PageNavigator getPortfolioRoute() {
        return platform.getPageNavigator();
    }

    public static OptionsNavigator getAccountInfo() {
        return platform.getOptionsNavigator();
    }

    public static DialogHost getMarketDataIntents() {
        return platform.getMarketDataIntents();
    }

    public static AppPersistentStore getPersistentStore() {
        return platform.getPersistentStore();
    }

    /**
     * Returns the same PortfolioNavigator as getPortfolioNavigator below.
     */
    public static PortfolioNavigator getWebIntents() {
        return platform.getPortfolioNavigator();
    }

    public static PortfolioNavigator getPortfolioNavigator() {
        return platform.getPortfolioNavigator();
    }

    public static ContextListener getQrIntents() {
        return platform.getContextListener();
    }

    public static ActivityOpener getPreviewIntents() {
        return platform.getPreviewIntents();
    }

    public static SubscriptionHub getReplayIntents() {
        return platform.getSubscriptionHub();
    }

    /** The registry of live subscriptions, to find a subscription by its key. */
    public static app.bridge.SubscriptionKeys getSubscriptionStore() {
        // Bypasses platform, so it works before setPlatformHub. It returns the same
        // SubscriptionKeys instance that SubscriptionHub.getStreams defaults to.
        return app.bridge.SubscriptionKeys.getInstance();
    }

    /** The platform itself, for what it offers beyond the static forwards above. */
    public static PlatformHub getInstance() {
        return platform;
    }

    /**
     * Identical to getInstance; both return null before setPlatformHub.
     */
    public static PlatformHub instance() {
        return platform;
    }

    /** Opens the option exercise screen from a contract's menu. */
    public interface ExerciseOpener {
        void open(Activity activity, app.contracts.ConidExchange conidExchange);
    }

    /** The option exercise page of the contract (its "conid@exchange"), where the option is exercised or lapsed. */
    public static ExerciseOpener exercise() {
        // The lambda looks up getPortfolioRoute only when open runs, so it uses whichever platform
        // is set at that moment. conidEx() supplies the string key that PageNavigator.openExercise
        // takes.
        return (activity, conidExchange) -> getPortfolioRoute().openExercise(activity, conidExchange.conidEx());
    }

    /** The alert screens. */
    public interface AlertScreens {
        /** The activity that edits an alert (it takes the ConditionGroup extra "atws.activity.alerts.AlertData"). */
        Class editorActivity();
    }

    public static AlertScreens alerts() {
        // As with exercise, the registry is fetched each time editorActivity is called, not when
        // alerts() returns.
        return () -> getLaunchIntents().getAlertActivity();
    }

    /** Opens the record's details (the record viewer of getNotifyIntents); the app's activities are FragmentActivities. */
    public static void openRecordDetails(Activity activity, control.Record record) {
        // An activity that is not a FragmentActivity throws ClassCastException at the cast, before
        // the record viewer is reached.
        getNotifyIntents().showRecord((androidx.fragment.app.FragmentActivity) activity, record);
    }
}
