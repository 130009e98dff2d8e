package app.navigation;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import app.elvozo.DialogHost;

import atws.activity.base.Refreshable;
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams;
import atws.shared.app.AppHost;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogHost;
import atws.shared.persistent.AppPersistentStore;

import com.connection.connect.ConnectionEntry;
import com.connection.connect.ConnectionType;

import login.UserCredentials;

import data.DataStore;

import tracking.TrackingResult;

/**
 * Platform contract exposed by {@link NavigationHub}.
 */
public interface PlatformHub {

    /** The in-app (user voice) feedback screen, which FeedbackHelper opens for the "userVoice" marker. */
    default android.content.Intent createFeedbackIntent(android.content.Context context) {
        return atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity.prepareStartIntent(context);
    }
    /**
     * NavigationHub forwards to these methods, some under different names. For example,
     * getRowIntents calls getOrderConditionIntents and getAccountInfo calls getOptionsNavigator.
     */
    boolean isStarted();
    DialogHost getMarketDataIntents();
    UrlOpener getFyiIntents();
    NotificationNavigator getTrackingIntents();
    DataStore getDataStore();
    ContextIntentFactory getAlertIntents();
    void openScreen(final String todoSyncronyze);

    FragmentNavigator getQuoteIntents();

    void startOrderCondition(Context context, ActivityResultLauncher registerActivityResult, OrderConditionsFragmentParams orderConditionParams);
    TradeIntentFactory getOrderConditionIntents();

    MainIntents getMainIntents();
    Activity getCurrentActivity();
    PortfolioNavigator getPortfolioNavigator();
    void requestPermissions(Context context, ActivityResultLauncher registerActivityResult, String[] permissionsNeeded);
    void onLogin(UserCredentials userCredentials);
    OptionsNavigator getOptionsNavigator();
    FyiDialogHost getFyiHub();
    /**
     * Both this and getRecordPanel return a RecordViewer; NavigationHub exposes them as
     * getNotifyIntents and getOrderConditionIntents.
     */
    RecordViewer getRecordViewer();

    AppPersistentStore getPersistentStore();

    BottomSheetProvider getBottomSheetProvider();
    DeviceCapabilities getPlatformInfo();

    SearchIntentFactory getSearchIntents();
    void attachActivity(Activity activity);
    SettingsIntentSource getUserSettings();
    void showFragment(FragmentManager childFragmentManager, Activity activity, String menuActionId);
    FeatureNavigator getFeatureNavigator();
    Class getChartClass();
    Class getBotActivityClass();
    Class getAccountPage();
    TwsIntentFactory getTwsIntentFactory();
    /**
     * NavigationHub.initPlatform forwards here without setting the hub itself.
     */
    void initPlatform(BaseTwsPlatform.PlatformContext context);
    void postInit();
    PlatformServices getPlatformServices();
    SubscriptionHub getSubscriptionHub();

    /** Registers a screen's live subscription with the app's subscriptions (SubscriptionHub.addSubscription). */
    default void register(atws.shared.activity.base.BaseSubscription subscription) {
        getSubscriptionHub().addSubscription(subscription);
    }
    PageNavigator getPageNavigator();
    ContextListener getContextListener();
    ActivityClassRegistry getActivityRegistry();
    RecordViewer getRecordPanel();
    ActivityOpener getPreviewIntents();
    SessionAccess getSessionAccess();
    /**
     * NavigationHub.trackEvent calls this but discards the returned TrackingResult.
     */
    TrackingResult trackEvent(Object contractInfo);
    Refreshable getOrderPages(Activity activity);

    ExtendedIntentSource getIntentSource();

    // What the callers of NavigationHub.getInstance() ask of the platform itself.

    /** The application. */
    Context getContext();
    /** The welcome screen, which the sign-up's "open_login" collapses to and opens the login from. */
    Class getLaunchIntents();
    Class mainActivityClass();
    /** The name of the class of the main activity's landing fragment (its "atws.root.fragment" extra). */
    String getMainActivityFragmentClassName();
    Class orderActivityClass();
    Class portfolioActivityClass();
    Class portfolioFragmentClass();
    /** The activity that shows the portfolio, and its page (fragment) in the main activity. */
    Class portfolioActivity();
    Class portfolioPage();
    /** The activity shown now (as getCurrentActivity). */
    Activity activity();
    /** The host of the session's app state. */
    AppHost appHost();
    /** Forgets the session's screens: the current activity and the live subscriptions. */
    void reset();

    /** The tracker of the one-time hints. */
    HintTracker getHintTracker();

    /**
     * The web app screen of a page about one contract (its conid, symbol and exchanges), titled; the source names the
     * screen it opens from (e.g. "CD"). Null when there is no URL.
     */
    default android.content.Intent buildIntent(Activity activity, String url, Integer conid, String symbol, String[] exchanges,
                                               String title, String source, ssoserver.ServerRequest serverRequest) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        atws.shared.web.WebAppParams params = new atws.shared.web.WebAppParams().url(url).title(title).conid(conid)
                .symbol(symbol).exchanges(exchanges).withTag(source).serverRequest(serverRequest);
        return atws.shared.activity.base.ActivityHost.webAppIntent(activity, factory.ActivityFactory.getInstance().webAppActivityClass(), params);
    }

    /** The current host and port of a connection type. */
    default ConnectionEntry getConnectionEntry(ConnectionType type) {
        return new ConnectionEntry(type);
    }
}
