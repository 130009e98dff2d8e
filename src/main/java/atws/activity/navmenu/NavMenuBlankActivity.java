/*
 * A blank placeholder activity that, on fresh creation, chooses and starts the screen the user
 * lands on after login, or logs out when no login exists. openDestinationActivity reads the saved
 * last-active activity and fragment, applies the feature rules (homepage, option exercise, FYI on
 * startup), and uses migrateActivityToFragmentClassIfNeeded and getLastActiveActivityIntent to
 * turn the result into one intent matched against the nav menu items. allowedToCreate and
 * allowedToShow share m_collapsing and m_firstOpen to decide whether showing this activity again
 * should relaunch the root screen. While the activity is resumed, a troubleshooting area appears
 * after one second and is hidden again on pause.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import atws.activity.account.AccountActivity;
import atws.activity.account.AccountFragment;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.base.NavigationAware;
import atws.activity.base.DescriptionHost;
import atws.activity.calendar.CalendarActivity;
import atws.activity.calendar.CalendarContainerFragment;
import atws.activity.fenlemex.ScannersLibraryWebAppFragment;
import atws.activity.fenlemex.ScannersWebAppActivity;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.homepage.HomepageActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.mta.MtaFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannerActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.ScannersListFragment;
import atws.activity.melneno.restapiwebapp.news2.NewsActivity;
import atws.app.R;
import atws.shared.app.LogoutHelper;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.log.Uploader;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStorage;
import atws.shared.util.BaseUIUtil;

import app.bridge.ConnectionClient;
import control.AllowedFeatures;
import control.ConnectionController;
import control.DisconnectReason;
import app.root.RootActivity;
import app.taldetra.FeedbackPrompt;
import impact.ImpactNavMenuConfigProvider;
import app.navigation.ActivityClassRegistry;
import app.navigation.NavigationHub;
import app.resources2.ResourceStrings;
import text.StringUtils;
import troubleshoot.TroubleReportHost;
import utils.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavMenuBlankActivity extends BaseActivity implements NavigationAware, DescriptionHost, TroubleReportHost {

    /**
     * Troubleshooting container; set in onCreateGuarded and kept GONE until m_showTrouble runs.
     */
    private View m_troubleContainer;
    /**
     * Delay in milliseconds before the troubleshooting area is shown after resume.
     */
    private static final int ONE_SEC = 1000;
    private Handler m_handler;
    /**
     * Set when onCreateGuarded has already launched the destination, so the next allowedToShow
     * does not start a second screen; cleared there after one use.
     */
    private boolean m_firstOpen;
    /**
     * Three states: null means no value was captured and the collapser is read live; otherwise it
     * holds the collapse state captured in allowedToCreate, used by the next allowedToShow and
     * then reset to null.
     */
    private Boolean m_collapsing;

    /**
     * Decision order: an explicit portfolio request wins; with a saved or live login the saved
     * state is restored with fallbacks; with neither the user is logged out. In Impact builds the
     * login counter is recorded after any of the three branches, including the logout one.
     */
    public static void openDestinationActivity(AppCompatActivity activity) {
        // Stays null unless the FYI intent is chosen below; a null intent is then built from the
        // last active screen.
        Intent intent = null;

        ConnectionClient ccc = ConnectionClient.getInstance2();
        if (ccc.shouldOpenPortfolio()) {
            openPortfolio(activity);
        } else if (ccc.hasSavedOrLiveLogin()) {
            Class<? extends Activity> lastActiveActivity = null;
            Class<? extends Fragment> lastActiveRootFragment = null;
            String lastActiveFragment = null;
            PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
            if (persistentStorage != null) {
                lastActiveActivity = persistentStorage.getLastActiveActivity();
                lastActiveRootFragment = persistentStorage.getLastActiveRootFragment();
                lastActiveFragment = persistentStorage.getLastActiveFragment();
            }

            boolean defaultPageAllowed = HomepageFragment.isHomePageAllowed();
            // 0 when storage exists and restoreLastActivity is true, 1 otherwise, including when
            // there is no storage. A nonzero value forces the homepage whenever it is allowed.
            int defaultPageIdx = persistentStorage != null && persistentStorage.restoreLastActivity() ? 0 : 1;

            // Built only when the subscription asks to show FYI on startup; otherwise null and the
            // last active screen is used.
            Intent fyiIntent = ConnectionController.getInstance().getSubscriptionManager().showFyiOnStartup() ? BaseFyiListLogic.createFyiIntent(activity) : null;

            // A stored standalone activity that has a fragment counterpart is replaced by
            // RootContainerActivity hosting that fragment; e.g. a stored QuotesActivity becomes
            // RootContainerActivity with the quotes fragment. Activities without a mapping are
            // kept as they are.
            if (lastActiveActivity != null && !lastActiveActivity.equals(RootContainerActivity.class)) {
                Class<? extends Fragment> fragmentClass = migrateActivityToFragmentClassIfNeeded(lastActiveActivity);
                if (fragmentClass != null) {
                    lastActiveRootFragment = fragmentClass;
                    lastActiveActivity = RootContainerActivity.class;
                }
            }

            // With nothing stored, the root container is used, and the root fragment then falls
            // back to quotes.
            if (lastActiveActivity == null) {
                lastActiveActivity = RootContainerActivity.class;
            }

            if (lastActiveActivity.equals(RootContainerActivity.class)) {
                if (lastActiveRootFragment == null) {
                    lastActiveRootFragment = NavigationHub.getLaunchIntents().getQuotesFragment();
                }

                // When the homepage is allowed and restoring is off, the homepage replaces any
                // saved fragment and the FYI intent is dropped, so the homepage opens instead of
                // FYI.
                if (defaultPageAllowed && defaultPageIdx != 0) {
                    lastActiveRootFragment = NavigationHub.getLaunchIntents().getHomepageFragment();
                    fyiIntent = null;
                }

                // A saved homepage that is no longer allowed becomes the portfolio. In this branch
                // intent stays null, so the FYI intent is not used and the portfolio opens.
                if (!defaultPageAllowed && StringUtils.equalStrings(lastActiveRootFragment.getName(), HomepageFragment.class.getName())) {
                    lastActiveRootFragment = NavigationHub.getLaunchIntents().getPortfolioFragment();
                    Logger2.info("Homepage is not allowed. " + lastActiveRootFragment + " will be used instead");
                } else {
                    // A saved option exercise screen is replaced by quotes while the subscription
                    // hides option exercise.
                    if (ConnectionController.getInstance().getSubscriptionManager().isOptionExerciseHidden() && StringUtils.equalStrings(OptionExerciseListFragment.class.getName(), lastActiveRootFragment.getName())) {
                        lastActiveRootFragment = NavigationHub.getLaunchIntents().getQuotesFragment();
                        Logger2.info("Option Exercise is not allowed. " + lastActiveRootFragment + " will be used instead");
                    } else if (NavigationHub.getLaunchIntents().getNewsFragment().equals(lastActiveRootFragment)) {
                        lastActiveRootFragment = allowedNewsFragment();
                    }
                    // A FYI intent, when present, takes precedence over the last active screen; if
                    // it is null the last active intent is built below.
                    intent = fyiIntent;
                }
            } else {
                intent = fyiIntent;
            }

            // Reached with a null intent when no FYI intent applies or when the homepage branch
            // chose not to use it.
            if (intent == null) {
                intent = getLastActiveActivityIntent(activity, lastActiveActivity, lastActiveRootFragment, lastActiveFragment);
            }
            // Every intent started from this branch carries "open_in_root" set to true; the
            // portfolio path above does not add it.
            intent.putExtra("open_in_root", true);
            activity.startActivity(intent);
        } else {
            Logger2.warning("Nav blank can not define initial activity. Login cancelled already! Logging out...");
            LogoutHelper.logoutDefault(DisconnectReason.REGULAR);
        }
        if (AllowedFeatures.isImpactBuild()) {
            FeedbackPrompt.recordLoginCounter();
        }
    }

    static private Class<? extends Fragment> allowedNewsFragment() {
        return NavigationHub.getLaunchIntents().getNewsFragment();
    }

    /**
     * Maps a stored standalone activity class to the fragment shown inside RootContainerActivity;
     * returns null when the class has no mapping, and the caller then keeps the activity.
     */
    private static Class<? extends Fragment> migrateActivityToFragmentClassIfNeeded(Class<? extends Activity> lastActiveActivity) {
        ActivityClassRegistry launchActivities = NavigationHub.getLaunchIntents();

        if (lastActiveActivity.equals(HomepageActivity.class)) {
            return launchActivities.getHomepageFragment();
        } else if (lastActiveActivity.equals(AccountActivity.class)) {
            return AccountFragment.class;
        } else if (lastActiveActivity.equals(QuotesActivity.class)) {
            return launchActivities.getQuotesFragment();
        } else if (lastActiveActivity.equals(launchActivities.getAlternateActivity())) {
            return launchActivities.getAlternateFragment();
        } else if (lastActiveActivity.equals(OptionExerciseListActivity.class)) {
            return OptionExerciseListFragment.class;
        } else if (lastActiveActivity.equals(ScannersListActivity.class)) {
            return ScannersListFragment.class;
        } else if (lastActiveActivity.equals(ScannersWebAppActivity.class)) {
            return ScannersLibraryWebAppFragment.class;
        } else if (lastActiveActivity.equals(MtaActivity.class)) {
            return MtaFragment.class;
        } else if (lastActiveActivity.equals(CalendarActivity.class)) {
            return CalendarContainerFragment.class;
        } else if (NewsActivity.class.equals(lastActiveActivity)) {
            return allowedNewsFragment();
        }

        return null;
    }

    /**
     * Opens RootContainerActivity with the portfolio fragment passed in the "atws.root.fragment"
     * extra, without the "open_in_root" extra.
     */
    private static void openPortfolio(Activity activity) {
        Intent intent = new Intent(activity, RootContainerActivity.class);
        intent.putExtra("atws.root.fragment", NavigationHub.getLaunchIntents().getPortfolioFragment());
        activity.startActivity(intent);
    }

    /**
     * Scans every nav menu item and collects the intents that match the last active screen.
     * Exactly one match is used as is; zero or several fall back to a scanner, portfolio or quotes
     * intent.
     */
    private static Intent getLastActiveActivityIntent(AppCompatActivity root, Class<? extends Activity> lastActiveActivity, Class<? extends Fragment> lastActiveRoot,
                                                      String lastActiveFragmentName) {
        final String lastActiveActivityName = lastActiveActivity.getName();
        Intent intent;
        // Only set for RootContainerActivity with a known root fragment; otherwise null, and the
        // fragment-match branch below can never match because getName() is never equal to null.
        String fragmentName = lastActiveActivityName.equals(RootContainerActivity.class.getName()) && lastActiveRoot != null ? lastActiveRoot.getName() : null;
        // Menu items come from the Impact provider in Impact builds and from the standard provider
        // otherwise.
        Map<String, NavMenuItemDescriptor> items =
                AllowedFeatures.isImpactBuild()
                ? ImpactNavMenuConfigProvider.INSTANCE.getMenuItems(root, false)
                : NavMenuConfigProvider.INSTANCE.getMenuItems(root, false);
        final List<Intent> tabIntents = new ArrayList<>();
        for (String id : items.keySet()) {
            NavMenuItemDescriptor item = items.get(id);
            Intent itemIntent = item.getIntent();
            Class<?> itemFragment = item.getTargetClass();
            // An item whose own intent targets the last active activity class is reused directly.
            if (itemIntent != null && itemIntent.getComponent() != null && StringUtils.equalStrings(itemIntent.getComponent().getClassName(), lastActiveActivityName)) {
                tabIntents.add(itemIntent);
            } else if (itemFragment != null && itemFragment.getName().equals(fragmentName)) {
                Intent resultIntent = new Intent(root, lastActiveActivity);
                if (itemIntent != null && itemIntent.getExtras() != null)
                    resultIntent.putExtras(itemIntent.getExtras());
                resultIntent.putExtra("atws.root.fragment", itemFragment);
                // With a saved sub-fragment name, only the item whose extra data equals it is
                // collected; without one, every item with the matching fragment class is
                // collected.
                if (lastActiveFragmentName != null) {
                    if (StringUtils.equalStrings(lastActiveFragmentName, item.getExtraData())) {
                        tabIntents.add(resultIntent);
                    }
                } else {
                    tabIntents.add(resultIntent);
                }
            }
        }

        // Zero or several matches are ambiguous; e.g. two items with the same fragment and no
        // saved sub-fragment name give a size of 2 and fall through to these defaults.
        if (tabIntents.size() != 1) {
            if (StringUtils.equalStrings(lastActiveActivityName, ScannerActivity.class.getName())) {
                // A saved ScannerActivity opens the scanners web app when the subscription enables
                // it, otherwise the native scanner.
                intent = new Intent(root, ConnectionController.getInstance().getSubscriptionManager().isScannersWebAppEnabled() ? ScannersWebAppActivity.class : ScannerActivity.class);
            } else if (StringUtils.equalStrings(lastActiveActivityName, RootContainerActivity.class.getName()) && StringUtils.equalObjects(lastActiveRoot, NavigationHub.getLaunchIntents().getPortfolioFragment())) {
                intent = new Intent(root, lastActiveActivity);
                intent.putExtra("atws.root.fragment", NavigationHub.getLaunchIntents().getPortfolioFragment());
            } else {
                // Any other unresolved case opens the last active activity with the quotes
                // fragment and logs the matches that were found.
                intent = new Intent(root, lastActiveActivity);
                intent.putExtra("atws.root.fragment", NavigationHub.getLaunchIntents().getQuotesFragment());
                Logger2.warning("Problem with location of last active activity! Returning quotes. Found items: " + tabIntents);
            }
        } else {
            intent = tabIntents.get(0);
        }
        Logger2.log("Last activity intent: " + intent, true);
        return intent;
    }

    /**
     * Captures the collapser state only on real creation, for the allowedToShow call that follows.
     */
    @Override
    public boolean allowedToCreate(boolean isCreate) {
        if (isCreate) {
            m_collapsing = ActivityCollapser.getInstance().isCollapsing();
        }
        return super.allowedToShow();
    }

    @Override
    public boolean allowedToShow() {
        // Relaunches the root screen when not collapsing (the captured value if present, otherwise
        // the live state) and this is not the show right after the fresh launch. E.g. returning
        // here with m_collapsing null, no collapse running and m_firstOpen false starts the root
        // intent.
        if ((m_collapsing != null && !m_collapsing || m_collapsing == null && !ActivityCollapser.getInstance().isCollapsing()) && !m_firstOpen) {
            Intent quotesIntent = ActivityCollapser.createRootIntent(this);
            quotesIntent.putExtra("open_in_root", true);
            startActivity(quotesIntent);
            Logger2.debug("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
        }
        // Both flags apply to one call only; later calls read the collapser live and may relaunch.
        m_collapsing = null;
        m_firstOpen = false;
        return super.allowedToShow();
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        setContentView(R.layout.nav_menu_blank_activity);
        // Handler for the delayed troubleshooting task; created here, so the earlier lifecycle
        // methods that use it check for null.
        m_handler = new Handler();

        m_troubleContainer = findViewById(R.id.trouble_report_container);
        ((Button) findViewById(R.id.open_navigation))
                .setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getString(R.string.OPEN_NAVIGATION_UDERLINED)));
        ((Button) findViewById(R.id.report_problems))
                .setText(BaseUIUtil.htmlToSpanned(ResourceStrings.getString(R.string.REPORT_PROBLEM_UDERLINED)));

        // A null bundle means a fresh start; after recreation from saved state the destination is
        // not launched again and m_firstOpen stays false.
        if (bundle == null) { // fresh creation
            openDestinationActivity(this);
            m_firstOpen = true;
        }
    }

    /**
     * Passed to Uploader.reportCrash as its callback; when run it shows a log share dialog for
     * this activity.
     */
    private final Runnable UPLOAD_FAILED_TASK = new Runnable() {
        @Override
        public void run() {
            BaseUIUtil.createLogShareDialog(NavMenuBlankActivity.this).show();
        }
    };

    /**
     * Takes a View, the signature of a click handler, and starts the log upload with
     * UPLOAD_FAILED_TASK as the callback.
     */
    public void onLogUpload(View v) {
        Uploader.reportCrash(this, null, UPLOAD_FAILED_TASK);
    }

    @Override
    public boolean isFeatureBottomNavMenu() {
        // there are no tabs here
        return false;
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean allowFeatureIntro() {
        return false;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean showFeedbackButton() {
        return false;
    }

    /**
     * Cancels any pending show and hides the area; both fields are null until onCreateGuarded
     * runs, hence the checks.
     */
    private void hideTroubleArea() {
        if (m_handler != null) {
            m_handler.removeCallbacks(m_showTrouble);
        }
        if (m_troubleContainer != null) {
            m_troubleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on m_handler ONE_SEC after resume unless onPause cancelled it first.
     */
    private Runnable m_showTrouble = new Runnable() {
        @Override
        public void run() {
            m_troubleContainer.setVisibility(View.VISIBLE);
            Logger2.debug("Trouble Aarea shown on NAV Blank !");
        }
    };

    @Override
    public RootActivity description() {
        return new RootActivity(NavMenuBlankActivity.class);
    }

    /**
     * Hiding on pause also removes the pending show, so the area never appears on a paused
     * activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideTroubleArea();
    }

    @Override
    public void onResumeGuarded() {
        // Hides first to drop any earlier pending show, then schedules one new show, so at most
        // one is pending and the area appears only after one second resumed.
        super.onResumeGuarded();
        hideTroubleArea();
        if (m_handler != null) {
            m_handler.postDelayed(m_showTrouble, ONE_SEC);
        }
    }
}
