/*
 * Answers the shared code's platform requests by building intents, picking screen classes and
 * forwarding to the app's singletons. Most navigation starts RootContainerActivity with an
 * "atws.root.fragment" extra that names the page, either by name or by fragment class, or starts
 * PortfolioContainerActivity with a page extra; every start goes through start(), which adds the
 * new-task flag when the context is not an activity. Screens that differ in the impact build come
 * from AppActivityRegistry or from AllowedFeatures checks. The current activity is held weakly and
 * falls back to DialogFactory's. Token crypto uses one lazily created KeyStoreAccessor, and the
 * subscription hub forwards to SubscriptionKeys.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.alerts2.OrderSubscription;
import app.contracts.SecType;
import app.contract.select.ContractSelectedParcelable;
import app.contract.select.ContractSelectorCallbacks;
import app.elvozo.DialogHost;
import app.elvozo.ElvoZoOrderListFragmentParams;
import app.marketdata.IntFlags;
import app.navigation.ActivityClassRegistry;
import app.navigation.ActivityOpener;
import app.navigation.BottomSheetProvider;
import app.navigation.ContextIntentFactory;
import app.navigation.ContextListener;
import app.navigation.DeviceCapabilities;
import app.navigation.DialogFactory;
import app.navigation.ExtendedIntentSource;
import app.navigation.FeatureNavigator;
import app.navigation.FragmentNavigator;
import app.navigation.HintTracker;
import app.navigation.MainIntents;
import app.navigation.NotificationNavigator;
import app.navigation.OptionsNavigator;
import app.navigation.PageNavigator;
import app.navigation.PlatformHub;
import app.navigation.PlatformServices;
import app.navigation.PortfolioNavigator;
import app.navigation.RecordViewer;
import app.navigation.SearchIntentFactory;
import app.navigation.SessionAccess;
import app.navigation.SettingsIntentSource;
import app.navigation.SubscriptionHub;
import app.navigation.TradeIntentFactory;
import app.navigation.TwsIntentFactory;
import app.navigation.UrlOpener;
import app.options.params.OptionsWizardParams;
import app.quotes.QuotesPageController;

import atws.activity.fyi.NotificationFragment;
import atws.activity.alerts.AlertsListActivity;
import atws.app.R;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.Refreshable;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.elvoZoOrderList.ElvoZoOrderListFragment;
import atws.activity.orders.oca.OneCancelsAnotherOrderActivity;
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams;
import atws.activity.portfolio.PortfolioContainerActivity;
import atws.activity.portfolio.PortfolioPageNames;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.QuotesSearchActivity;
import atws.chart.FullScreenChartActivity;
import atws.impact.orders.OrderStatusBottomSheetDialogFragment;
import atws.shared.activity.base.ActivityFinishCallback;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.combo.OptionChainHost;
import atws.shared.app.AppHost;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.fyi.FyiDialogHost;
import atws.shared.fyi.NotificationMode;
import atws.shared.options.OptionsUtils;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import app.resources2.ResourceStrings;

import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;
import com.ibpush.service.PushListener;
import com.ibpush.service.PushService;

import control.Record;

import resources.ColorIds;

import data.DataStore;

import dialogs.ConfirmDialogParams;

import login.UserCredentials;

import scanner.MarketSummary;
import scanner.OrderMonitor;

import text.CryptoCallbacks;

import tracking.TrackingResult;

import utils.Logger2;
import utils.ObjectFilter;
import utils.dialog.TwsDialogFragment;

/**
 * The app's platform: what the shared code reaches through NavigationHub (screens, intents, the
 * current activity, the stored settings, the live subscriptions) and the crypto of the stored
 * tokens (TokenStore). TwsApp creates the one instance at start.
 */
public class PlatformDelegate implements PlatformHub, CryptoCallbacks {

    /** Extra of the portfolio container: the symbol of the page to open (PortfolioPageNames). */
    public static final String EXTRA_PORTFOLIO_PAGE = "atws.portfolio.page";
    /** Extra of the search screen: the text to search for. */
    public static final String EXTRA_SEARCH_QUERY = "atws.search.query";
    /** Extra of the screens opened for one contract. */
    public static final String EXTRA_CONIDEX = "atws.activity.conidExchange";
    /** Extra of the notification screens: the id of the notification or bulletin to show, -1 for none. */
    public static final String EXTRA_NOTIFICATION_ID = "atws.notification.id";

    /**
     * Weak so that holding it does not keep a finished screen alive; volatile so a read on any
     * thread sees the latest attachActivity or reset, which replace the reference rather than
     * change it.
     */
    private volatile WeakReference<Activity> m_currentActivity = new WeakReference<Activity>(null);
    /**
     * Null until the first encrypt or decrypt; volatile because crypto() reads it outside its
     * lock.
     */
    private volatile KeyStoreAccessor m_crypto;
    /**
     * The same navigator instance is handed out on every getFeatureNavigator call.
     */
    private final LorvaViaNavigator m_featureNavigator = new LorvaViaNavigator();
    /**
     * Copy-on-write, so registerPushListener can add from any thread without locking; adding the
     * same listener twice keeps both entries.
     */
    private final List<PushListener> m_pushListeners = new CopyOnWriteArrayList<PushListener>();

    // ---------------------------------------------------------------- state and start

    @Override
    public boolean isStarted() {
        // False until initPlatform has run TwsPlatformImpl.init.
        return TwsPlatformImpl.isInitialized();
    }

    @Override
    public void initPlatform(BaseTwsPlatform.PlatformContext context) {
        // Must come before postInit and before the getters that reach TwsPlatformImpl's
        // application.
        TwsPlatformImpl.init(context);
    }

    @Override
    public void postInit() {
        // Runs on the instance that initPlatform created, so the order is initPlatform first, then
        // postInit.
        TwsPlatformImpl.requireInstance().postInit();
    }

    @Override
    public void attachActivity(Activity activity) {
        // A new weak reference on each attach; the previous activity is simply dropped.
        m_currentActivity = new WeakReference<Activity>(activity);
        // Also hands the activity to DialogFactory, which getCurrentActivity falls back to once
        // this reference is cleared.
        DialogFactory.setCurrentActivity(activity);
    }

    @Override
    public Activity getCurrentActivity() {
        // Null when nothing was attached, after reset, or once the activity has been collected.
        Activity activity = m_currentActivity.get();
        // The fallback can itself be null, so callers must handle a null activity.
        return activity != null ? activity : DialogFactory.getCurrentActivity();
    }

    @Override
    public void onLogin(UserCredentials userCredentials) {
        // The login screen's credentials: the client logs in with them (the full access screen calls the same).
        Logger2.log("PlatformDelegate.onLogin " + (userCredentials != null ? userCredentials.getUserName() : null));
        // Null credentials are logged as "null" and passed on to the login controller unchanged.
        ConnectionClient.getInstance2().loginController().login(userCredentials);
    }

    @Override
    public AppPersistentStore getPersistentStore() {
        return SharedPersistentStorage.getInstance();
    }

    @Override
    public SessionAccess getSessionAccess() {
        return ConnectionClient.getInstance2();
    }

    @Override
    public TrackingResult trackEvent(Object contractInfo) {
        Logger2.log("trackEvent " + contractInfo);
        // Only logs; it always reports a successful result and sends nothing anywhere.
        return new TrackingResult(true);
    }

    @Override
    public Class getChartClass() {
        return FullScreenChartActivity.class;
    }

    /** The account screen (the nav menu's account page). */
    @Override
    public Class getAccountPage() {
        return atws.activity.account.AccountActivity.class;
    }

    /** There is no bot screen: null, so BotLauncher logs that it couldn't open one. */
    @Override
    public Class getBotActivityClass() {
        return null;
    }

    // ---------------------------------------------------------------- the platform itself

    @Override
    public Context getContext() {
        // The application object, so the context outlives any single screen.
        return TwsPlatformImpl.getTwsApplication();
    }

    @Override
    public Class getLaunchIntents() {
        // The impact build opens its own welcome screen; every other build opens WelcomeActivity.
        return control.AllowedFeatures.isImpactBuild() ? atws.impact.welcome.ImpactWelcomeActivity.class : atws.activity.image.WelcomeActivity.class;
    }

    @Override
    public Class mainActivityClass() {
        return RootContainerActivity.class;
    }

    @Override
    public String getMainActivityFragmentClassName() {
        // Resolved through the registry, so the impact build's mapping applies where it has one.
        Class landing = AppActivityRegistry.screenClass("landingPageClass");
        // Null when the registry has no landing page or fails to load its class.
        return landing != null ? landing.getName() : null;
    }

    @Override
    public Class orderActivityClass() {
        // Through the registry: ImpactOrderEditActivity in the impact build, OrderEditActivity
        // otherwise, or null if the class cannot be loaded.
        return AppActivityRegistry.screenClass("orderActivity");
    }

    @Override
    public Class portfolioActivityClass() {
        return PortfolioContainerActivity.class;
    }

    @Override
    public Class portfolioFragmentClass() {
        return AppActivityRegistry.screenClass("portfolioFragmentClass");
    }

    @Override
    public Class portfolioActivity() {
        return PortfolioContainerActivity.class;
    }

    @Override
    public Class portfolioPage() {
        // The same class as portfolioFragmentClass.
        return portfolioFragmentClass();
    }

    @Override
    public Activity activity() {
        // The same lookup as getCurrentActivity, including the DialogFactory fallback.
        return getCurrentActivity();
    }

    @Override
    public AppHost appHost() {
        return ConnectionClient.getInstance2().getAppState();
    }

    @Override
    public HintTracker getHintTracker() {
        return HintTracker.INSTANCE;
    }

    @Override
    public void reset() {
        // Clears only this reference; DialogFactory keeps its activity, so getCurrentActivity can
        // still return that one afterwards.
        m_currentActivity = new WeakReference<Activity>(null);
        // Also clears the registered subscription keys, as the subscription hub's reset does.
        SubscriptionKeys.reset(null);
    }

    // ---------------------------------------------------------------- crypto of stored tokens

    private KeyStoreAccessor crypto() {
        // Read the volatile field once, so the fast path costs a single read once the accessor
        // exists.
        KeyStoreAccessor crypto = m_crypto;
        if (crypto == null) {
            synchronized (this) {
                // Checked again under the lock: two threads that both saw null still create only
                // one accessor.
                if (m_crypto == null) {
                    m_crypto = new KeyStoreAccessor();
                }
                // Taken under the lock, so the returned accessor is the one every caller shares.
                crypto = m_crypto;
            }
        }
        return crypto;
    }

    @Override
    public EncryptedTokenData encrypt(byte[] data, XYZSessionTokenType tokenType) {
        // The token type goes to the accessor with the bytes, so each type is handled by its own
        // key handling there.
        return crypto().encrypt(data, tokenType);
    }

    @Override
    public EncryptedTokenData decrypt(EncryptedTokenData data, XYZSessionTokenType tokenType) {
        return crypto().decrypt(data, tokenType);
    }

    // ---------------------------------------------------------------- screens

    private static void start(Context context, Intent intent) {
        // startActivity from a context that is not an activity, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK or Android refuses to start the screen; the flag is added to the
        // caller's intent itself.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void openScreen(String screenName) {
        // Uses the current activity, not a caller's; it must be a FragmentActivity for the
        // root-fragment navigation.
        Activity activity = getCurrentActivity();
        if (activity instanceof FragmentActivity) {
            // Starts the main screen with screenName as its "atws.root.fragment" extra.
            getQuoteIntents().navigate((FragmentActivity) activity, screenName);
        } else {
            // Without a suitable activity the request is dropped after this warning.
            Logger2.warning("openScreen " + screenName + ": no current activity");
        }
    }

    @Override
    public void showFragment(FragmentManager fragmentManager, Activity activity, String menuActionId) {
        // The fragment manager and activity passed in are ignored; the menu action id is opened
        // like a screen name.
        openScreen(menuActionId);
    }

    @Override
    public void startOrderCondition(Context context, ActivityResultLauncher launcher, OrderConditionsFragmentParams params) {
        Intent intent = new Intent(context, RootContainerActivity.class);
        intent.putExtra("atws.root.fragment", "OrderConditions");
        intent.putExtra("atws.order.conditions.params", params);
        // Started through the caller's launcher, so the result of the conditions page comes back
        // to that caller.
        launcher.launch(intent);
    }

    /**
     * Its one caller, the order entry's OCA row (OneCancelsAnotherController.saveOcaGroup), opens the OCA screen with it:
     * the sec types that the group's orders may have, which the screen hands on to the contract search of each order.
     */
    @Override
    public void requestPermissions(Context context, ActivityResultLauncher launcher, String[] permissionsNeeded) {
        Intent intent = new Intent(context, OneCancelsAnotherOrderActivity.class);
        // The permission strings are joined by SecType.joinCodes into the one extra that the OCA
        // screen reads.
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.joinCodes(permissionsNeeded));
        launcher.launch(intent);
    }

    @Override
    public Refreshable getOrderPages(Activity activity) {
        // Null when the activity cannot be refreshed.
        return activity instanceof Refreshable ? (Refreshable) activity : null;
    }

    @Override
    public DialogHost getMarketDataIntents() {
        return new DialogHost() {
            @Override
            public void showFragment(FragmentManager fm, ElvoZoOrderListFragmentParams params, String tag, int containerId) {
                // After the state is saved, committing would throw IllegalStateException, so the
                // request is dropped instead of shown later.
                if (!fm.isStateSaved()) {
                    // Replace swaps out whatever fragment the container already holds, so only one
                    // order list sits there under the tag.
                    fm.beginTransaction().replace(containerId, ElvoZoOrderListFragment.newInstance(params), tag).commit();
                }
            }

            @Override
            public void removeFragment(FragmentManager fm, String tag) {
                Fragment fragment = fm.findFragmentByTag(tag);
                // Removes nothing when no fragment has the tag or the state is already saved.
                if (fragment != null && !fm.isStateSaved()) {
                    fm.beginTransaction().remove(fragment).commit();
                }
            }
        };
    }

    @Override
    public UrlOpener getFyiIntents() {
        // Opens the URL with whatever app handles ACTION_VIEW for it, through start(), so an
        // application context gets the new-task flag too.
        return (context, url) -> start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public NotificationNavigator getTrackingIntents() {
        // Opens the alerts list with the alert's id as its "atws.alert.id" extra.
        return (context, alertId) -> start(context, new Intent(context, AlertsListActivity.class).putExtra("atws.alert.id", alertId));
    }

    /**
     * Gives a DataStore that starts the main screen with the trade launchpad fragment's class as
     * its root-fragment extra, new-task flag included when the context is not an activity.
     */
    @Override
    public DataStore getDataStore() {
        // The trade launchpad is a page of the main screen (the nav menu's TRADE item is checked while it shows).
        return activity -> start(activity, new Intent(activity, RootContainerActivity.class)
            .putExtra("atws.root.fragment", atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment.class));
    }

    @Override
    public ContextIntentFactory getAlertIntents() {
        return context -> new Intent(context, AlertsListActivity.class);
    }

    @Override
    public FragmentNavigator getQuoteIntents() {
        // The navigation that openScreen uses: the screen name becomes the main screen's
        // root-fragment extra.
        return (activity, screenName) -> start(activity, new Intent(activity, RootContainerActivity.class).putExtra("atws.root.fragment", screenName));
    }

    @Override
    public TradeIntentFactory getOrderConditionIntents() {
        // Intent creation is left entirely to the fundamentals web app activity's own
        // createIntent.
        return atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity::createIntent;
    }

    @Override
    public MainIntents getMainIntents() {
        return new MainIntents() {
            @Override
            public Intent createHomeIntent(Context context) {
                // The main screen with no root-fragment extra, so it opens on its default page.
                return new Intent(context, RootContainerActivity.class);
            }

            @Override
            public Intent createAlertsIntent(Context context) {
                return new Intent(context, AlertsListActivity.class);
            }

            @Override
            public Intent createNewsIntent(Context context) {
                // News and help are pages of the main screen, picked by the names "News" and
                // "ContactUs".
                return new Intent(context, RootContainerActivity.class).putExtra("atws.root.fragment", "News");
            }

            @Override
            public Intent createHelpIntent(Context context) {
                return new Intent(context, RootContainerActivity.class).putExtra("atws.root.fragment", "ContactUs");
            }

            /** The impact settings (lens settings) screen, which reads the first-time-user extra the caller adds. */
            @Override
            public Intent impactDashboardIntent(Context context) {
                return new Intent(context, atws.impact.lens.ImpactLensSettingsWebAppActivity.class);
            }
        };
    }

    @Override
    public PortfolioNavigator getPortfolioNavigator() {
        return new PortfolioNavigator() {
            @Override
            public Intent createPageIntent(Context context, PortfolioPageNames pageName) {
                // The page enum's symbol is the extra, not its name; openPage below puts a raw
                // page id into the same extra.
                return new Intent(context, PortfolioContainerActivity.class).putExtra(EXTRA_PORTFOLIO_PAGE, pageName.symbol());
            }

            @Override
            public boolean isPageSupported(PortfolioPageNames pageName) {
                // Every non-null page counts as supported.
                return pageName != null;
            }
        };
    }

    @Override
    public OptionsNavigator getOptionsNavigator() {
        return new OptionsNavigator() {
            @Override
            public Intent createOptionsIntent(Context context, OptionsWizardParams params) {
                // The options wizard is the TortaRex web app, started from the given params.
                return atws.activity.tortarex.TwsTortaRexWebAppActivity.getStartActivityIntent(context, params);
            }

            @Override
            public Intent createOrderIntent(Context context, ContractSelectedParcelable contract) {
                // Order entry is a page of the main screen; the chosen contract goes along as
                // "atws.contract".
                return new Intent(context, RootContainerActivity.class).putExtra("atws.root.fragment", "OrderEntry").putExtra("atws.contract", contract);
            }

            @Override
            public Intent createOptionsViewIntent(Context context, OptionsUtils.ComboWebAppStartParams params) {
                // The last argument is false; the combo web app reads that flag through its own
                // start intent.
                return atws.activity.combo.webapp.WebAppComboActivity.getStartActivityIntent(context, params, false);
            }

            @Override
            public Intent createOptionsEditIntent(Context context, OptionsUtils.ComboWebAppStartParamsWithFlag params) {
                return atws.impact.options.ImpactOptionChainActivity.createStartIntent(context, params);
            }

            /**
             * The option chain of a contract, as contract details open it: the impact build's own chain, else the
             * native chain where the legacy chains are shown (OptionsActionsPanel.bindOptionsChain), else the web chain.
             */
            @Override
            public Class getOptionsActivity() {
                // Example: a non-impact build with legacy chains switched on in AppConfig gets
                // OptionChainActivity; with them off it gets WebAppComboActivity.
                return control.AllowedFeatures.isImpactBuild() ? atws.impact.options.ImpactOptionChainActivity.class
                        : atws.shared.persistent.AppConfig.instance.isShowLegacyOptionChains() ? atws.activity.combo.OptionChainActivity.class
                        : atws.activity.combo.webapp.WebAppComboActivity.class;
            }

            /** The extras of that chain screen's own start intent for the chosen contract (the chain of its options). */
            @Override
            public Bundle createExtras(Activity activity, ContractSelectedParcelable contract) {
                app.contracts.ConidExchange conidEx = contract.getContract();
                String symbol = contract.getDetails().getSymbol();
                SecType secType = SecType.fromCode(contract.getCode());
                Intent chain;
                // The same three-way choice as getOptionsActivity, so the extras match the class
                // that call returns.
                if (control.AllowedFeatures.isImpactBuild()) {
                    chain = createOptionsEditIntent(activity, OptionsUtils.ComboWebAppStartParamsWithFlag.newRegular(conidEx, symbol, false));
                } else if (atws.shared.persistent.AppConfig.instance.isShowLegacyOptionChains()) {
                    // The legacy chain of a futures contract shows futures options; any other sec
                    // type shows plain options.
                    chain = atws.activity.combo.OptionChainActivity.getStartActivityIntent(activity, conidEx.conidEx(), null, secType.getCode(),
                            (SecType.isFutures(secType) ? SecType.FUTURES_OPTIONS : SecType.OPTIONS).getCode(), false, Integer.MIN_VALUE);
                } else {
                    chain = createOptionsViewIntent(activity, OptionsUtils.ComboWebAppStartParams.newRegular(conidEx, symbol, secType, null, false));
                }
                // Only the extras are returned; the intent built for them is discarded.
                return chain.getExtras();
            }

            @Override
            public Class getOrderActivity() {
                // Orders open in the main screen, as createOrderIntent starts them.
                return RootContainerActivity.class;
            }
        };
    }

    /**
     * The notifications, on the registry's FYI screen: the impact build's own screen (its FYI list), else the main
     * screen's notifications page.
     */
    private static Intent fyiIntent(Activity activity) {
        // In a non-impact build the registry maps this to RootContainerActivity; in the impact
        // build it maps to ImpactNotificationActivity.
        Class screen = AppActivityRegistry.INSTANCE.getFyiClass();
        Intent intent = new Intent(activity, screen);
        // Only the main screen needs the notifications page named; the impact screen is itself the
        // FYI list.
        return screen == RootContainerActivity.class ? intent.putExtra("atws.root.fragment", NotificationFragment.class) : intent;
    }

    @Override
    public FyiDialogHost getFyiHub() {
        return new FyiDialogHost() {
            @Override
            public void showFyi(Activity activity) {
                start(activity, fyiIntent(activity));
            }

            @Override
            public void refreshFyi(Activity activity) {
                // Only rebuilds the activity's options menu, so the FYI badge shown in it picks up
                // the new state.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void closeFyi(Context context) {
                Activity activity = getCurrentActivity();
                // Closes the current activity, not the given context, and only when the FYI
                // handler says it is the FYI screen.
                if (getSessionAccess().context().services().inNutshellFyiHandler().isFyiScreen(activity)) {
                    activity.finish();
                }
            }

            @Override
            public void open(Activity activity, int id) {
                // The same screen as showFyi, plus the id of the notification to show.
                start(activity, fyiIntent(activity).putExtra(EXTRA_NOTIFICATION_ID, id));
            }

            @Override
            public void open(Activity activity, boolean animate) {
                // The animate flag is ignored, here and in openFyi and openTwsPush.
                showFyi(activity);
            }

            @Override
            public void openBulletins(Activity activity, int id) {
                // Always the main screen's notifications page, in bulletin mode, whatever the
                // build's FYI screen is.
                start(activity, new Intent(activity, RootContainerActivity.class).putExtra("atws.root.fragment", NotificationFragment.class)
                    .putExtra("atws.fyi.notification_mode", NotificationMode.BULLETIN.codeName()).putExtra(EXTRA_NOTIFICATION_ID, id));
            }

            @Override
            public void openTwsPush(Activity activity, boolean animate) {
                // The push notifications page; no id is passed, so no single item is picked.
                start(activity, new Intent(activity, RootContainerActivity.class).putExtra("atws.root.fragment", NotificationFragment.class)
                    .putExtra("atws.fyi.notification_mode", NotificationMode.TWS_PUSH.codeName()));
            }

            @Override
            public void openFyi(Activity activity, boolean animate) {
                showFyi(activity);
            }

            /** The button is left to its own default: open the notifications. */
            @Override
            public boolean handleClick() {
                return false;
            }

            @Override
            public Class getActivityClass() {
                // The same screen that showFyi opens.
                return AppActivityRegistry.INSTANCE.getFyiClass();
            }

            /** The popup that tells of a new bulletin. */
            @Override
            public DialogFragment getLaunchIntents() {
                return TwsDialogFragment.newInstance(new ConfirmDialogParams("bulletin", true, ResourceStrings.getString(R.string.BULLETINS),
                    null, null, null, 0), null);
            }
        };
    }

    private RecordViewer recordViewer() {
        // A new viewer on each call; getRecordViewer and getRecordPanel get equivalent ones.
        return new RecordViewer() {
            @Override
            public void showRecord(FragmentActivity activity, Record record) {
                // The record's contract key, as text, is passed under EXTRA_CONIDEX to the main
                // screen's contract details page.
                start(activity, new Intent(activity, RootContainerActivity.class).putExtra("atws.root.fragment", "ContractDetails")
                    .putExtra(EXTRA_CONIDEX, record.conidExchange().toString()));
            }

            @Override
            public IntFlags getChartModel() {
                // Always a new, empty set of flags.
                return new IntFlags();
            }
        };
    }

    @Override
    public RecordViewer getRecordViewer() {
        return recordViewer();
    }

    @Override
    public RecordViewer getRecordPanel() {
        return recordViewer();
    }

    @Override
    public BottomSheetProvider getBottomSheetProvider() {
        // Each request builds a new bottom sheet through the fragment's own factory method.
        return OrderStatusBottomSheetDialogFragment::newInstance;
    }

    @Override
    public DeviceCapabilities getPlatformInfo() {
        return new DeviceCapabilities() {
            @Override
            public boolean isSupported(Context context) {
                // False for a null context, or one whose package manager is missing.
                return context != null && context.getPackageManager() != null;
            }

            @Override
            public int getNotificationId(String preferencesId, Context context) {
                // Clearing the sign bit keeps the id non-negative: a hash of -5 (0xFFFFFFFB) gives
                // 0x7FFFFFFB, which is 2147483643. A null id gives 0, and two ids whose hashes
                // differ only in that bit share one notification id.
                return preferencesId != null ? preferencesId.hashCode() & 0x7fffffff : 0;
            }

            @Override
            public int colorFor(String cellText, boolean highlighted) {
                String text = cellText != null ? cellText.trim() : "";
                // A leading minus is negative whether or not the cell is highlighted; "-0.00"
                // counts as negative too.
                if (text.startsWith("-")) {
                    return ResourceStrings.getColor(ColorIds.change_negative);
                }
                // Green only for highlighted text that starts with "+" or a digit and is not zero:
                // highlighted "+1.25" is green, highlighted "0.00" is not, and unhighlighted
                // "1.25" falls through.
                if (highlighted && text.length() > 0 && (text.startsWith("+") || Character.isDigit(text.charAt(0))) && !isZero(text)) {
                    return ResourceStrings.getColor(ColorIds.change_positive);
                }
                // Blank, null and every other text use the plain column colour.
                return ResourceStrings.getColor(ColorIds.column_text);
            }
        };
    }

    @Override
    public SearchIntentFactory getSearchIntents() {
        // The query rides as EXTRA_SEARCH_QUERY; a null query is put as a null extra.
        return (context, query) -> new Intent(context, QuotesSearchActivity.class).putExtra(EXTRA_SEARCH_QUERY, query);
    }

    @Override
    public SettingsIntentSource getUserSettings() {
        // Settings open the login options screen.
        return context -> new Intent(context, LoginOptionsActivity.class);
    }

    @Override
    public FeatureNavigator getFeatureNavigator() {
        return m_featureNavigator;
    }

    @Override
    public TwsIntentFactory getTwsIntentFactory() {
        return new TwsIntentFactory() {
            @Override
            public Intent createIntent(Context context) {
                // The plain main screen, opened on its default page.
                return new Intent(context, RootContainerActivity.class);
            }

            @Override
            public Intent createIntentFor(Context context, int accountFilter, String conid, String action, String quantity, String symbol) {
                // The main screen's order entry page, prefilled from these extras; the quantity
                // stays text and the account filter an int.
                return new Intent(context, RootContainerActivity.class).putExtra("atws.root.fragment", "OrderEntry")
                    .putExtra("atws.account.filter", accountFilter).putExtra("atws.order.conid", conid)
                    .putExtra("atws.order.action", action).putExtra("atws.order.quantity", quantity).putExtra("atws.order.symbol", symbol);
            }

            @Override
            public Intent createContractTaxOptimizerIntent(android.app.Activity activity, int conid, String symbol, String description, String accountId, String secType) {
                Intent intent = atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity.getStartIntent(activity, conid, accountId, symbol, secType, null);
                // The web app params are read back from the intent so the title can be changed
                // after getStartIntent built them.
                atws.shared.web.WebAppParams params = intent.getParcelableExtra(atws.shared.web.WebAppParams.EXTRA_KEY);
                if (params != null && description != null) {
                    // Without a description, the title stays as getStartIntent set it.
                    params.setTitle(description);
                }
                return intent;
            }

            @Override
            public Intent createTaxOptimizerIntent(android.app.Activity activity) {
                // No contract or account, so the tax optimizer opens without one.
                return atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity.getStartIntent(activity, null, null, null, null, null);
            }
        };
    }

    @Override
    public PageNavigator getPageNavigator() {
        return new PageNavigator() {
            @Override
            public void openPage(Activity activity, String pageId) {
                // The page id is used as it is, unlike createPageIntent, which puts a page enum's
                // symbol.
                start(activity, new Intent(activity, PortfolioContainerActivity.class).putExtra(EXTRA_PORTFOLIO_PAGE, pageId));
            }

            /** The web option exercise page (the impact build's own) in the main screen, with the option as its web app's param. */
            @Override
            public void openExercise(Activity activity, String conidEx) {
                // Both builds use the main screen; only the exercise fragment class differs, and
                // the option's key travels in the web app params under EXERCISE_CONIDEX_PARAM.
                start(activity, new Intent(activity, RootContainerActivity.class)
                        .putExtra("atws.root.fragment", control.AllowedFeatures.isImpactBuild() ? atws.impact.options.exercise.ImpactOptionExerciseFragment.class
                                : atws.activity.exercise.OptionExerciseFragment.class)
                        .putExtra(atws.shared.web.WebAppParams.EXTRA_KEY, new atws.shared.web.WebAppParams().putString(EXERCISE_CONIDEX_PARAM, conidEx)));
            }
        };
    }

    /** The option exercise page's web app param: the option's contract key. */
    public static final String EXERCISE_CONIDEX_PARAM = "conidex";

    @Override
    public ContextListener getContextListener() {
        // Only logs the context it is handed.
        return context -> Logger2.log("context ready: " + context);
    }

    @Override
    public ActivityOpener getPreviewIntents() {
        return new ActivityOpener() {
            @Override
            public void openActivity(Activity fromActivity, Class targetActivityClass, ActivityFinishCallback finishCallback) {
                // Collapses the back stack down to the target class, then runs the callback.
                ActivityCollapser.getInstance().collapseToWithCallback(fromActivity, targetActivityClass, finishCallback);
            }

            @Override
            public void openFragment(Activity fromActivity, ObjectFilter openFilter, ActivityFinishCallback finishCallback) {
                // The same collapse, with the filter picking which screen to stop at.
                ActivityCollapser.getInstance().collapseToCriteria(fromActivity, openFilter, finishCallback);
            }
        };
    }

    @Override
    public ExtendedIntentSource getIntentSource() {
        // The extended intent always opens the quotes screen.
        return context -> new Intent(context, QuotesActivity.class);
    }

    @Override
    public ActivityClassRegistry getActivityRegistry() {
        // The dynamic proxy, so each registry method is answered by AppActivityRegistry.invoke.
        return AppActivityRegistry.INSTANCE;
    }

    /** True for a number that reads as zero, such as "0", "0.00" or "+0.0%". */
    static boolean isZero(String text) {
        // Any digit from 1 to 9 makes it non-zero; signs, points, zeros, "%" and letters are
        // skipped, so "" and "abc" both count as zero. Example: "+0.0%" gives true, "0.05" gives
        // false at the '5'.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '1' && c <= '9') {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- platform services

    @Override
    public PlatformServices getPlatformServices() {
        return new PlatformServices() {
            @Override
            public Application getApplication() {
                // All four application and context getters return the same application object.
                return TwsPlatformImpl.getTwsApplication();
            }

            @Override
            public Context getContext() {
                return TwsPlatformImpl.getTwsApplication();
            }

            @Override
            public Application context() {
                return TwsPlatformImpl.getTwsApplication();
            }

            @Override
            public Context applicationContext() {
                return TwsPlatformImpl.getTwsApplication();
            }

            @Override
            public boolean isClosing() {
                Activity activity = getCurrentActivity();
                // Closing also when no activity is known at all, not only when the current one is
                // finishing.
                return activity == null || activity.isFinishing();
            }

            @Override
            public Activity getActivity() {
                return getCurrentActivity();
            }

            @Override
            public void registerPushListener(PushListener pushListener) {
                m_pushListeners.add(pushListener);
            }

            @Override
            public PushService getPushService() {
                // Null when the application's push service is missing or is not a PushService.
                return TwsPlatformImpl.getTwsApplication().getIbPushService() instanceof PushService
                    ? (PushService) TwsPlatformImpl.getTwsApplication().getIbPushService() : null;
            }

            @Override
            public boolean isPushEnabled() {
                // Push is enabled exactly when a PushService is available.
                return getPushService() != null;
            }

            @Override
            public BaseTwsPlatform getPlatform() {
                return TwsPlatformImpl.getInstance();
            }

            @Override
            public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean isExported) {
                // The exported flag is passed through to the application's registerReceiverCompat.
                TwsPlatformImpl.getTwsApplication().registerReceiverCompat(receiver, filter, isExported);
            }
        };
    }

    @Override
    public SubscriptionHub getSubscriptionHub() {
        return new SubscriptionHub() {
            @Override
            public void reset() {
                // The same clearing of the keys that reset() does, without dropping the current
                // activity.
                SubscriptionKeys.reset(null);
            }

            @Override
            public void addSubscription(BaseSubscription subscription) {
                SubscriptionKeys.register(subscription);
            }

            @Override
            public void setSubscriptionListener(BaseSubscription.SubscriptionKey key) {
                // The key becomes SubscriptionKeys' current one, which getSubscriptionListener
                // reads back.
                SubscriptionKeys.setCurrent(key);
            }

            @Override
            public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key) {
                // Looks up a subscription already registered under the key instead of building a
                // new one.
                return SubscriptionKeys.find(key);
            }

            @Override
            public MarketSummary getMarketSummary() {
                // The latest registered subscription of the given type; the other latestOf getters
                // work the same way for their types.
                return SubscriptionKeys.latestOf(MarketSummary.class);
            }

            @Override
            public OrderMonitor getOrderMonitor() {
                return SubscriptionKeys.latestOf(OrderMonitor.class);
            }

            @Override
            public void refreshSubscriptions() {
                SubscriptionKeys.getInstance().resume();
            }

            @Override
            public ContractSelectorCallbacks getSubscriptionAt(int subIdx) {
                List<ContractSelectorCallbacks> all = SubscriptionKeys.allOf(ContractSelectorCallbacks.class);
                // An index outside the list gives null rather than an exception: with two matches,
                // 0 and 1 are valid and 2 gives null.
                return subIdx >= 0 && subIdx < all.size() ? all.get(subIdx) : null;
            }

            @Override
            public BaseSubscription.SubscriptionKey getSubscriptionListener() {
                return SubscriptionKeys.current();
            }

            @Override
            public boolean isSubscribed() {
                // Subscribed whenever SubscriptionKeys has a top subscription.
                return SubscriptionKeys.getTopSubscription() != null;
            }

            @Override
            public OrderSubscription getQuoteSource() {
                return SubscriptionKeys.latestOf(OrderSubscription.class);
            }

            @Override
            public OptionChainHost getComboActions() {
                return SubscriptionKeys.latestOf(OptionChainHost.class);
            }

            @Override
            public void removeSubscription(BaseSubscription subscription) {
                // Unregisters the subscription, so the latestOf lookups no longer see it.
                SubscriptionKeys.unregister(subscription);
            }

            @Override
            public QuotesPageController quotesSubscription() {
                return SubscriptionKeys.quotesSubscription();
            }

            @Override
            public app.scanners.ScannersListSubscription getScannersStorage() {
                return SubscriptionKeys.latestOf(app.scanners.ScannersListSubscription.class);
            }

            @Override
            public app.scanners.ScannerQuotesSubscription getQuoteSubscription() {
                return SubscriptionKeys.latestOf(app.scanners.ScannerQuotesSubscription.class);
            }
        };
    }
}
