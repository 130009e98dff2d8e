/*
 * Routes navigation-menu selections to fragments, activities, links, sign-on flows, dialogs or
 * session actions, and keeps the menu refreshed when account, configuration or menu-content data
 * changes. The constructor adds listeners, and unregisterListeners must later remove the same
 * ones, using the same flag and build check. A click enters through navigateTo, which may hand the
 * work to a NavigateAwayListener first. routeNavTarget then chooses among a custom action, the
 * extras rules in routeByExtras, a URL, links or startTargetActivity. The static helpers decide
 * back-key handling and whether an intent targets a screen that is already open, so it can be
 * reused instead of launched again.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.base.SectionFragment;
import atws.activity.base.ActivityUiHost;
import atws.activity.base.BackPressAction;
import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationAware;
import atws.activity.base.NavigationRootHost;
import atws.activity.base.Refreshable;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.jaltavio.OrdersTradesActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.selectcontract.BaseQueryContractActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.app.AppHost;
import atws.shared.app.BaseClient;
import atws.shared.app.LogoutHelper;
import atws.shared.fyi.NotificationMode;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.component.MessagePopup;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import app.navigation.DialogFactory;
import app.navigation.NavigationHub;

import app.bridge.ConnectionClient;

import control.AllowedFeatures;
import control.AllowedFeaturesListener;
import control.ConnectionController;
import control.ConnectionStateListener;
import control.DisconnectReason;

import cqe.CqeManager;

import intro.FeedbackHelper;

import helpers.StringUtils;

import portfolio.ia.IAPortfolioUtils;

import impact.ImpactNavMenu;

import navigation.NavigateAwayListener;

import java.util.function.Predicate;

import navigation2.AssoAuthenticator;

import links.LinksDescriptor;

import options.OptionChainIntents;

import navigation.PageSwitcher;

import app.push2.PushMessageHandler;

import ssoserver.ServerRequest;

import utils.Logger;
import utils.SpannableTextUtils;

import app.resources2.ResourceStrings;

import app.contracts.SecType;

public abstract class NavigationMenuHandler implements AllowedFeaturesListener, ConnectionStateListener, Refreshable, NavMenuContent.Listener {

    /**
     * Kept so that unregisterListeners removes exactly the listeners the constructor added under
     * this flag; the menu-content listener is added whatever its value.
     */
    public final boolean m_registerListeners;
    public final AppCompatActivity activity;
    /**
     * Callbacks may arrive on any thread, so refresh is always posted to the UI thread.
     */
    public final Runnable m_uiRefresher = new Runnable() {
        @Override public void run() {
            activity.runOnUiThread(() -> {
                refresh();
            });
        }
    };
    /**
     * The prefix uses the runtime subclass name, so log lines show which concrete handler produced
     * them.
     */
    public final Logger logger = new Logger(this.getClass().getSimpleName() + ": ");

    /**
     * Both this constructor and unregisterListeners choose the menu source through
     * AllowedFeatures.isImpactBuild(), so the listener removed later is the one added here only
     * while that check keeps returning the same answer.
     */
    public NavigationMenuHandler(AppCompatActivity activity, boolean registerListeners) {
        this.activity = activity;
        m_registerListeners = registerListeners;
        if (m_registerListeners) {
            ConnectionController.getInstance().getSubscriptionManager().addListener(this);
            melneno.WebDrivenManager.register(m_uiRefresher);
            AppConfig.INSTANCE.addListener(this);
        }
        if (AllowedFeatures.isImpactBuild()) {
            ImpactNavMenu.INSTANCE.addListener(this);
        } else {
            LegacyMenu.INSTANCE.addListener(this);
        }
    }

    /**
     * Returns true when the key was consumed. The checks run in order: an open start drawer is
     * closed first, then an open end drawer, and only then does a back key on a navigable root
     * open the menu. That third case is skipped when the activity is a BackPressHandler whose
     * current action is present and enabled. For example, back on a navigable root with both
     * drawers closed and no enabled action calls handleFullAuthMenu and returns true, while any
     * other key with closed drawers returns false, so default handling goes ahead.
     */
    public static boolean handleBack(int keyCode, Activity activity, NavMenuDrawerBase drawer) {
        boolean res;
        if (drawer != null && drawer.getDrawerLayout().isDrawerVisible(Gravity.START)) {
            drawer.getDrawerLayout().closeDrawer(Gravity.START);
            res = true;
        } else if (drawer != null && drawer.getDrawerLayout().isDrawerVisible(Gravity.END)) {
            drawer.getDrawerLayout().closeDrawer(Gravity.END);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && isNavigable(activity) &&
                !(activity instanceof BackPressHandler && ((BackPressHandler) activity).backPressAction().filter((Predicate<BackPressAction>) BackPressAction::isEnabled).isPresent())) {
            handleFullAuthMenu(activity, drawer); //use menu instead of default "go back" action
            res = true;
        } else {
            res = false;
        }
        return res;
    }

    /**
     * With the show-menu-on-back setting, a null drawer makes this a no-op; without it, the
     * activity shows a managed dialog and the drawer is not used.
     */
    public static void handleFullAuthMenu(final Activity activity, NavMenuDrawerBase drawer) {
        if (AppConfig.INSTANCE.isShowMenuBack()) {
            if (drawer != null) {
                drawer.toggleDrawer();
            }
        } else {
            activity.showDialog(98);
        }
    }

    /**
     * A null bundle and a missing key both give null, so callers need only one null check.
     */
    public static String getExtraString(Bundle bundle, String key) {
        return bundle != null ? bundle.getString(key) : null;
    }

    /**
     * Only the log line depends on an explicit component; intents without one are still launched.
     */
    private void logAndLaunch(Intent intent) {
        if (intent.getComponent() != null) {
            logger.log("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
        }
        launchNavIntent(activity, intent);
    }

    /**
     * routeByExtras passes 'B' for buy and 'S' for sell. The "no_collapse" extra makes
     * launchNavIntent start the screen on top of the current stack instead of collapsing it first.
     */
    private void launchOrderExpandable(char side) {
        Intent intent = SelectContractIntents.newOrderEditIntent(activity, side, null, false);
        intent.putExtra("no_collapse", "true");
        logAndLaunch(intent);
    }

    public static boolean canStartInActivity(Activity activity, Intent intent) {
        return canStartIntent(activity, intent);
    }

    public static boolean isFullAuthPending(Activity activity, Intent intent) {
        // Precedence reads this as "is BaseQueryContractActivity && ((current FULLAUTH_EXTRA != null)
        // ^ (new FULLAUTH_EXTRA equals "FULLAUTH_EXTRA"))". It is true only when exactly one side
        // holds. For example, a current extra of "x" with a new intent that has no such extra
        // gives true, and the same current extra with a new value of "FULLAUTH_EXTRA" gives false.
        return activity instanceof BaseQueryContractActivity && getExtraString(activity.getIntent().getExtras(), "FULLAUTH_EXTRA")
                != null ^ "FULLAUTH_EXTRA".equals(getExtraString(intent.getExtras(), "FULLAUTH_EXTRA"));
    }

    /**
     * Any non-null "no_collapse" value starts the intent directly. Otherwise the collapser unwinds
     * toward NavMenuBlankActivity: isTarget accepts a previous activity that already shows this
     * intent's class and can be reused, and onComplete starts the intent only when finishResult is
     * false and an activity was handed back. RootContainerActivity never counts as a target,
     * because its class name alone does not tell which root fragment it hosts.
     */
    public static void launchNavIntent(Activity activity, Intent intent) {
        if (intent.getStringExtra("no_collapse") != null) {
            BaseUIUtil.startActivity(activity, intent);
        } else {
            atws.shared.activity.base.ActivityFinishCallback callback = new atws.shared.activity.base.ActivityFinishCallback() {
                @Override public void onComplete(Activity activity, boolean finishResult) {
                    if (!finishResult && activity != null) {
                        BaseUIUtil.startActivity(activity, intent);
                    }
                }

                @Override public boolean isTarget(Activity previousActivity) {
                    boolean startAllowed = NavigationMenuHandler.canStartInActivity(previousActivity, intent) && !(previousActivity instanceof RootContainerActivity);
                    return startAllowed;
                }
            };
            atws.activity.base.ActivityCollapser.getInstance().collapseToWithCallback(activity, NavMenuBlankActivity.class, callback);
        }
    }

    /**
     * Used by canStartIntent so that an orders screen in search mode is not reused for a menu
     * click.
     */
    public static boolean isSearchingOrders(final Activity activity) {
        return activity instanceof OrdersTradesActivity && ((OrdersTradesActivity) activity).isInSearchMode();
    }

    /**
     * Takes any object. It requires NavigationAware, and when the object is also a
     * NavigationRootHost it must currently report itself as the root. For example, a
     * NavigationAware that is not a root host is navigable.
     */
    public static boolean isNavigable(Object activity) {
        return activity instanceof NavigationAware && (!(activity instanceof NavigationRootHost) || ((NavigationRootHost) activity).isNavigationRoot());
    }

    /**
     * True means the intent names the given activity's class and that screen may be reused, so
     * callers reconfigure it instead of starting a second copy. An intent without a component is
     * always false.
     */
    public static boolean canStartIntent(final Activity activity, Intent intent) {
        return intent.getComponent() != null && atws.activity.base.ActivityCollapser.matchesClassName(activity, intent.getComponent().getClassName())
                && !isSearchingOrders(activity) && !isFullAuthPending(activity, intent);
    }

    /**
     * Mirrors the constructor; it reads the same flag and build check, so a handler built without
     * listener registration only detaches from its menu source.
     */
    public void unregisterListeners() {
        if (m_registerListeners) {
            ConnectionController.getInstance().getSubscriptionManager().removeListener(this);
            melneno.WebDrivenManager.unregister(m_uiRefresher);
            AppConfig.INSTANCE.removeListener(this);
        }
        if (AllowedFeatures.isImpactBuild()) {
            ImpactNavMenu.INSTANCE.removeListener(this);
        } else {
            LegacyMenu.INSTANCE.removeListener(this);
        }
    }

    /**
     * A NavigateAwayListener receives the route as a callback instead of having it run at once, so
     * the current screen can finish its own leave step first.
     */
    public void navigateTo(final NavMenuItemDescriptor targetClass) {
        if (activity instanceof NavigateAwayListener) {
            ((NavigateAwayListener) activity).navigateAway(() -> navigateDeferred(targetClass));
        } else {
            routeNavTarget(targetClass);
        }
    }

    /**
     * Priority order: a custom action wins outright; otherwise extras on the item's intent, then
     * the subtitle used as a URL, then links, then a plain start. An intent without extras falls
     * through to the URL and link checks.
     */
    public final void routeNavTarget(final NavMenuItemDescriptor targetClass) {
        //custom action
        final Runnable action = targetClass.getAction();
        if (action != null) {
            action.run();
        } else {
            final LinksDescriptor links = targetClass.getLinks();
            final String url = targetClass.getSubtitle();
            final Intent intent = targetClass.getIntent();
            final Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null) {
                final Bundle bundle = extras;
                // This extra sends the whole extras handling through RoRwSwitchLogic2, and the
                // return keeps routeByExtras from also running right away.
                if (extras.get("FULLAUTH_CUSTOM_NAV_EXTRA") != null) {
                    RoRwSwitchLogic2.startActivityFromActivity(activity, context -> routeDeferred(bundle, intent, targetClass, context));
                    return;
                }
                routeByExtras(extras, intent, targetClass);
            } else if (url != null) {
                // The base class passes false; subclasses may override allowsDirectLaunch to
                // change this.
                AssoAuthenticator.requestUrlViaLinksAndProcess(activity, url, allowsDirectLaunch());
            } else if (links != null) {
                SpannableTextUtils.openLinks(links);
            } else {
                startTargetActivity(targetClass.getTargetClass(), targetClass.getLoginSettings(), intent);
            }
        }
    }

    /**
     * The first matching key wins, so order matters: a bundle holding both LOGOUT and NOTIFICATION
     * logs out. Branches that use get need a non-null value, while containsKey branches fire even
     * when the key maps to null. Anything unmatched falls back to startTargetActivity.
     */
    public void routeByExtras(Bundle extras, Intent intent, NavMenuItemDescriptor targetClass) {
        if (extras.get("UPGRADE") != null) {
            ConnectionClient.getInstance2().startUpgrade();
        } else if (extras.get("LOGOUT") != null) {
            // Three outcomes: offline shows a managed dialog, online but not logged in terminates
            // the session, and logged in performs a regular logout.
            if (!ConnectionClient.getInstance2().isOnline()) {
                activity.showDialog(3);
            } else if (!ConnectionController.getInstance().getSubscriptionManager().isLoggedIn()) {
                ConnectionClient.getInstance2().getSession().terminate();
            } else {
                LogoutHelper.logoutDefault(DisconnectReason.REGULAR);
            }
        } else if (extras.containsKey("BETA_VERSION_EXTRA")) {
            ConnectionClient.getInstance2().openUrl("https://play.google.com/apps/testing/atws.app", false);
            FeedbackHelper.logFeedbackAction("BETA");
        } else if (extras.get("NOTIFICATION") != null) {
            startFyiNotification(targetClass.getTargetClass(), intent);
        } else if (extras.get("FULLAUTH_EXTRA") != null) {
            // The start is handed to RoRwSwitchLogic2, which supplies a context; startTarget
            // ignores that context and uses the menu item's own class, login settings and intent.
            RoRwSwitchLogic2.startActivityFromActivity(activity, context -> startTarget(targetClass, intent, context));
        } else if (extras.get("CONVERT_EXTRA") != null) {
            // Assumes the host is a BaseActivity; the cast throws otherwise, as does the FEEDBACK
            // branch below.
            ConverterActivity.startActivity((BaseActivity) activity, null);
        } else if (extras.get("IBOT_FEEDBACK") != null) {
            FeedbackHelper.openFeedback(activity);
        } else if (extras.get("BUY_ORDER_EXPANDABLE") != null) {
            launchOrderExpandable('B');
        } else if (extras.get("SELL_ORDER_EXPANDABLE") != null) {
            launchOrderExpandable('S');
        } else if (extras.get("BOOK_TRADER_EXPANDABLE") != null) {
            openAlraFen();
        } else if (extras.get("OPTIONS_EXPANDABLE") != null) {
            openOptions();
        } else if (extras.get("CLOSE_CURRENCIES_EXPANDABLE") != null) {
            openCloseCurrencies();
        } else if (extras.containsKey("MANAGE_MY_ACCOUNT_EXTRA")) {
            Toast.makeText(activity, ResourceStrings.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
        } else if (extras.containsKey("PENDING_PORTAL_TASKS")) {
            // When nothing is pending this menu entry does nothing.
            if (CqeManager.getInstance().getState().hasPending()) {
                CqeManager cqe = CqeManager.getInstance();
                BaseClient.getInstance().launchSsoLogin(activity, cqe.getState().getTarget());
            }
        } else if (extras.containsKey("INTERACTIVE_ADVISORS_ID")) {
            IAPortfolioUtils.openIaPortfolio(activity);
        } else if (extras.containsKey("FEEDBACK")) {
            UserPersistentStorage.getInstance().setFeedbackFromMenu(true);
            // The feedback sheet title depends on the build type, matching the menu source chosen
            // in the constructor.
            String title = AllowedFeatures.isImpactBuild() ? "Account Summary" : "Navigation Menu";
            ((BaseActivity) activity).getOrCreateFeedbackLogic().showFeedbackSheet(title);
        } else {
            startTargetActivity(targetClass.getTargetClass(), targetClass.getLoginSettings(), intent);
        }
    }

    /**
     * Mode precedence: pending push messages give TWS_PUSH; otherwise a current host whose demo
     * config is not enabled gives BULLETIN; otherwise FYI. The intent must be non-null because the
     * extra is written to it directly. Login settings are null, so startTargetActivity never takes
     * its sign-on branch here.
     */
    public final void startFyiNotification(Class targetClass, final Intent intent) {
        AppHost host = NavigationHub.getLoginIntents().getCurrentHost();
        boolean showBulletin = host != null && !host.getDemoHandler().getConfig().isEnabled();
        intent.putExtra("atws.fyi.notification_mode", (!PushMessageHandler.getInstance().isEmpty()
                ? NotificationMode.TWS_PUSH : showBulletin ? NotificationMode.BULLETIN : NotificationMode.FYI).codeName());
        startTargetActivity(targetClass, null, intent);
    }

    /**
     * Empty hooks that subclasses can override for navigation start and stop.
     */
    public void onNavStart() {
    }

    public void onNavStop() {
    }

    /**
     * Uses the same deferral as navigateTo, so the popup is shown only through the listener's
     * callback when the activity is a NavigateAwayListener.
     */
    public void showMessage(String msg) {
        if (activity instanceof NavigateAwayListener) {
            ((NavigateAwayListener) activity).navigateAway(() -> showMessageDeferred(msg));
        } else {
            MessagePopup.show(activity, msg);
        }
    }

    public boolean allowsDirectLaunch() {
        return false;
    }

    /**
     * The base handler reports itself active at all times; subclasses may narrow this.
     */
    @Override public boolean isActive() {
        return true;
    }

    /**
     * Intermediate account updates are ignored; only the completed change triggers a refresh.
     */
    @Override public void onAccountChanged(AllowedFeatures features, boolean done) {
        if (done) {
            m_uiRefresher.run();
        }
    }

    @Override public void onRefresh() {
        m_uiRefresher.run();
    }

    /**
     * Every event is ignored at this level.
     */
    @Override public void onEvent(String event, Object data) {
    }

    /**
     * Opens contract search limited to the six listed security types, with the primary types
     * joined as the default filter and results redirected to the book trader. Like the order
     * screens it skips collapsing.
     */
    public final void openAlraFen() {
        Intent intent = SelectContractIntents.newCompanySearchIntent(activity,
                new String[]{SecType.STOCK.toString(), SecType.INDEX.toString(), SecType.FUTURES.toString(), SecType.FUTURES_OPTIONS.toString(), SecType.OPTIONS.toString(), SecType.BAG.toString()},
                SecType.joinTypes(SecType.getPrimaryTypes()), RedirectTarget.BOOK_TRADER);
        intent.putExtra("no_collapse", "true");
        logAndLaunch(intent);
    }

    public final void openCloseCurrencies() {
        CloseCurrenciesActivity.startActivity((BaseActivity) activity, "clspcsh");
    }

    public final void openOptions() {
        Intent intent = OptionChainIntents.createDefaultIntent(activity);
        intent.putExtra("no_collapse", "true");
        logAndLaunch(intent);
    }

    /**
     * Every fragment target is hosted by RootContainerActivity. The caller's extras are copied
     * first, so the "atws.root.fragment" value written afterwards cannot be overwritten by them.
     * Because no "no_collapse" is set, launchNavIntent collapses the stack first.
     */
    public final void startRootFragment(Bundle bundle, Class targetClass) {
        Intent intent = new Intent(activity, RootContainerActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("atws.root.fragment", targetClass);
        logAndLaunch(intent);
    }

    /**
     * Deferred form of startTargetActivity with no login settings, run by startActivityOrNavigate
     * after navigateAway.
     */
    public final void launchDelayed(Class targetClass, Intent intent) {
        startTargetActivity(targetClass, null, intent);
    }

    public final void navigateDeferred(final NavMenuItemDescriptor targetClass) {
        routeNavTarget(targetClass);
    }

    /**
     * The context from RoRwSwitchLogic2 is not used; routing depends only on the bundle and menu
     * item.
     */
    public final void routeDeferred(Bundle bundle, Intent intent, NavMenuItemDescriptor targetClass, Context context) {
        routeByExtras(bundle, intent, targetClass);
    }

    public final void startTarget(NavMenuItemDescriptor targetClass, Intent intent, Context context) {
        startTargetActivity(targetClass.getTargetClass(), targetClass.getLoginSettings(), intent);
    }

    public final void showMessageDeferred(String msg) {
        MessagePopup.show(activity, msg);
    }

    /**
     * Same deferral pattern as navigateTo, for callers that already know the target class.
     */
    public void startActivityOrNavigate(final Class targetClass, final Intent intent) {
        if (activity instanceof NavigateAwayListener) {
            ((NavigateAwayListener) activity).navigateAway(() -> launchDelayed(targetClass, intent));
        } else {
            startTargetActivity(targetClass, null, intent);
        }
    }

    /**
     * Precedence: a target class is shown as a page or root fragment; otherwise login settings
     * open sign-on; otherwise an intent for the screen already on top is reconfigured; otherwise
     * the intent is launched. With all three null nothing happens. The reuse check uses
     * DialogFactory's current activity, not the handler's own activity.
     */
    public final void startTargetActivity(Class targetClass, ServerRequest loginSettings, Intent intent) {
        Bundle bundle = intent != null ? intent.getExtras() : null;
        Activity currentActivity = DialogFactory.getCurrentActivity();
        if (targetClass != null) {
            if (activity instanceof PageSwitcher) {
                ((PageSwitcher) activity).switchPage(targetClass, bundle);
            } else {
                // A single-fragment host already showing this fragment class first tries to
                // reconfigure it with the bundle; a missing fragment, a different class or a false
                // result from reconfiguring starts a fresh root fragment.
                if (activity instanceof BaseSingleFragmentActivity) {
                    SectionFragment singleFragment = ((BaseSingleFragmentActivity) activity).fragment();
                    if (singleFragment == null || !StringUtils.isSame(targetClass, singleFragment.getClass())) {
                        startRootFragment(bundle, targetClass);
                    } else if (!((BaseSingleFragmentActivity) activity).reconfigureCurrentFragmentIfNeeded(bundle)) {
                        startRootFragment(bundle, targetClass);
                    }
                } else {
                    startRootFragment(bundle, targetClass);
                }
            }
        } else if (loginSettings != null) {
            AssoAuthenticator.openSsoByBrowserType(activity, loginSettings);
        } else if (intent != null && intent.getComponent() != null && canStartIntent(currentActivity, intent)) {
            // A matching screen that cannot be reconfigured is left as it is and the click is only
            // logged.
            if (currentActivity instanceof ActivityUiHost) {
                ((ActivityUiHost) currentActivity).onReconfigure(intent);
            } else {
                logger.log(intent.getComponent().getClassName() + " click ignored due to already opened", true);
            }
        } else if (intent != null) {
            logAndLaunch(intent);
        }
    }
}
