/*
 * Hosts one root fragment, chosen from the launch intent, and hands most toolbar, back, key,
 * search, bulletin, FYI and quote-provider calls to it, using the base activity's handling only
 * when the fragment reports it did not handle the call. Each content view change, resume and
 * navigation type change creates, refreshes or destroys the bottom navigation menu according to
 * isFeatureBottomNavMenu. Resume adds the account and recurring-investment listeners that pause
 * removes, and a local broadcast receiver, registered at creation and removed at destruction,
 * switches to the landing page. It also drives the account-menu introduction tooltip, the quick
 * tour layer kept across saved state, and a pending portfolio page handed to the next portfolio
 * fragment that attaches.
 */
package atws.activity.main;

import account.Account;
import account.AccountListener;
import account.RecurringInvestmentListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import accessright.UarDataManager;

import app.alerts2.Dialogs;

import app.bridge.ConnectionClient;
import app.bridge.SubscriptionKeys;

import app.ces.CustomerEffortScoreManager;

import app.counters.QuotesProviderHost;

import app.links.LinksCallback;

import app.navigation.NavigationHub;

import navigation.PageSwitcher;

import app.quotes.QuotesAdapterHost;
import app.quotes.QuotesPageController;
import app.quotes.QuotesPageHost;
import app.quotes.QuotesPageTracker;

import app.root.RootActivity;

import atws.activity.base.ActivityHost;
import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseActivityHelper;
import atws.activity.base.IBaseFragment;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.DefaultActivityHelper;
import atws.activity.base.DescriptionHost;
import atws.activity.base.NavigationRootHost;
import atws.activity.base.Refreshable;
import atws.activity.crypto.IHomePageNavigationActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.navmenu.NavMenuController;
import atws.activity.navmenu.NavMenuDrawerBase;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPageNames;
import atws.activity.portfolio.PortfolioPageSwitcher;
import atws.activity.quotes.QuotesFragment;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.quotes.ImpactQuotesFragment;
import atws.impact.userapplstatus.UserApplicationStateBottomSheet;
import atws.impact.userapplstatus.UserApplicationStateManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.BaseTooltipWindow;
import atws.shared.ui.QuickTourTooltipWindow;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LinksCache;

import cqe.CqeMessage;

import db.UserApplicationContext;

import impact.toolbar.ImpactActivityHelper;

import impactnav.ImpactNavMenuController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import navigation.NavigateAwayListener;
import links.LinkType;

import app.resources2.ResourceStrings;

import utils.Logger2;
import utils.OptionalValue;

/**
 * Activity hosting a single root fragment, optionally with a bottom navigation menu.
 */
public class RootContainerActivity extends BaseSingleFragmentActivity<RootContainerActivity.RootFragment> implements
        NavigationRootHost,
        DescriptionHost,
        QuotesProviderHost,
        BackPressHandler,
        NavigateAwayListener,
        QuotesPageHost,
        BaseTooltipWindow.ImpactTooltipListener,
        IHomePageNavigationActivity,
        PortfolioPageSwitcher,
        PageSwitcher,
        TwsToolbar.ToolbarListener {

    /**
     * Non-null while a show attempt is under way or done, which stops tryShowAccMenuIntroTooltip
     * from building a second tooltip; it is reset to null when content reloads or when no anchor
     * or tooltip could be made.
     */
    private Tooltip m_accMenuIntroTooltip = null;

    /**
     * Both views are read from the current content view; refreshBottomNavMenu needs both before it
     * creates an adapter lazily.
     */
    private BottomNavigationView m_bottomNavigationView;
    private FrameLayout m_bottomNavigationContainer;
    /**
     * Quick tour layer; while it shows, CQE bottom sheets are held back, and its state goes into
     * and comes back from the instance bundle.
     */
    private QuickTourTooltipWindow m_introLayer;
    /**
     * Portfolio page asked for before a portfolio switcher fragment exists; onAttachFragment
     * writes it into that fragment's arguments and then clears it.
     */
    private PortfolioPageNames m_needToSwitchToPortfolioPage;

    /**
     * Impact or standard controller chosen by build type; null while the bottom menu feature is
     * off or after destroyBottomNavigation.
     */
    private NavigationMenuHandler m_bottomNavigationAdapter;

    /**
     * Added only in impact builds during resume and removed in pause; each account change rebuilds
     * the toolbar header.
     */
    private final AccountListener m_accountListener = new AccountListener() {
        @Override
        public void onAccountChanged() {
            setupHeader();
        }
    };

    private final RecurringInvestmentListener m_recInvListener = new RecurringInvestmentListener() {

        @Override
        public void onAccountsUpdated() {
            // The drawer refresh is posted rather than run inside the callback, and skipped when
            // the activity has no nav menu.
            NavMenuDrawerBase m_navMenu = baseLogic().getNavMenu();
            if (m_navMenu != null) {
                BaseTwsPlatform.post(m_navMenu::refresh);
            }
        }
    };

    /**
     * These static accessors let ActivityLogic and the anonymous helpers below reach this
     * activity's private state and methods through an instance.
     */
    public static NavigationMenuHandler getBottomNavigationAdapter(RootContainerActivity activity) {
        return activity.m_bottomNavigationAdapter;
    }

    public static Runnable getNavigationDrawerUpdater(RootContainerActivity activity) {
        return activity.m_navigationDrawerUpdater;
    }

    public static void dismissAccMenuIntroTooltip(RootContainerActivity activity) {
        activity.dismissAccMenuIntroToolTipIfShowing();
    }

    public static boolean displayImportDialogFor(RootContainerActivity activity) {
        return activity.displayImportDialog();
    }

    public static boolean showUserApplicationBottomSheetFor(RootContainerActivity activity) {
        return activity.showUserApplicationBottomSheet();
    }

    /**
     * Wraps the drawer refresh in runOnUiThread so callers on any thread can run it, such as the
     * links callback in onResumeGuarded; an absent drawer is skipped.
     */
    private final Runnable m_navigationDrawerUpdater = () -> runOnUiThread(() -> {
        NavMenuDrawerBase navDrawer = navigationDrawer();
        if (navDrawer != null) {
            navDrawer.refresh();
        }
    });

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Set before the superclass onCreateGuarded runs so the container type is already in place
        // for it.
        setRootContainerType(AllowedFeatures.isImpactBuild() ? ContainerType.IMPACT : ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded(savedInstanceState);

        final Account currentAccount = ConnectionController.getInstance().getCurrentAccount();
        // The first-time impact settings screen opens only while the shown-on-startup flag is
        // false, only for a master login with a current account, and only in impact non-global
        // builds when feedback is not allowed or the account's lens state allows it; setting the
        // flag right after the start keeps it from opening again.
        if (!LensStatesManager.getInstance().isSettingShownOnStartup() && currentAccount != null && ConnectionController.getInstance().isMasterLogin()) {
            if (AllowedFeatures.isImpactNotGlobal() &&
                    (!ConnectionController.getInstance().getAllocationDataHolder().isFeedbackAllowed() ||
                            LensStatesManager.getInstance().getState(currentAccount.getId()).allowedToShowSettingOnStartup())) {
                startActivity(createImpactSettingIntentForFirsTimeUser(this));
                LensStatesManager.getInstance().setSettingShownOnStartup(true);
            }
        }
        if (AllowedFeatures.isImpactBuild()) {
            TextView watermarkTextView = (TextView) findViewById(R.id.watermark_text);
            BaseUIUtil.setupWatermark(watermarkTextView);
        }
        // Asks for notification permission only on a fresh creation, with no saved state, and only
        // on API 33 or higher.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionsManager.requestNotificationPermission(this);
        }

        // Unregistered in onDestroyGuarded; the receiver listens for the one switch-homepage
        // action.
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(
                m_commonBroadcastReceiver,
                new IntentFilter("atws.shared.action.switch_homepage")
        );

        final TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.addToolbarListener(this);
        }

        final NavMenuDrawerBase navDrawerView = navigationDrawer();
        if (navDrawerView != null) {
            // Only drawer opening matters: it hides the account-menu tooltip, which is anchored to
            // the toolbar navigation view that opens the drawer.
            DrawerLayout.DrawerListener dl = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // no-op
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    dismissAccMenuIntroTooltip(RootContainerActivity.this);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // no-op
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // no-op
                }
            };
            navDrawerView.addDrawerListener(dl);
        }

        // The bottom navigation container is visible only when the bottom nav feature is on.
        BaseUIUtil.setVisible(findViewById(R.id.bottomNavigationContainer), isFeatureBottomNavMenu());
    }

    @Override
    public void onDestroyGuarded() {
        // The receiver is removed and the bottom adapter's listeners released before the
        // superclass teardown.
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(m_commonBroadcastReceiver);
        destroyBottomNavigation();
        super.onDestroyGuarded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the notification request code: a denial, or an API level below 33, records
        // the permission as not granted, and a grant leaves the stored value unchanged; other
        // codes go to the superclass.
        if (requestCode == PermissionsManager.NOTIFICATION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !PermissionsManager.isGranted(permissions, grantResults)) {
                PermissionsManager.setNotificationPermissionGranted(false);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setupHeader() {
        // Nothing is set until a root fragment exists; the title, its layout, the toolbar
        // behaviour and its expanded state all come from the fragment.
        final RootFragment column = fragment();
        if (column != null) {
            setTitle(column.getTitle(), column.getTitleView());
            setBehaviors(column.toolbarBehavior(), true, column.toolbarExpanded());
        }
    }

    @Override
    public QuotesPageTracker pageTracker() {
        // The three quote accessors forward to the fragment only when it is itself a
        // QuotesPageHost; otherwise they log a warning and return null, matching what
        // canProvideQuotes reports.
        if (fragment() instanceof QuotesPageHost) {
            return ((QuotesPageHost) fragment()).pageTracker();
        } else {
            Logger2.warning("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
            return null;
        }
    }

    public NavigationMenuHandler getBottomNavigationMenu() {
        return m_bottomNavigationAdapter;
    }

    @Override
    public boolean canProvideQuotes() {
        return fragment() instanceof QuotesPageHost;
    }

    @Override
    public int customTitleLayoutId() {
        // Impact builds pick one of two title layouts by whether feedback is allowed; every other
        // build uses the single root container title layout.
        return AllowedFeatures.isImpactBuild() ?
                ConnectionController.getInstance().getAllocationDataHolder().isFeedbackAllowed() ?
                        R.layout.impact_window_title_root_container :
                        R.layout.impact_window_title_root_container_nofeedback :
                R.layout.window_title_root_container;
    }

    @Override
    public QuotesPageController quotesSubscription() {
        if (fragment() instanceof QuotesPageHost) {
            return ((QuotesPageHost) fragment()).quotesSubscription();
        } else {
            Logger2.warning("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
            return null;
        }
    }

    @Override
    public QuotesAdapterHost getIQuotesAdapter() {
        if (fragment() instanceof QuotesPageHost) {
            return ((QuotesPageHost) fragment()).getIQuotesAdapter();
        } else {
            Logger2.warning("IQuotesSubscription cannot be returned, because fragment is not IQuotesProvider");
            return null;
        }
    }

    @Override
    public boolean subscribeOnResumeEvent() {
        // Like onFyisUpdated, onKeyDown and onBackPressed, this calls the fragment without a null
        // check, so it expects a root fragment to exist.
        return fragment().subscribeOnActivityResume();
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle bundle) {
        super.onRestoreInstanceStateGuarded(bundle);
        // Rebuilds the quick tour only if the saved bundle marks it as shown, and wires its
        // dismissal to showCqeBottomSheet as showImpactTooltip does.
        if (QuickTourTooltipWindow.isQuickTourShown(bundle)) {
            m_introLayer = new QuickTourTooltipWindow(this, contentView());
            m_introLayer.restoreStateAndShow(bundle, contentView());
            m_introLayer.setDismissListener(this::showCqeBottomSheet);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle bundle) {
        super.onSaveInstanceStateGuarded(bundle);
        // Only a layer created in this activity is saved, which is what lets
        // onRestoreInstanceStateGuarded rebuild it.
        if (m_introLayer != null) {
            m_introLayer.saveState(bundle);
        }
    }

    @Override
    public BaseActivityHelper.ActivityCallbacks createActivityInterface() {
        return new ActivityLogic(this);
    }

    @Override
    public BaseActivityHelper createBaseActivityLogic(BaseActivityHelper.ActivityCallbacks callbacksList) {
        // Both helper variants carry the same two overrides: the feature intro counts as allowed
        // only when the root fragment reports it displayed its import dialog, and the user
        // application bottom sheet, when due, is shown in place of the standard intro.
        if (AllowedFeatures.isImpactBuild()) {
            return new ImpactActivityHelper(callbacksList) {
                @Override
                public boolean isFeatureIntroAllowed() {
                    return displayImportDialogFor(RootContainerActivity.this);
                }

                @Override
                public void handleFeatureIntro(Dialogs.FeatureIntroHost featureIntroHost) {
                    if (!showUserApplicationBottomSheetFor(RootContainerActivity.this)) {
                        super.handleFeatureIntro(featureIntroHost);
                    }
                }
            };
        } else {
            return new DefaultActivityHelper(callbacksList) {
                @Override
                public boolean isFeatureIntroAllowed() {
                    return displayImportDialogFor(RootContainerActivity.this);
                }

                @Override
                public void handleFeatureIntro(Dialogs.FeatureIntroHost featureIntroHost) {
                    if (!showUserApplicationBottomSheetFor(RootContainerActivity.this)) {
                        super.handleFeatureIntro(featureIntroHost);
                    }
                }
            };
        }
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // Both the base setting and the fragment must allow the trade launchpad.
        return super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad();
    }

    @Override
    public boolean configItemsPresent() {
        RootFragment m_fragment = fragment();
        // No fragment means no config items.
        return m_fragment != null && m_fragment.configItemsPresent();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> ret = fragment() != null ? fragment().configItemsList() : null;
        // Never returns null: a missing fragment or a null list from it becomes an empty list.
        return ret != null ? ret : new ArrayList<>();
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        return fragment().supportsBottomSheetConfigMenu();
    }

    @Override
    public RootActivity description() {
        return new RootActivity(RootContainerActivity.class);
    }

    @Override
    public boolean supportsCQEPendingTasks() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return true;
    }

    @Override
    public boolean allowToShowBottomSheet(UserApplicationContext applicationContext) {
        // Holds back a bottom sheet only when the quick tour is showing and the context is a CQE
        // message; for example a CQE message during the tour waits, while any other context, or
        // any message after the tour, goes through.
        return m_introLayer == null ||
                !m_introLayer.isShowing() ||
                !(applicationContext instanceof CqeMessage);
    }

    /**
     * The impact dashboard intent gets a boolean first-time-user extra set to true.
     */
    public static Intent createImpactSettingIntentForFirsTimeUser(Context context) {
        final Intent ret = NavigationHub.getMainIntents().impactDashboardIntent(context);
        ret.putExtra("atws.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", true);
        return ret;
    }

    @Override
    public void setupPrivacyMode() {
        // Privacy mode follows the fragment's toggle setting; nothing changes without a fragment.
        if (fragment() != null) {
            super.setupPrivacyMode(fragment().isPrivacyModeToggleEnabled());
        }
    }

    @Override
    public boolean showHeaderFyiButton() {
        // The FYI button shows when there is no fragment, otherwise only if the fragment allows
        // notifications on the toolbar.
        return fragment() == null || fragment().allowNotificationsOnToolbar();
    }

    @Override
    public void onFyisUpdated() {
        // The fragment may consume FYI updates by returning true; false lets the base handling
        // run. onKeyDown, bulletins, the order snackbar and back presses follow the same pattern.
        if (!fragment().onFyisUpdated()) {
            super.onFyisUpdated();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean ret;
        if (fragment().onKeyDown(keyCode, event)) {
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void finishedOnIncorrectStartup() {
        if (fragment() != null) {
            fragment().finishedOnIncorrectStartup();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Both setContentView overloads re-read the bottom navigation views and reconcile the
        // menu, because the views belong to the newly set layout.
        super.setContentView(view, params);
        setAndRefreshBottomNavigation();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setAndRefreshBottomNavigation();
    }

    /**
     * Re-reads both views from the given root every time; a new adapter is made only when
     * initializeNavMenu is true.
     */
    private void initializeBottomNavMenu(View view, boolean initializeNavMenu) {
        m_bottomNavigationContainer = view.findViewById(R.id.bottomNavigationContainer);
        m_bottomNavigationView = view.findViewById(R.id.bottomNavigation);

        if (initializeNavMenu) {
            m_bottomNavigationAdapter = createBottomNavigationAdapter(view);
        }
    }

    /**
     * The chosen controller is bound to the given view and to this activity.
     */
    private NavigationMenuHandler createBottomNavigationAdapter(View view) {
        return AllowedFeatures.isImpactBuild() ?
                new ImpactNavMenuController(view, this) :
                new NavMenuController(view, this);
    }

    private void destroyBottomNavigation() {
        // Listeners are unregistered before the reference is dropped, so a later refresh can
        // create a fresh adapter.
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.unregisterListeners();
            m_bottomNavigationAdapter = null;
        }
    }

    private void setAndRefreshBottomNavigation() {
        // Skipped when the activity cannot show a bottom or title nav menu; otherwise the adapter
        // is built from the whole content view, then refreshBottomNavMenu keeps or hides it.
        if (canShowBottomOrInsertTitleNavMenu()) {
            initializeBottomNavMenu(contentView(), isFeatureBottomNavMenu());
            refreshBottomNavMenu();
        }
    }

    public void refreshBottomNavMenu() {
        // Feature on: an existing adapter is kept, and a missing one is created from the bottom
        // navigation view only if both views were found, showing the container. Feature off: the
        // adapter is torn down and the container hidden.
        if (isFeatureBottomNavMenu()) {
            if (m_bottomNavigationAdapter == null) {
                if ((m_bottomNavigationContainer != null) && (m_bottomNavigationView != null)) {
                    m_bottomNavigationContainer.setVisibility(View.VISIBLE);
                    m_bottomNavigationAdapter = createBottomNavigationAdapter(m_bottomNavigationView);
                }
            }
        } else {
            destroyBottomNavigation();

            if (m_bottomNavigationView != null) {
                m_bottomNavigationContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshBottomNavMenuIfNeeded() {
        super.refreshBottomNavMenuIfNeeded();
        // After the base refresh, the bottom adapter's items are refreshed too when an adapter
        // exists.
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.refresh();
        }
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable drawable) {
        super.setNavigationType(drawable);
        // Reconciles the bottom menu with the current feature setting after each navigation type
        // change.
        refreshBottomNavMenu();
    }

    @Override
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityHelper activityLogic) {
        Logger2.debug("onNoPaperAccountDisclaimerDialogNeeded()");
        // A displayed import dialog takes the place of the paper-account disclaimer; the
        // disclaimer runs only when the fragment shows no import dialog.
        if (!fragment().displayImportDialog()) {
            super.onNoPaperAccountDisclaimerDialogNeeded(activityLogic);
        }
    }

    /**
     * Returns false when there is no fragment; the helpers' isFeatureIntroAllowed reads this
     * result.
     */
    private boolean displayImportDialog() {
        boolean dialogDisplayed = false;
        final RootFragment rootFragment = fragment();
        if (rootFragment != null) {
            dialogDisplayed = rootFragment.displayImportDialog();
        }
        return dialogDisplayed;
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler handler) {
        if (!fragment().onBulletinsUpdated(handler)) {
            super.onBulletinsUpdated(handler);
        }
    }

    @Override
    public void startSearch() {
        // Search goes through navigateAway so the fragment can hold or take over leaving; then the
        // fragment's own search is tried before the default one.
        navigateAway(() -> {
            if (!fragment().startSearch(RootContainerActivity.this)) {
                super.startSearch();
            }
        });
    }

    @Override
    public void onFragmentResumed(IBaseFragment fragment) {
        final RootFragment columnFragment = fragment();
        // Only the current root fragment drives privacy mode, the toolbar refresh and persistence;
        // other resumed fragments are ignored.
        if (fragment == columnFragment) {
            // Masking is on only when the global setting is on and the fragment allows the toggle;
            // for example the setting on with isPrivacyModeToggleEnabled false gives masking off.
            boolean contentMaskingEnabled = AppSettings.instance.isContentMaskingEnabled();
            if (contentMaskingEnabled) {
                if (fragment instanceof RootFragment) {
                    contentMaskingEnabled = ((RootFragment) fragment).isPrivacyModeToggleEnabled();
                } else {
                    contentMaskingEnabled = true;
                }
            }
            setupPrivacyMode(contentMaskingEnabled);
            refreshToolbar();
            saveLastActiveFragment(columnFragment);
        }
    }

    /**
     * Saves the class and extra data of the last active fragment.
     */
    private void saveLastActiveFragment(RootFragment fragment) {
        // Skipped when no user storage is available; the concrete fragment class and its
        // persistent extras are stored together.
        PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
        if (persistentStorage != null) {
            Class<?> currentFragmentClass = fragment.getFragment().getClass();
            Logger2.log("saving last Active fragment: " + currentFragmentClass, true);
            persistentStorage.setLastFragmentClass(currentFragmentClass);
            persistentStorage.setLastFragmentExtras(fragment.extraDataForPersistent());
        }
    }

    @Override
    public void onNavMenuClick(View anchor) {
        // Three outcomes: FALSE falls back to the base handling, TRUE means the fragment handled
        // it, and null runs neither.
        Boolean isProcessed = fragment().onNavMenuClick(anchor);
        if (isProcessed != null && !isProcessed) {
            super.onNavMenuClick(anchor);
        }
    }

    @Override
    public void orderSubmitSnackbarAction() {
        if (!fragment().orderSubmitSnackbarAction()) {
            super.orderSubmitSnackbarAction();
        }
    }

    @Override
    public void navigateAway(Runnable navigationLogic) {
        // A fragment returning true takes charge of running navigationLogic itself; otherwise it
        // runs at once.
        if (!fragment().navigateAway(navigationLogic)) {
            navigationLogic.run();
        }
    }

    @Override
    public void onPause() {
        // Removes the listeners added in onResumeGuarded, using the same impact-only condition for
        // the account listener.
        if (AllowedFeatures.isImpactBuild()) {
            ConnectionController.getInstance().removeAccountListener(m_accountListener);
        }
        RecurringInvestmentManager.getInstance().removeAccountListener(m_recInvListener);
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.onNavStart();
        }
        super.onPause();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Impact builds listen for account changes; builds showing the legacy menu fetch the
        // transfers link when it is not cached.
        if (AllowedFeatures.isImpactBuild()) {
            ConnectionController.getInstance().addAccountListener(m_accountListener);
        } else if (AppSettings.instance.isShowLegacyMenu()) {
            String linkType = LinkType.TRANSFERS.linkType();
            Map currentCachedLinks = LinksCache.getInstance().getLinks();

            // Requests only when the cache has no entry for the transfers link type; success and
            // error both refresh the drawer on the UI thread.
            if (currentCachedLinks.get(linkType) == null) {
                UarDataManager.instance.requestLinks(linkType, new LinksCallback() {
                    @Override
                    public void deliver(Map data) {
                        refreshNavigationDrawer();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        refreshNavigationDrawer();
                    }

                    private void refreshNavigationDrawer() {
                        getNavigationDrawerUpdater(RootContainerActivity.this).run();
                    }
                });
            }
        }
        RecurringInvestmentManager.getInstance().addAccountListener(m_recInvListener);
        // Order matters: the tooltip attempt, then the bottom menu reconcile, then the adapter
        // notice, so an adapter created just now is also notified.
        tryShowAccMenuIntroTooltip();
        refreshBottomNavMenu();
        if (m_bottomNavigationAdapter != null) {
            m_bottomNavigationAdapter.onNavStop();
        }
    }

    private boolean showUserApplicationBottomSheet() {
        UserApplicationStateManager applicationStateManager = UserApplicationStateManager.getInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returning true tells handleFeatureIntro that the sheet was shown and the standard intro
        // must be skipped.
        if (applicationStateManager.shouldShowBottomSheet(fragmentManager)) {
            UserApplicationStateBottomSheet.show(fragmentManager);
            return true;
        }

        return false;
    }

    @Override
    public void onFragmentChanged(Boolean shouldReloadContent) {
        super.onFragmentChanged(shouldReloadContent);
        // Only TRUE triggers a reset: the old tooltip is dismissed and forgotten so
        // tryShowAccMenuIntroTooltip may build a new one, and the effort score survey may show if
        // navigation allows it.
        if (shouldReloadContent != null && shouldReloadContent) {
            dismissAccMenuIntroToolTipIfShowing();
            m_accMenuIntroTooltip = null;
            tryShowAccMenuIntroTooltip();
            if (canShowNavigationCes()) {
                CustomerEffortScoreManager.INSTANCE.showIfNeeded(getSupportFragmentManager());
            }
        }
    }

    private void tryShowAccMenuIntroTooltip() {
        if (m_accMenuIntroTooltip != null) {
            // we are already trying to show tooltip
            return;
        }
        final TooltipType type = TooltipType.ACCOUNT_MENU_INTRODUCTION;
        // Not shown when the tooltip type says it should not be, or when the root fragment is the
        // portfolio container.
        if (!type.shouldBeShown() || fragment() instanceof PortfolioContainerFragment) {
            return;
        }
        m_accMenuIntroTooltip = TooltipFactory.getInstance().create(
                RootContainerActivity.this,
                type,
                Gravity.TOP |
                        Gravity.START
        );
        // A null tooltip, or a missing toolbar navigation anchor below, leaves the field null so a
        // later call can try again.
        if (m_accMenuIntroTooltip == null) {
            return;
        }
        View toolbarNavigationView = null;
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbarNavigationView = toolbar.getNavigationView();
        }
        if (toolbarNavigationView == null) {
            m_accMenuIntroTooltip = null;
            return;
        }
        // The action button, if the layout has one, dismisses the tooltip and opens the drawer,
        // doing nothing when either is gone.
        Button action = (Button) m_accMenuIntroTooltip.view().findViewById(R.id.btnTooltipAction);
        if (action != null) {
            action.setText(ResourceStrings.getString(R.string.TAKE_ME_THERE));
            action.setOnClickListener(v -> {
                NavMenuDrawerBase navDrawerView = navigationDrawer();
                if ((m_accMenuIntroTooltip != null) && (navDrawerView != null)) {
                    m_accMenuIntroTooltip.dismiss();
                    navDrawerView.openDrawer();
                }
            });
        }
        // Anchored to the toolbar navigation view found above.
        showTooltip(m_accMenuIntroTooltip, toolbarNavigationView);
    }

    private void dismissAccMenuIntroToolTipIfShowing() {
        // Only a tooltip in the SHOWING state is dismissed; the field keeps its value, so
        // tryShowAccMenuIntroTooltip still returns early.
        if ((m_accMenuIntroTooltip != null) && m_accMenuIntroTooltip.state() == Tooltip.State.SHOWING) {
            m_accMenuIntroTooltip.dismiss();
        }
    }

    @Override
    public void onNavDrawableChanged(TwsToolbar.NavDefaultDrawable drawable) {
        // The tooltip stays only while the navigation icon is the account drawable.
        if (drawable != TwsToolbar.NavDefaultDrawable.ACCOUNT) {
            dismissAccMenuIntroToolTipIfShowing();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final RootFragment saveRestoreFragment = fragment();
        if (saveRestoreFragment != null) {
            saveRestoreFragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * @return True if there is no fragment or the container's fragment reports that it is on Navigation Root
     */
    @Override
    public boolean isNavigationRoot() {
        return fragment() == null || fragment().isNavigationRoot();
    }

    @Override
    public boolean processTradeLaunchpadClick(OrdersTradesPageType pageType) {
        final RootFragment rootFragment = fragment();
        boolean ret;
        // Returns false when there is no fragment.
        if (rootFragment != null) {
            ret = rootFragment.processTradeLaunchpadClick(pageType);
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public OptionalValue backPressAction() {
        RootFragment fragment = fragment();
        // Only web-driven fragments and web app containers with an account selector supply a back
        // action; any other fragment gives an empty value.
        if (fragment instanceof WebDrivenFragment) {
            return ((WebDrivenFragment) fragment).backPressAction();
        } else if (fragment instanceof BaseContainerForWebAppWithAccountSelector) {
            return ((BaseContainerForWebAppWithAccountSelector) fragment).getChildBackPressAction();
        }
        return OptionalValue.empty();
    }

    @Override
    public String screenNameForFeedback() {
        String ret;
        final RootFragment rootFragment = fragment();
        // Null, with a warning, when there is no fragment.
        if (rootFragment != null) {
            ret = rootFragment.screenNameForFeedback();
        } else {
            ret = null;
            Logger2.warning("Feedback name cannot be retrieved because fragment is null.");
        }
        return ret;
    }

    @Override
    public void clearToolbarToolViews() {
        super.clearToolbarToolViews();
        // Resetting the navigation icon to the default also reconciles the bottom menu through
        // setNavigationType.
        setNavigationType(TwsToolbar.defaultNavDrawable());
    }

    @Override
    public void onBackPressed() {
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Attach notifications and launchpad invalidation happen only once a root fragment exists.
        if (fragment() != null) {
            if (baseLogic() != null) baseLogic().onContentFragmentAttached();
            invalidateTradeLaunchpadFAB();
        }
        // The pending page is passed as the tabbed page name argument, keeping any existing
        // arguments; a fragment that is not a portfolio switcher leaves it pending.
        if (m_needToSwitchToPortfolioPage != null) {
            if (fragment instanceof PortfolioPageSwitcher) {
                Bundle params = fragment.getArguments();
                if (params == null) {
                    params = new Bundle();
                }
                params.putString(
                        "atws.activity.tabbed.page.name",
                        m_needToSwitchToPortfolioPage.symbol()
                );
                fragment.setArguments(params);
                // The pending page is cleared once a portfolio page switcher consumes it.
                m_needToSwitchToPortfolioPage = null;
            }
        }
    }

    private void refreshBottomNavigationItems() {
        // Refreshes the existing adapter's items, or reconciles the menu when no adapter exists
        // yet.
        Refreshable bottomNavigationMenu = getBottomNavigationMenu();
        if (bottomNavigationMenu != null) {
            bottomNavigationMenu.refresh();
        } else {
            refreshBottomNavMenu();
        }
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment(fragment);

        // Bottom items are refreshed only after registration and only once a root fragment exists.
        if (fragment() != null) {
            refreshBottomNavigationItems();
        }
    }

    /**
     * Contract for the hosted root fragment. Most boolean hooks return true when the fragment
     * handled the event, and their defaults return false so the activity's own handling runs.
     */
    public interface RootFragment extends ActivityHost, ConfigMenuHost {

        @Override
        default void beforeThreeDotMenuAction() {
        }

        default boolean onBackPressed() {
            return false;
        }

        default boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        default BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
            // Impact builds default to NONE, other builds to DISABLED.
            return AllowedFeatures.isImpactBuild() ? BaseFragmentActivity.ToolbarBehavior.NONE : BaseFragmentActivity.ToolbarBehavior.DISABLED;
        }

        default Boolean toolbarExpanded() {
            // Null passes no explicit expanded state to setBehaviors.
            return null;
        }

        @Override
        default boolean supportsBottomSheetConfigMenu() {
            // The bottom sheet config menu is on by default only outside impact builds.
            return !AllowedFeatures.isImpactBuild();
        }

        /**
         * @return If current fragment contains partitions
         */
        default boolean containsPartitions() {
            return false;
        }

        default int getTitleView() {
            return R.layout.root_screen_title;
        }

        String getTitle();

        default Boolean onNavMenuClick(View anchor) {
            // Defaults to FALSE so the activity's base nav menu handling runs; returning null
            // suppresses it.
            return Boolean.FALSE;
        }

        default boolean displayImportDialog() {
            return false;
        }

        default boolean orderSubmitSnackbarAction() {
            return false;
        }

        default boolean onFyisUpdated() {
            return false;
        }

        default boolean startSearch(Activity activity) {
            return false;
        }

        default void finishedOnIncorrectStartup() {
        }

        /**
         * True by default, so the global content masking setting applies unchanged.
         */
        default boolean isPrivacyModeToggleEnabled() {
            return true;
        }

        default boolean processTradeLaunchpadClick(OrdersTradesPageType pageType) {
            return false;
        }

        default void onWindowFocusChanged(boolean hasWindowFocus) {
        }

        default boolean navigateAway(Runnable navigationLogic) {
            return false;
        }

        default boolean enableImpactTradeLaunchpad() {
            return true;
        }

        default String screenNameForFeedback() {
            return null;
        }

        default boolean subscribeOnActivityResume() {
            // True by default; the activity returns this from subscribeOnResumeEvent.
            return true;
        }

        /**
         * Returns true if screen content represents a navigation root
         */
        default boolean isNavigationRoot() {
            return true;
        }

        @Override
        default boolean notifiesTelemetry() {
            // Only the fragment held in the activity's fragment holder notifies telemetry; a
            // fragment in another container, or hosted by another activity, returns false.
            final Activity activity = getActivity();
            return ((activity instanceof RootContainerActivity) && (getFragment().getId() == ((RootContainerActivity) activity).fragmentHolderId()));
        }
    }

    @Override
    public void showImpactTooltip() {
        // Builds a new layer on each call and replaces the field that allowToShowBottomSheet and
        // state saving read.
        m_introLayer = new QuickTourTooltipWindow(this, contentView());
        m_introLayer.setDismissListener(this::showCqeBottomSheet);
        m_introLayer.show();
    }

    @Override
    public void scrollToHomePageSection(HomepageSection section) {
        final RootFragment rootFragment = fragment();
        // Only a homepage root can scroll to a section; any other root ignores the call.
        if (rootFragment instanceof HomepageFragment) {
            ((HomepageFragment) rootFragment).scrollToSection(section);
        }
    }

    @Override
    public void switchFragmentToHomePage() {
        // Switches only while the connection client is ready, passing the launch intent's extras,
        // or a new bundle when there is no intent.
        if (ConnectionClient.getInstance2().isReady()) {
            final Bundle extras = getIntent() != null ? getIntent().getExtras() : new Bundle();
            switchFragment(HomepageFragment.class, extras);
        }
    }

    @Override
    public void switchPage(Class page, Bundle pageParams) {
        changeFragment(page, pageParams);
    }

    @Override
    public boolean switchToPortfolioPage(PortfolioPageNames page, boolean reselectIfOnPortfolioAlready) {
        boolean ret;
        final RootFragment rootFragment = fragment();
        // A portfolio root switches directly. Otherwise the page is remembered for
        // onAttachFragment, the portfolio fragment is loaded when reselecting is asked for, and
        // false is returned.
        if (rootFragment instanceof PortfolioPageSwitcher) {
            ret = ((PortfolioPageSwitcher) rootFragment).switchToPortfolioPage(page, reselectIfOnPortfolioAlready);
        } else {
            // will select requested page when it is ready
            m_needToSwitchToPortfolioPage = page;
            if (reselectIfOnPortfolioAlready) {
                changeFragment(NavigationHub.getLaunchIntents().portfolioFragmentClass(), new Bundle());
            }
            ret = false;
        }
        return ret;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.ROOT_CONTAINER;
    }

    private final BroadcastReceiver m_commonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the switch-homepage action is handled; it loads the landing page class with the
            // launch intent's extras.
            if ("atws.shared.action.switch_homepage".equals(action)) {
                changeFragment(NavigationHub.getLaunchIntents().landingPageClass(), getIntent().getExtras());
            }
        }
    };

    /**
     * Fallback root when the requested class cannot be created: the impact quotes fragment in
     * impact builds, else the standard quotes fragment.
     */
    private Fragment createDefaultFragment() {
        Fragment ret;
        if (AllowedFeatures.isImpactBuild()) {
            ret = new ImpactQuotesFragment<>();
        } else {
            ret = new QuotesFragment();
        }
        return ret;
    }

    @Override
    public RootFragment createFragment() {
        Fragment f;
        final Intent intent = getIntent();
        // The root fragment class comes from the "atws.root.fragment" extra, a class or its name. Any
        // failure falls back to the default quotes fragment: a missing extra (null class), an unknown
        // name, no public no-arg constructor, or an abstract class.
        final Object fragmentClass = intent.getSerializableExtra("atws.root.fragment");
        try {
            f = (Fragment) (fragmentClass instanceof String ? Class.forName((String) fragmentClass) : (Class) fragmentClass).newInstance();
        } catch (Exception e) {
            Logger2.error("Error creating new Fragment " + fragmentClass + ": " + e, e);
            f = createDefaultFragment();
        }

        // All launch extras become the arguments of whichever fragment was created.
        Bundle initData = intent.getExtras();
        f.setArguments(initData);
        // The cast sits outside the try block, so the requested class must implement RootFragment.
        return (RootFragment) f;
    }
}
