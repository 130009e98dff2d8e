/*
 * Abstract base for app screens that runs the Android lifecycle through final overrides and
 * forwards to overridable hooks. The hooks are preOnCreateGuarded, onCreateGuarded,
 * onResumeGuarded, onActivityResultGuarded and similar, and most are called only when
 * allowedToCreate or allowedToShow permits it. onCreate builds the BaseActivityHelper (m_logic)
 * and the RoRwSwitchLogic2 only on its accepted path, so a refused screen has neither and most
 * callers null-check m_logic. setContentView inflates a root layout chosen by ContainerType and
 * screen size, fills its header stub with TwsToolbar views, puts the caller's layout into the
 * content stub and lets the helper wrap the result in a navigation menu. Subscriptions are looked
 * up by a key built from the class name and the "atws.intent.counter" extra, which the
 * startActivity overrides add to outgoing intents. ActivityStateMask, privacy-mode toggles and
 * static icon-refresh helpers hold the rest of the shared state.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.SMSToLorvaViaBottomSheet;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuDrawerBase;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.activity.rating2.RatingBottomSheet;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.ActivityFinishCallback;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.ActivityStateOwner;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchContext;
import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.Analytics;
import atws.shared.app.AppFlags;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.FullscreenDialogHost;
import atws.shared.app.InNutshellFyiHandler;
import atws.shared.app.IncorrectStartupHandler;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.fyi.BaseFyiListLogic;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.orderstrades.OrdersTradesIntentBuilder;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.CheckableImageView;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.PrivacyAware;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ColorCacheAccess;
import atws.shared.util.PermissionsManager;
import atws.shared.util.PipUtils;
import atws.shared.util.RequestCodes;
import atws.shared.util.SelectContractIntents;
import atws.shared.util.ThemeUtil;

import bridge.PlatformLauncher;
import app.bridge.SubscriptionKeys;
import app.bridge.TwsPlatformImpl;

import app.ces.CustomerEffortScoreManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import common.IndexedStringBuilder;

import app.config.view.AppConfigPreferences;

import app.contract.select.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.ConnectionController;

import cqe.CqeManager;
import cqe.CqeMessage;

import db.UserApplicationContext;
import db.WizardData;

import app.taldetra.FeedbackPrompt;

import impact.toolbar.ImpactActivityHelper;

import app.alerts2.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import navigation.NavigateAwayListener;

import messages.AsyncMessageHost;

import app.navigation.DialogFactory;
import app.navigation.NavigationHub;

import app.pushui.TwsPushListener;

import app.resources2.ResourceStrings;

import app.root.RootActivity;
import app.root.UiHelper;

import telemetry.TelemetryAppComponent;

import text.StringUtils;

import utils.Logger2;

/**
 * T is the subscription type returned by locateSubscription; getSubscription itself is typed as
 * BaseSubscription and returns BaseSubscription.EMPTY unless a subclass overrides it.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseActivity<T extends BaseSubscription> extends AppCompatActivity implements TwsActivity, ActivityStateOwner, FifthClickHost, ColorCacheAccess,
        TwsPushListener, HeaderFyiHost, ActivityUiHost, PrivacyAware, RoRwSwitchContext, SubscriptionHost, SnackBarHost, Dialogs.FeatureIntroHost, AsyncMessageHost, FullscreenDialogHost {

    /**
     * Prefix for every logState line, giving lines such as "ActivityState:(activity).onResume()"
     * so lifecycle traces can be filtered.
     */
    private static final String ACTIVITY_STATE_PREFIX = "ActivityState:";

    /**
     * Result-data key read in onActivityResult for ORDER_SUBMIT_REQUEST results; its string
     * becomes the smaller second line of the order-submitted snackbar.
     */
    public static final String ORDER_SUBMIT_EXTRA = "order_submit_extra";

    // number of living instances per activity component
    private static Map<ComponentName, Integer> s_map = new ConcurrentHashMap<ComponentName, Integer>();

    /**
     * Set in onCreate only when creation is allowed and the screen limit is not reached; otherwise
     * it stays null, which is why so many methods here test it before use.
     */
    private BaseActivityHelper m_logic;
    /**
     * Holds the view built by createTwsContentView, before any navigation-menu wrapping; used by
     * contentView(), findViewByIdFromContentRoot, tooltips and the focus cleanup in onDestroy.
     */
    private View m_contentView;
    /**
     * Created lazily by createSubscriptionKey and then reused, so every lookup by this activity
     * uses the same key; onDestroyLogic destroys it when finishing.
     */
    private BaseSubscription.SubscriptionKey m_subscriptionKey;
    /**
     * Filled in onCreate from the "atws.contractdetails.data" extra when present, otherwise null;
     * exposed through getOptionalInfo.
     */
    private ContractSelectedParcelable m_csParcelable;
    private static LifecycleListener s_lifecycleListener;
    /**
     * Static flag shared by every instance: while false, allowedToShow returns false for all
     * screens. onCreate and onResume set it back to true.
     */
    public static boolean s_allowedToShow = true;

    /**
     * Tells the helper that the navigation menu was updated; onNavMenuClick either runs it at once
     * or hands it to a NavigateAwayListener to run later.
     */
    private final Runnable m_navMenuTask = new Runnable() {
        @Override
        public void run() {
            // logicOf is read each time because the helper may be absent on a refused activity.
            if (logicOf(BaseActivity.this) != null) {
                logicOf(BaseActivity.this).onNavMenuUpdated();
            }
        }
    };
    /**
     * Colour cache behind getColorFromCache and saveColorToCache; setTheme clears it so colours
     * resolved under a previous theme are not reused.
     */
    private final Map<Integer, Integer> m_colorMap = new ConcurrentHashMap<>();

    /**
     * Theme id and overlay codes applied in onCreate; onResume compares them with the current
     * values and recreates the activity when either differs.
     */
    private int m_lastSetTheme;
    private String m_lastSetThemeOverlays = "";
    /**
     * Legacy-menu setting captured in onCreate; onResume recreates the activity when the setting
     * has changed since then.
     */
    private boolean m_lastShowLegacyMenu;
    /**
     * Makes onDestroyLogic run at most once, since onPause calls it when finishing and onDestroy
     * calls it again.
     */
    private boolean m_logicDestroyed;
    /**
     * Re-entrancy guard for onActivityResult: a nested call while one is in progress is logged and
     * dropped.
     */
    private boolean m_onActivityResultEntered;
    /**
     * Both flags are read from intent extras only on the accepted path of onCreate and default to
     * false.
     */
    private boolean m_transparent;
    private boolean m_openInRoot;

    /**
     * Chooses the root layout in inflateTwsContentView, so setRootContainerType has to be called
     * before setContentView to have any effect.
     */
    private ContainerType m_rootContainerType = ContainerType.LINEAR_LAYOUT;
    /**
     * Set by setFeatureFullscreen; when true, setContentView skips the toolbar and bottom-menu
     * root layout and does not request the no-title feature a second time.
     */
    private boolean m_featureFullscreen = false;
    /**
     * Controls whether the header stub is filled with the title layout or removed; changed through
     * isFeatureWindowTitle before setContentView.
     */
    private boolean m_featureWindowTitleInsertion = true;
    /**
     * Toolbars found when the header was inflated: up to two (source and target) from a collapsing
     * header, one when the header is itself a TwsToolbar, otherwise none.
     */
    private final ArrayList<TwsToolbar> m_twsToolbar = new ArrayList<TwsToolbar>();
    private TwsCollapsingLayout m_twsToolbarCollapser;

    /**
     * Bundle keys: the first stores the config privacy value seen by this screen, the second
     * stores the screen's own privacy mode.
     */
    private static final String PRIVACY_MODE_FROM_CONFIG = "PrivacyModeConfig";
    private static final String PRIVACY_MODE = "PrivacyMode";

    /**
     * Toggles registered through setupPrivacyMode(boolean, CheckableImageView) that are not part
     * of a toolbar; togglePrivacyMode keeps them in step with the toolbar toggles.
     */
    private ArrayList<CheckableImageView> m_privacyModeExtraToggles = new ArrayList<CheckableImageView>();
    /**
     * Created on first use by getOrCreateFeedbackLogic and dropped in onDestroy, so a later call
     * builds a new prompt.
     */
    private FeedbackPrompt m_feedbackLogic;
    /**
     * Last AppConfig privacy value this screen saw; when the config no longer matches it, onCreate
     * and onResume reset the screen's own mode to the config value.
     */
    private boolean m_privacyModeFromConfig;
    /**
     * Screen-level privacy mode; null until the accepted path of onCreate or privacyMode(boolean)
     * sets it, and in that case privacyMode() falls back to the config value.
     */
    private Boolean m_privacyMode;
    /**
     * Dialog returned for id 93 in onCreateDialog; hidePaperDisclaimerDialogIfNeeded dismisses it
     * and clears the reference.
     */
    private Dialog m_paperAccountDisclaimerDialog;
    /**
     * Used only to debounce intents in the three-argument startActivityForResult.
     */
    private final ContactUsService m_intentManager = new ContactUsService();

    /**
     * Lifecycle flags (created, resumed, paused, saved, finishing, destroyed) set by the callbacks
     * below; isSaved blocks the back key and skips collapse cleanup.
     */
    private final ActivityStateMask m_states = new ActivityStateMask(this);
    private RoRwSwitchLogic2 m_roRwSwitchLogic;
    /**
     * Set true in onStop and false in onResumeGuarded; onPictureInPictureModeChanged uses it to
     * tell a dismissed picture-in-picture window from an expanded one.
     */
    private boolean m_PiPmodeClosed;

    public static LifecycleListener lifecycleListener() {
        // XXX dead ?
        return null;
    }

    public static abstract class LifecycleListener {
    }

    public static void lifecycleListener(LifecycleListener listener) {
        // XXX dead ?
    }

    public static void notifyOnData() {
        lifecycleListener();
    }

    /**
     * Creates the content view which is inflated from
     * <code>layoutId</code> layout file.
     */
    private View createTwsContentView(int layoutId) {
        // When the toolbar or bottom menu is needed, the root layout is inflated, its header stub
        // filled, and then layoutId is inflated into the root's content stub; otherwise layoutId
        // is inflated on its own with no parent.
        View twsContentView;

        if (canShowBottomOrInsertTitleNavMenu()) {
            twsContentView = inflateTwsContentView();
            initializeTwsToolbar(twsContentView, m_featureWindowTitleInsertion);

            inflateContentView(layoutId, twsContentView);
        } else {
            twsContentView = getLayoutInflater().inflate(layoutId, null);
        }

        // showTooltip returns early unless supportsTooltips() and casts contentView() to
        // FrameLayout, so tooltips depend on this wrapping.
        return supportsTooltips() ? BaseUIUtil.wrapInLayout(this, twsContentView) : twsContentView;
    }

    private View createTwsContentView(View view, ViewGroup.LayoutParams params) {
        if (canShowBottomOrInsertTitleNavMenu()) {
            final View twsContentView = inflateTwsContentView();
            initializeTwsToolbar(twsContentView, m_featureWindowTitleInsertion);
            // The content stub's own layout params serve as the default when the caller passed
            // none.
            final View contentViewStub = (ViewStub) twsContentView.findViewById(R.id.contentViewStub);
            // On large tablets without wide-screen support the view goes into the R.id.content
            // child of the root; otherwise it goes into the root itself.
            final ViewGroup container = (ViewGroup) (useNarrowScreen() ? twsContentView.findViewById(R.id.content) : twsContentView);
            if (params == null) {
                params = contentViewStub.getLayoutParams();
            }
            // With isImpactBuild the stub's parent view is removed from the container instead of
            // the stub alone, so the caller's view takes the place of that wrapper.
            if (AllowedFeatures.isImpactBuild()) {
                container.removeView((View) contentViewStub.getParent());
            } else {
                container.removeView(contentViewStub);
            }
            if (params != null) {
                container.addView(view, params);
            } else {
                container.addView(view);
            }
            // From here on the root layout, not the caller's view, is the content view that gets
            // returned and stored.
            view = twsContentView;
        }
        return supportsTooltips() ? BaseUIUtil.wrapInLayout(this, view) : view;
    }

    /**
     * Same as {@link #collapseTo(Class, ActivityFinishCallback)} but
     * without {@link ActivityFinishCallback}.
     */
    public void collapseTo(Class activityClass) {
        collapseTo(activityClass, null);
    }

    /**
     * Asks {@link ActivityCollapser} to collapse the activity stack to the given activity.
     *
     * @param activityClass - activity you are going to form your stack related to
     * @param callback      the {@link ActivityFinishCallback} passed to the collapser
     */
    public void collapseTo(Class activityClass, ActivityFinishCallback callback) {
        // The ActivityCollapser singleton finishes activities above the target; the callback is
        // passed through unchanged.
        ActivityCollapser.getInstance().collapseToWithCallback(this, activityClass, callback);
    }

    /**
     * Creates the subscription key once, using the "atws.intent.counter" extra of the
     * {@link Activity#getIntent()} when present.
     */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Built once per activity. For example, an intent without a counter gives
        // SubscriptionKey(name), and one carrying counter 7 gives SubscriptionKey(name, 7).
        // preStartActivityCheck adds a counter to every intent it sees, so two launches of the
        // same class get different keys.
        if (m_subscriptionKey == null) {
            // -1 is the sentinel for "no counter extra", which selects the name-only key.
            final int counter = getIntent().getIntExtra("atws.intent.counter", -1);

            final String name = getClass().getName();
            m_subscriptionKey = counter == -1 ? new BaseSubscription.SubscriptionKey(name) : new BaseSubscription.SubscriptionKey(name, counter);
        }
        return m_subscriptionKey;
    }

    /**
     * Finds the subscription of this activity by its {@link #createSubscriptionKey()}.
     */
    public T locateSubscription() {
        return locateSubscription(createSubscriptionKey());
    }

    @SuppressWarnings("unchecked")
    public T locateSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        // The cast is unchecked because of generic erasure, so a stored subscription of another
        // type only fails where the result is used as T. null is returned when nothing is
        // registered under the key.
        return (T) SubscriptionKeys.locate(subscriptionKey);
    }

    /**
     * Describes the subscription to the specific Tws data which
     * this Activity uses. By default this activity will have no connected
     * subscription.
     */
    @Override
    public BaseSubscription getSubscription() {
        // The default means no subscription; screens that hold data override this.
        return BaseSubscription.EMPTY;
    }

    public boolean bindToLoginSubscription() {
        return true;
    }

    /**
     * Returns TRUE if this Activity should subscribe for the OnResumeEvent.
     */
    public boolean subscribeOnResumeEvent() {
        return true;
    }

    /**
     * Adds the intent counter if missing and returns false when the intent can not be opened.
     */
    private boolean preStartActivityCheck(Intent intent) {
        // Mutates the caller's intent: the counter is added only when absent, so intents that
        // already carry one, such as those from restartActivity, keep theirs.
        final Bundle extras = intent.getExtras();
        if (extras == null || extras.get("atws.intent.counter") == null) {
            intent.putExtra("atws.intent.counter", ActivityUiHost.nextRequestId());
        }
        BaseFyiListLogic.prepareIntent(this, intent);
        // When no activity resolves the intent, a non-fatal exception is reported and false is
        // returned, so the start is skipped silently instead of reaching the platform.
        if (BaseUIUtil.canResolveIntent(intent)) {
            return true;
        }
        Analytics.report(Analytics.Event.EXCEPTION, new IllegalArgumentException("Non-fatal can not open intent"), intent.toString());
        return false;
    }

    @Override
    public void startActivity(final Intent intent) {
        // Every start through this class goes through preStartActivityCheck first.
        if (preStartActivityCheck(intent)) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, int requestCode) {
        if (preStartActivityCheck(intent)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, Bundle bundle) {
        if (preStartActivityCheck(intent)) {
            // Of the three start overrides, only this one consults debouncing, and only when
            // debounceActivityIntents() returns true; a debounced intent is logged and never
            // started.
            if (debounceActivityIntents() && m_intentManager.isDebounced(intent)) {
                Logger2.notice("Skip startActivityForResult due to debounced intent for " + this + " and " + intent);
            } else {
                super.startActivityForResult(intent, requestCode, bundle);
            }
        }
    }

    @Override
    public void setContentView(int layoutId) {
        // The no-title feature must be requested before any content is added to the window, so
        // this runs before the view is built.
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(layoutId);
        // m_contentView keeps the unwrapped view, while the window receives the version that may
        // be wrapped by the navigation menu.
        setContentViewDrawer(m_contentView);
    }

    @Override
    public void setContentView(View view) {
        // Passing null params makes the content stub's layout params the default.
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        requestWindowFeatureNoTitle();
        m_contentView = createTwsContentView(view, params);
        setContentViewDrawer(m_contentView);
    }

    /*
     * Set up tint ( drawable filter ) or/and show image background gradient.
     */
    public Drawable setWindowBackground(int resId) {
        // Same as the two-argument version without the light-theme colour filter.
        return setWindowBackground(resId, false);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Marked first: once set, isKeyDownAllowed ignores the back key and onDestroyLogic skips
        // cleanUpOnCollapse.
        m_states.setSaved();
        logState("onSaveInstanceState()");

        saveInstanceStateInt(outState);

        // Runs before super so the placeholder entry is in the bundle the framework stores.
        addFakeValue(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Puts a placeholder value into the bundle as a workaround.
     */
    public static void addFakeValue(Bundle outState) {
        // A null bundle is ignored; otherwise a fixed key with a fixed non-empty value is added,
        // so the bundle always holds at least one entry.
        if (outState != null)
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Only logs and defers to the framework; the saved flag and saveInstanceStateInt are
        // handled by the single-argument override.
        logState("onSaveInstanceState()");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Static accessor for the helper; returns null for an activity whose onCreate refused
     * creation.
     */
    public static BaseActivityHelper logicOf(BaseActivity a) {
        return a.m_logic;
    }

    @Override
    public boolean privacyMode() {
        // Passes the screen's own value and AppConfig.instance.isPrivacyMode() to
        // Logger2.orDefault; m_privacyMode is null until onCreate or privacyMode(boolean) sets it.
        return Logger2.orDefault(m_privacyMode, AppConfig.instance.isPrivacyMode());
    }

    @Override
    public void privacyMode(boolean val) {
        // Stores the value only; togglePrivacyMode is the path that also updates the toggles and
        // broadcasts the change.
        m_privacyMode = val;
    }

    /**
     * Called before onCreateGuarded and before super.onCreate(...)
     * <p>
     * Child could do some initialization here, to be used in onCreateDialog and other
     * activity setup methods.
     */
    public void preOnCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Called from onCreate method if activity shouldn't be destroyed.
     * Child of this class should override this method to provide necessary initialization.
     */
    public abstract void onCreateGuarded(Bundle savedInstanceState);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The language is applied before the title and any views are resolved, so resources load
        // in the selected language.
        LanguageManager.onActivityCreate(this);
        try {
            // labelRes 0 means the manifest entry has no label resource, and the title is then
            // left as it is.
            final int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
            if (labelRes != 0) {
                setTitle(labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.exception("Activity title resolution failed.", e);
        }
        // The theme has to be applied before super.onCreate and before any layout is inflated; the
        // values are recorded so onResume can detect a later change.
        if (supportsTheming()) {
            m_lastSetTheme = getThemeId();
            m_lastSetThemeOverlays = ThemeUtil.getThemeCodes();
            setTheme(m_lastSetTheme);
        }
        m_lastShowLegacyMenu = AppConfig.instance.isShowLegacyMenu();
        logState("onCreate(" + (savedInstanceState == null ? "null" : "savedInstanceState") + ")");

        // super.onCreate(...) has to be called exactly once, even on failure
        boolean superCalled = false;
        try {
            // Runs before both the allowance check and super.onCreate, so it also runs for screens
            // that are then refused.
            preOnCreateGuarded(savedInstanceState);
            final Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("atws.contractdetails.data")) {
                m_csParcelable = ContractSelectedParcelable.fromBundle(extras);
            }
            // The argument true is passed only here; saveInstanceStateInt and
            // onRestoreInstanceState pass false. By default the value is ignored.
            final boolean allowedToCreate = allowedToCreate(true);
            // Evaluated only when creation is allowed, so the root screen limit is not checked for
            // screens that are refused anyway.
            final boolean canOpenScreen = allowedToCreate && RootActivity.canOpenScreen(this);
            if (allowedToCreate && canOpenScreen) {
                m_states.setCreated();
            }
            // Called before the branches because finish() and forceFinish below need a created
            // activity; superCalled keeps the finally block from calling it a second time.
            super.onCreate(savedInstanceState);
            superCalled = true;
            // Refused path. On an incorrect startup the screen finishes and tries to restart the
            // launcher, flagging the restart or calling the finishedOnIncorrectStartup hook.
            // Otherwise collapse cleanup runs if the collapser handles this activity, and the
            // screen is force-finished.
            if (!allowedToCreate) {
                if (!isCollapsing())
                    Logger2.notice("onCreate: not allowed to create: " + this);
                if (IncorrectStartupHandler.isIncorrectStartup()) {
                    finish();
                    if (ActivityCollapser.restartIfPossible(this, PlatformLauncher.launcherClass())) {
                        IncorrectStartupHandler.setRestartScheduled(true);
                    } else {
                        finishedOnIncorrectStartup();
                    }
                } else {
                    cleanUpOnCollapseIfNeeded(true);
                    UiHelper.forceFinish(this);
                }
            } else if (!canOpenScreen) {
                // Screen limit reached: a toast is shown and the screen finishes without a helper,
                // RoRw logic or onCreateGuarded.
                showScreensLimitReached();
                finish();
            } else {
                final Intent intent = getIntent();
                final Bundle intentExtras = intent != null ? intent.getExtras() : null;
                if (intentExtras != null) {
                    m_transparent = intentExtras.getBoolean("atws.activity.transparent", false);
                    m_openInRoot = intentExtras.getBoolean("open_in_root", false);
                }
                // The helper is created before onCreateGuarded, so subclass setup and its
                // setContentView call, which asks the helper for the navigation menu, can use it.
                m_logic = createBaseActivityLogic(createActivityInterface());
                m_roRwSwitchLogic = createRoRwSwitchLogic();
                logState("onCreateGuarded()");
                onCreateGuarded(savedInstanceState);
                setupImportanceForAutofill();
                // Runs after onCreateGuarded because the toolbars are only collected when
                // onCreateGuarded calls setContentView.
                setupNavigationViewClickListener();
                initImpactTradeLaunchpadFAB(R.id.tradeLaunchpadFAB);
                // hotKeyManagerFailed is static in BaseUIUtil, so the first failure disables debug
                // hot keys for all later screens as well.
                if (!BaseUIUtil.hotKeyManagerFailed) {
                    try {
                        DebugHotKeyManager.attach(this);
                    } catch (Exception e) {
                        BaseUIUtil.hotKeyManagerFailed = true;
                        Logger2.exception("PrivateHotKeyManager access error: " + e, e);
                    }
                }
                // On recreation the saved config value is compared with the current config. For
                // example, saved false and config now true gives a mismatch, so both fields become
                // true. When they match, the screen's own saved mode is restored, defaulting to
                // the config value.
                if (savedInstanceState != null) {
                    if ((m_privacyModeFromConfig = savedInstanceState.getBoolean(PRIVACY_MODE_FROM_CONFIG, AppConfig.instance.isPrivacyMode())) != AppConfig.instance.isPrivacyMode()) {
                        m_privacyModeFromConfig = m_privacyMode = AppConfig.instance.isPrivacyMode();
                    } else {
                        m_privacyMode = savedInstanceState.getBoolean(PRIVACY_MODE, AppConfig.instance.isPrivacyMode());
                    }
                } else {
                    // On a fresh start both the screen mode and the snapshot take the current
                    // config value.
                    m_privacyMode = m_privacyModeFromConfig = AppConfig.instance.isPrivacyMode();
                }
                // The customer effort score prompt is considered only on a fresh start, never on
                // recreation after a configuration change or process restore.
                if (savedInstanceState == null && canShowNavigationCes()) {
                    CustomerEffortScoreManager.INSTANCE.showIfNeeded(getSupportFragmentManager());
                }
            }
            // Reset on every create, whichever branch ran.
            s_allowedToShow = true;
            // A CLEAR_TOP launch clears the older instances of this class, so subscriptions
            // registered under other keys of the same class are destroyed too.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                Logger2.log("BaseActivity.onCreate with FLAG_ACTIVITY_CLEAR_TOP. destroying all other SameClassSubscriptions on " + this, true);
                SubscriptionKeys.destroySameClassSubscriptions(createSubscriptionKey());
            }
        } catch (InflateException e) {
            // An inflate failure is shown to the user as a dialog and the screen finishes; the
            // finally block still makes sure super.onCreate has run.
            Logger2.exception("Low memory : " + e, e);
            BaseUIUtil.createDialogBuilder(this).setTitle("Error").setMessage("Low memory. Please restart application.").create().show();
            finish();
        } catch (Throwable t) {
            // Any other failure is logged and swallowed; the activity keeps whatever state was set
            // before the failure.
            Logger2.exception("Error in onCreate() on " + this + " : " + t, t);
        } finally {
            if (!superCalled) {
                super.onCreate(savedInstanceState);
            }
        }
        // Runs on every path, including refused ones, and is matched by the decrement in finalize.
        updateCounterAndLog(true);
    }

    /**
     * Called from onResume method; {@link #onResumeGuarded()} is called only if activity is allowed to show.
     */
    @Override
    public final void onResume() {
        LanguageManager.onActivityResume(this);
        getWindow().getDecorView().setLayoutDirection(LanguageManager.getLayoutDirection());
        // onPause adds FLAG_SECURE and this clears it, so the window content is protected from
        // screenshots and the recents thumbnail only while the screen is not resumed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        m_states.setResumed();
        logState("onResume()");
        logMemory("resume");
        super.onResume();

        // Recreates when the theme id or overlay codes changed while the screen was away, for
        // example after the theme setting changed elsewhere; NavMenuBlankActivity is excluded. The
        // rest of onResume still runs on this instance.
        if (supportsTheming() &&
                (m_lastSetTheme != getThemeId() || !m_lastSetThemeOverlays.equals(ThemeUtil.getThemeCodes())) && !(this instanceof NavMenuBlankActivity)) {
            AppConfigPreferences.applyThemeSetting(this);
            recreate();
        } else if (m_lastShowLegacyMenu != AppConfig.instance.isShowLegacyMenu()) {
            recreate();
        }
        // When showing is not allowed, onResumeGuarded and root tracking are skipped, collapse
        // cleanup runs if the collapser handles this screen, and the activity is force-finished.
        if (allowedToShow()) {
            onResumeGuarded();

            RootActivity.trackActivity(this);
        } else {
            if (!isCollapsing())
                Logger2.notice("onResume: not allowed to show: " + this);
            cleanUpOnCollapseIfNeeded(false);
            UiHelper.forceFinish(this);
        }

        s_allowedToShow = true;

        // If the privacy setting changed in the config while this screen was in the background,
        // the screen's own mode is reset to the new config value before the toggles are set up.
        if (m_privacyModeFromConfig != AppConfig.instance.isPrivacyMode()) {
            m_privacyMode = m_privacyModeFromConfig = AppConfig.instance.isPrivacyMode();
        }
        setupPrivacyMode();
        // Sent after setupPrivacyMode so text views pick up the final mode.
        PrivacyModeTextView.sendBroadcast(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (m_onActivityResultEntered) {
            Logger2.notice("invalid onActivityResult() call - children of BaseActivity should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        logState("onActivityResult()");
        // An OK order-submit result must carry result data; its ORDER_SUBMIT_EXTRA string becomes
        // the snackbar's second line.
        if (requestCode == RequestCodes.ORDER_SUBMIT_REQUEST && resultCode == Activity.RESULT_OK) {
            showOrderSubmitSnackbar(resultData.getStringExtra(ORDER_SUBMIT_EXTRA));
        } else if (requestCode == RequestCodes.BOTTOM_NAV_MENU_REQUEST && resultCode == Activity.RESULT_OK) {
            refreshBottomNavMenuIfNeeded();
        }
        // The guarded hook runs before super, so fragments receive the result after the activity
        // has handled it.
        onActivityResultGuarded(requestCode, resultCode, resultData);
        super.onActivityResult(requestCode, resultCode, resultData);
        m_onActivityResultEntered = false;
    }

    public void onActivityResultGuarded(int requestCode, int resultCode, Intent resultData) {
    }

    public void passActivityResult(ActivityCollapser.CollapseResult result) {
        // Replays a result delivered by the collapser through the same guarded path, so it is
        // dropped if another onActivityResult is still in progress.
        onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
    }

    public void beforeThreeDotMenuAction() {
    }

    /**
     * Returns true if the activity collapser handles this activity.
     */
    public boolean collapsingToActivity() {
        // Returns true when the collapser handles this activity during a collapse; used to decide
        // whether collapse cleanup runs.
        return ActivityCollapser.getInstance().handleCollapse(this);
    }

    @Override
    public void onPause() {
        // The secure flag is set on pause so the app's content is hidden in the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        logState("onPause(isFinishing=" + isFinishing() + ")");
        m_states.setPaused();
        // The helper is told on every pause, not only when the screen is being destroyed.
        if (m_logic != null) {
            m_logic.onDestroyActivity();
        }
        // When not finishing, the save path runs with a throwaway bundle so its side effects
        // (reopening the root, the guarded save hook and the helper's pause) happen on every pause
        // even if the system never saves state.
        if (!isFinishing()) {
            saveInstanceStateInt(new Bundle());
        }

        // Runs after the reopenRoot call made inside saveInstanceStateInt above.
        RootActivity.restoreRoot();

        super.onPause();
        logMemory("pause");
        // A finishing screen releases its helper and subscription here rather than waiting for
        // onDestroy; the flag turns the later call from onDestroy into a no-op.
        if (isFinishing()) {
            onDestroyLogic();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        // m_PiPmodeClosed is set by onStop and cleared in onResumeGuarded. Leaving
        // picture-in-picture after onStop means the window was dismissed; leaving it while still
        // started means it was expanded back to full screen.
        if (m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithDismiss();
        } else if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
            onPipModeCloseWithExpand();
        }
    }

    public void onPipModeCloseWithExpand() {

    }

    public void onPipModeCloseWithDismiss() {

    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (m_logic != null) {
            // The helper's onStart hook runs on post-resume, after onResume and any
            // onResumeGuarded work have finished.
            m_logic.onStart();
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Decrements the living-instance count when the object is garbage-collected.
        updateCounterAndLog(false);
        super.finalize();
    }

    private void updateCounterAndLog(boolean increment) {
        final ComponentName componentName = getComponentName();
        if (increment) {
            // compute is atomic on the concurrent map. The first instance of a component stores 1,
            // and the fourth and later ones log the count.
            final Integer newCounter = s_map.compute(componentName, (k, counter) -> (counter == null ? 0 : counter) + 1);
            if (newCounter > 3) {
                Logger2.info("" + componentName + " has " + newCounter + " instances");
            }
        } else {
            // Decrements only an existing entry and never below zero; a component with no entry
            // stays absent.
            s_map.computeIfPresent(componentName, (k, counter) -> counter > 0 ? counter - 1 : counter);
        }
    }

    public void onDestroyGuarded() {
    }

    public void cleanUpOnCollapse(boolean backdoorScreen) {
        // Nothing happens when no subscription is registered under this activity's key.
        final T subscription = locateSubscription();
        if (subscription != null) {
            subscription.cleanUpOnCollapse(backdoorScreen);
        }
    }

    /**
     * If collapsing is detected {@link #cleanUpOnCollapse(boolean)} is called.
     */
    private void cleanUpOnCollapseIfNeeded(boolean backdoorScreen) {
        // Cleanup is tied to an active collapse; the backdoorScreen flag is passed through as
        // given.
        if (collapsingToActivity()) {
            cleanUpOnCollapse(backdoorScreen);
        }
    }

    public BaseActivityHelper.ActivityCallbacks createActivityInterface() {
        // Subclasses may override to give the helper a different callback object.
        return new ActivityInterfaceImpl();
    }

    /**
     * Creates the Impact or the Tws variant of the activity logic.
     */
    public BaseActivityHelper createBaseActivityLogic(BaseActivityHelper.ActivityCallbacks ai) {
        // The build type decides the helper class: ImpactActivityHelper for isImpactBuild,
        // ActionsLoader otherwise.
        if (AllowedFeatures.isImpactBuild()) {
            return new ImpactActivityHelper(ai);
        } else {
            return new ActionsLoader(ai);
        }
    }

    public RoRwSwitchLogic2 createRoRwSwitchLogic() {
        return new RoRwSwitchLogic2(this);
    }

    private void onDestroyLogic() {
        // Guard for the two callers, onPause while finishing and onDestroy.
        if (m_logicDestroyed) {
            return;
        }
        m_logicDestroyed = true;
        logState("onDestroyLogic()");

        try {
            if (m_logic != null) {
                // onDestroyGuarded runs before the helper is destroyed, so subclass teardown can
                // still use it; both run only for screens that got a helper.
                onDestroyGuarded();
                m_logic.onDestroy();
            }
            if (m_roRwSwitchLogic != null) {
                m_roRwSwitchLogic.destroy();
            }
            // Collapse cleanup is skipped once state was saved, since a saved screen may be
            // recreated and need its subscription.
            if (!m_states.isSaved()) {
                cleanUpOnCollapse(true);
            }
            // The subscription is destroyed only for a finishing screen. A screen destroyed for
            // recreation keeps it, because the new instance receives the same intent counter and
            // so builds the same key.
            if (isFinishing()) {
                if (m_subscriptionKey != null) {
                    SubscriptionKeys.destroy(m_subscriptionKey);
                }
            }
        } catch (Throwable t) {
            Logger2.exception("Error in onDestroyLogic() on " + this + " : " + t, t);
        }
    }

    @Override
    public void onDestroy() {
        logState("onDestroy()");
        // super.onDestroy runs first; onDestroyLogic is a no-op if onPause already ran it while
        // finishing.
        super.onDestroy();
        m_states.setDestroyed();
        onDestroyLogic();
        m_feedbackLogic = null;
        if (m_contentView != null) {
            // Cursor and focus are disabled on the retained view tree of the destroyed screen.
            BaseUIUtil.disableCursorAndFocus(m_contentView);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * SPECIAL CASE: this method is called even when allowedToShow() == false
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        logState("onConfigurationChanged()");

        // The framework is always told about the change; only the subclass hook depends on
        // allowedToShow.
        super.onConfigurationChanged(newConfig);
        if (allowedToShow()) {
            onConfigurationChangeGuarded(newConfig);
        } else {
            Logger2.log("onConfiguartionChanged is ignored since allowedToShow() is false", true);
        }
    }

    public void onConfigurationChangeGuarded(Configuration newConfig) {
        // When a subclass enables it, a one-shot layout listener is attached to the content view.
        // It removes itself on the first layout after the change and then reports the new bounds
        // to onLayoutChanged.
        if (allowOnLayoutChanged()) {
            final View content = contentView();
            if (content != null) {
                content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int newLeft, int newTop, int newRight, int newBottom) {
                        content.removeOnLayoutChangeListener(this);
                        onLayoutChanged(v, left, top, right, bottom, newLeft, newTop, newRight, newBottom);
                    }
                });
            }
        }
    }

    /**
     * Off by default, so onLayoutChanged is never called unless a subclass returns true here.
     */
    public boolean allowOnLayoutChanged() {
        return false;
    }

    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int newLeft, int newTop, int newRight, int newBottom) {
    }

    /**
     * Standard method from Activity.
     */
    @Override
    public void onLowMemory() {
        logState("onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // The state mask is included so memory pressure can be matched to the lifecycle state of
        // each screen.
        logState("onTrimMemory(level=" + level + ") states=" + states());
        super.onTrimMemory(level);
    }

    /**
     * SPECIAL CASE: this method is called even when allowedToShow() == false
     */
    @Override
    public final void onNewIntent(Intent intent) {
        logState("onNewIntent()");
        super.onNewIntent(intent);
        // The framework always sees the intent; the subclass hook only runs when showing is
        // allowed.
        if (allowedToShow()) {
            onNewIntentGuarded(intent);
        } else {
            Logger2.log("onNewIntent is ignored since allowedToShow() is false", true);
        }
    }

    public void onNewIntentGuarded(Intent intent) {
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The framework prepares the dialog first, then the helper may adjust it.
        super.onPrepareDialog(id, dialog, args);
        if (m_logic != null) {
            m_logic.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage results are handled here and not passed to super. A denial resets the
        // dialog-dismissed flag and shows a toast, and the hook is told the result either way.
        // Other request codes go to super.
        if (requestCode == PermissionsManager.storageRequestCode) {
            boolean granted = PermissionsManager.isStorageGranted(permissions, grantResults);
            if (!granted) {
                PermissionsManager.setStorageDialogDismissed(false);
                Toast.makeText(this, ResourceStrings.getString(R.string.PERMISSIONS_WERE_NOT_GRANTED), Toast.LENGTH_LONG).show();
            }
            onStoragePermissionsChanged(granted);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onStoragePermissionsChanged(boolean isGranted) {
    }

    /**
     * SPECIAL CASE: this method is called even when allowedToShow() == false
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        logState("onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        // Uses the non-synchronous check (false), unlike onCreate.
        if (allowedToCreate(false)) {
            onRestoreInstanceStateGuarded(savedInstanceState);
        } else {
            if (!isCollapsing())
                Logger2.notice("restoreInstanceStateInt: not allowed to create: " + this);
        }
    }

    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        // Hands the saved bundle to the feedback prompt, creating the prompt if needed; overrides
        // should call super to keep that state.
        getOrCreateFeedbackLogic().onCreateFeedback(savedInstanceState);
    }

    /**
     * SPECIAL CASE: this method is called even when allowedToShow() == false
     */
    public void saveInstanceStateInt(Bundle outState) {
        if (allowedToCreate(false)) {
            RootActivity.reopenRoot();
            onSaveInstanceStateGuarded(outState);
            if (m_logic != null) {
                m_logic.onPauseActivity();
            }
            outState.putBoolean(PRIVACY_MODE_FROM_CONFIG, m_privacyModeFromConfig);
            if (m_privacyMode != null)
                outState.putBoolean(PRIVACY_MODE, m_privacyMode);
        } else {
            if (!isCollapsing())
                Logger2.notice("saveInstanceStateInt: not allowed to create: " + this);
        }
    }

    public void onSaveInstanceStateGuarded(Bundle outState) {
        // Stores the feedback prompt's state in the bundle, creating the prompt on first use.
        getOrCreateFeedbackLogic().onResumeFeedback(outState);
    }

    @Override
    public void onStart() {
        logState("onStart()");
        super.onStart();
        // The search listener is reattached on each start, so a replaced getSearchClickListener
        // takes effect after the next start.
        setupSearchClickListener();
        getOrCreateFeedbackLogic().scheduleFeedbackCheck();
    }

    @Override
    public void onStop() {
        logState("onStop() saved=" + states().isSaved());
        // Set before super.onStop so a picture-in-picture change that arrives after stopping is
        // treated as a dismissal.
        m_PiPmodeClosed = true;
        super.onStop();
    }

    public void onResumeGuarded() {
        // Subclasses should call super so the helper resumes, the picture-in-picture flag is reset
        // and the startup mode is applied.
        if (m_logic != null) {
            m_logic.onResumeActivity();
        }
        m_PiPmodeClosed = false;
        if (isHandleStartupMode()) {
            handleStartupMode(AppStartupParamsMgr.currentStartupMode());
        }

    }

    public boolean isHandleStartupMode() {
        return true;
    }

    public void handleStartupMode(AppStartupParamsMgr.StartupMode mode) {
        // A null mode or a mode without a login mode does nothing. DROP_TO_WELCOME, or
        // LOGIN_REQUIRED without authorization, collapses to the login target. NO_LOGIN_REQUIRED,
        // or LOGIN_REQUIRED with authorization, proceeds in that mode. Any other login mode is
        // ignored.
        final AppStartupParamsMgr.LoginMode loginMode = mode != null ? mode.loginMode() : null;
        if (loginMode != null) {
            if (((loginMode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME) || (loginMode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && !ConnectionController.getInstance().isAuthorizedFlag()))) {
                ActivityCollapser.getInstance().collapseTo(this, NavigationHub.getLaunchIntents().loginTarget());
            } else if (loginMode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED || (loginMode == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && ConnectionController.getInstance().isAuthorizedFlag())) {
                Logger2.log(mode + ".proceedInMode(...)", true);
                mode.proceedInMode(this);
            }
        }
    }

    public boolean hasBulletins() {
        // True only when a helper exists and reports a pending auto-login.
        return m_logic != null && m_logic.isAutoLoginPending();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (m_logic != null) {
            // The helper gets first chance at every id; the dialog for id 93 is remembered so it
            // can be dismissed during an account switch. With no helper, or a null result, the
            // framework's own dialog creation is used.
            dialog = m_logic.createDialogWithArgs(id, args);
            if (id == 93) {
                m_paperAccountDisclaimerDialog = dialog;
            }
        }
        return dialog != null ? dialog : super.onCreateDialog(id, args);

    }

    /**
     * Opens the orders page from the order submitted snackbar.
     */
    public void orderSubmitSnackbarAction() {
        final Intent startTradesTabIntent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS).setOpenInRoot(false).setTransparent(false).toIntent(this);
        // setFlags replaces any flags the builder set with CLEAR_TOP alone; the start then goes
        // through preStartActivityCheck like any other.
        startTradesTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startTradesTabIntent);
    }

    public void dismissPageConfigurationDialog() {
        // Removes the dialog that onPageConfigMenuClick and onCreateOptionsMenu show with the same
        // id.
        removeDialog(82);
    }

    public void logState(String message) {
        message = ACTIVITY_STATE_PREFIX + "(" + this + ")." + message;
        // Before the app is ready, the message goes to android.util.Log with tag "aTws" instead of
        // Logger2.
        if (TwsApp.isReady()) {
            Logger2.log(message, true);
        } else {
            Log.i("aTws", message);
        }
    }

    @Override
    public void onUserLeaveHint() {
        logState("onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    /**
     * Child classes could override this method to skip reporting resume to the platform.
     */
    public boolean reportResumeToPlatform() {
        return true;
    }

    @Override
    public BaseActivityHelper baseLogic() {
        return m_logic;
    }

    public PlatformReadyWaiter serviceHelper() {
        // null when the screen has no helper.
        return (m_logic != null) ? m_logic.getStateHolder() : null;
    }

    @Override
    public TwsPlatformImpl service() {
        // Without a helper it falls back to the platform's required instance instead of returning
        // null.
        return (m_logic != null) ? m_logic.getService() : TwsPlatformImpl.requireInstance();
    }

    @Override
    public RoRwSwitchLogic2 roRwSwitchLogic() {
        // Created only on the accepted path of onCreate, so this throws on a refused activity;
        // showSmsToLorvaViaBottomSheet calls it.
        if (m_roRwSwitchLogic == null) {
            throw new IllegalStateException("RoRw switch logic was not initialized");
        }
        return m_roRwSwitchLogic;
    }

    public boolean allowedToShow() {
        // The static flag can veto every screen at once before the per-activity check in UiHelper
        // runs.
        if (!s_allowedToShow) {
            return false;
        }
        return UiHelper.allowedToShow(this);
    }

    /**
     * By default the same as {@link #allowedToShow()}.
     */
    public boolean allowedToCreate(boolean sync) {
        // Ignores sync by default; overrides may use it to tell the create call (true) from the
        // save and restore calls (false).
        return allowedToShow();
    }

    @Override
    public Activity activity() {
        return this;
    }

    /**
     * Decodes the image scaled for the screen size, then crops it to the screen's aspect ratio; a
     * 1080x1920 display gives a ratio of 0.5625. The filter is added only for light themes, and
     * the drawable is set as the window background and returned.
     */
    public Drawable setWindowBackground(int bgResId, boolean showGradient) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Drawable drawable;
        Bitmap bgImage = BaseUIUtil.decodeSampledResource(getResources(), bgResId, metrics.widthPixels, metrics.heightPixels);
        final Bitmap bgCroppedImage = BaseUIUtil.cropBitmapToRatio(bgImage, (double) metrics.widthPixels / metrics.heightPixels);
        // The source bitmap is recycled only when cropping produced a new one; if the same bitmap
        // came back, the drawable still needs it.
        if (bgImage != bgCroppedImage) {
            bgImage.recycle();
        }
        drawable = new BitmapDrawable(getResources(), bgCroppedImage);

        if (showGradient && !ThemeUtil.isDarkTheme(this)) {
            drawable.setColorFilter(ResourceStrings.getColor(R.color.lorvavia_white_bg_filter), PorterDuff.Mode.SRC_OVER);
        }
        // Set up background drawable ( tint it etc )
        getWindow().setBackgroundDrawable(drawable);

        return drawable;
    }

    public View contentView() {
        return m_contentView;
    }

    public View findViewByIdFromContentRoot(int id) {
        // Returns null before setContentView has been called.
        return m_contentView == null ? null : m_contentView.findViewById(id);
    }

    public ViewGroup inflate(int id) {
        // Inflated without a parent, so the layout's root layout_ attributes are not applied until
        // the view is added somewhere.
        return (ViewGroup)getLayoutInflater().inflate(id, null);
    }

    public boolean inPortraitNow() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ActivityStateMask states() {
        return m_states;
    }

    @Override
    public void finish() {
        logState("finish()");
        // The finishing state is marked before the framework starts finishing.
        m_states.setFinishing();
        super.finish();
    }

    @Override
    public void onAttachedToWindow() {
        logState("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        logState("onAttachFragment() " + fragment);
        super.onAttachFragment(fragment);
    }

    /**
     * Provide ContractSelectedParcelable instance which is retrieved from intent extras.
     */
    @Override
    public ContractSelectedParcelable getOptionalInfo() {
        return m_csParcelable;
    }

    @Override
    public void checkFeatureIntro() {
        // The FYI handler gets priority; the feature intro is checked only when it showed nothing.
        if (!displayIBotIfNeeded()) {
            FeatureIntroManager.instance.checkIntro(this, getIntent());
        }
    }

    @Override
    public boolean allowFeatureIntro() {
        return true;
    }

    @Override
    public boolean installFifthClick() {
        final AppConfig config = AppConfig.instance;
        // The fifth-click debug entry is installed only when debug keys are on; a null config
        // counts as off.
        return config != null && config.isDebugKeys();
    }

    public boolean allowShowNavMenu() {
        return AllowedFeatures.isImpactBuild() || AppConfig.instance.isShowLegacyMenu();
    }

    public View wrapContentPanelIfNeeded(View contentPane) {
        // Screens without a helper, and screens where the menu is not allowed, get their content
        // back unwrapped.
        return allowShowNavMenu() && m_logic != null ? m_logic.createNavMenu(contentPane, this) : contentPane;
    }

    public void setContentViewDrawer(View drawerView) {
        // Calls the framework's setContentView directly; calling this class's override would
        // rebuild and wrap the view again.
        super.setContentView(wrapContentPanelIfNeeded(drawerView));
    }

    /*
     * Override it if new theme should be installed.
     */
    public int getThemeId() {
        return ThemeUtil.resolveThemeStyle(this);
    }

    @Override
    public void setTheme(int resId) {
        // The cache is cleared before the theme changes so no colour from the old theme survives.
        m_colorMap.clear();
        super.setTheme(resId);
        ThemeUtil.applyThemes(getTheme());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (title != null) {
            for (TwsToolbar twsToolbar : m_twsToolbar) {
                if (twsToolbar != null) {
                    twsToolbar.setTitleText(title.toString());
                }
            }
        }
    }

    public boolean supportsTheming() {
        // With false, onCreate skips setTheme and onResume never recreates for a theme change.
        return false;
    }

    public void setDarkTheme() {
        setTheme(R.style.Theme_AppCompat_NoActionBar);
    }

    @Override
    public Integer getColorFromCache(int colorId) {
        return m_colorMap.get(colorId);
    }

    @Override
    public void saveColorToCache(int colorId, int value) {
        m_colorMap.put(colorId, value);
    }

    public boolean supportsTooltips() {
        return false;
    }

    /**
     * @return a reference to a layout resource defining the content of the window title
     */
    public int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    public TwsToolbar getTwsToolbar() {
        // The first toolbar (the source one in a collapsing header) or null when none was found.
        return m_twsToolbar.isEmpty() ? null : m_twsToolbar.get(0);
    }

    public List<TwsToolbar> getTwsToolbars() {
        // Returns the live list, so callers see toolbars added later by setContentView.
        return m_twsToolbar;
    }

    public TwsCollapsingLayout getTwsToolbarCollapser() {
        return m_twsToolbarCollapser;
    }

    /**
     * Returns <code>true</code> if this <code>Activity</code> shows the bottom navigation menu
     */
    public boolean isFeatureBottomNavMenu() {
        return NavigationMenuHandler.isNavigable(this);
    }

    /**
     * Allows hiding of the default custom window title.
     * In order to disable custom window title (TwsToolbar) use {@code false} as {@code newValue}.
     */
    public void isFeatureWindowTitle(boolean newValue) {
        // Read by setContentView, so changing it afterwards does not affect views already built.
        m_featureWindowTitleInsertion = newValue;
    }

    /**
     * Sets <code>fullscreen</code> mode (no window title)
     */
    public void setFeatureFullscreen() {
        // Must be called before setContentView; it also makes setContentView skip the toolbar root
        // and the second feature request.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_featureFullscreen = true;
    }

    /**
     * Same as {@link #setFeatureFullscreen()}.
     */
    @Deprecated
    public void setFullscreen() {
        setFeatureFullscreen();
    }

    /**
     * Selects the root layout in inflateTwsContentView; each value has a separate layout for large
     * tablets without wide-screen support.
     */
    public enum ContainerType {
        /**
         * Linear root layout.
         */
        LINEAR_LAYOUT,
        /**
         * Coordinator root layout.
         */
        COORDINATOR_LAYOUT,
        /**
         * Impact root layout.
         */
        IMPACT
    }

    /**
     * ContainerType specifies what root layout should be used.
     */
    public void setRootContainerType(ContainerType type) {
        m_rootContainerType = type;
    }

    /**
     * Inflates defined layout {@link #customTitleLayoutId()} or remove related ViewStub from ViewHierarchy.
     */
    private void initializeTwsToolbar(final View twsContentView, boolean featureWindowTitleEnabled) {
        // Roots without a header stub only produce a warning and end up with no toolbars.
        final ViewStub headerViewStub = (ViewStub)twsContentView.findViewById(R.id.headerViewStub);

        if (headerViewStub != null) {

            if (featureWindowTitleEnabled) {

                // The layout from customTitleLayoutId replaces the stub, so overriding that method
                // changes the header of a screen.
                headerViewStub.setLayoutResource(customTitleLayoutId());

                View headerView = headerViewStub.inflate();

                // Cleared before refilling so a repeated setContentView does not keep toolbars
                // from the previous layout.
                m_twsToolbar.clear();
                final View collapsingLayout = headerView.findViewById(R.id.collapsingHeader);
                if (collapsingLayout != null) {
                    // A collapsing header contributes its source and target toolbars in that
                    // order; a missing one is skipped.
                    final int[] twsToolbarsId = { R.id.source, R.id.target };
                    for (int i = 0; i < twsToolbarsId.length; i++) {
                        final TwsToolbar twsToolbar = (TwsToolbar)headerView.findViewById(twsToolbarsId[i]);
                        if (twsToolbar != null) {
                            m_twsToolbar.add(twsToolbar);
                        }
                    }

                    // The collapsing view is cast to TwsCollapsingLayout, so a custom header using
                    // this id must be one.
                    m_twsToolbarCollapser = (TwsCollapsingLayout)collapsingLayout;
                } else if (headerView instanceof TwsToolbar) {
                    final TwsToolbar twsToolbar = (TwsToolbar)headerView;
                    m_twsToolbar.add(twsToolbar);
                } else {
                    Logger2.error("Custom window title is not a TwsToolbar.");
                }
            } else {
                // With the title disabled the stub is removed, which requires the root to be a
                // ViewGroup.
                final ViewGroup content = (ViewGroup)twsContentView;
                content.removeView(headerViewStub);
            }
        } else {
            Logger2.warn("HeaderViewStub wasn't find in twsContentView in initializeTwsToolbar(...).");
        }
    }

    public void inflateContentView(int layoutId, View twsContentView) {
        // twsContentView must contain R.id.contentViewStub; the layout replaces that stub in
        // place. Public so subclasses can change how content is inserted.
        ViewStub contentViewStub = (ViewStub)twsContentView.findViewById(R.id.contentViewStub);
        contentViewStub.setLayoutResource(layoutId);
        contentViewStub.inflate();
    }

    private View inflateTwsContentView() {
        // The impact logo layout is chosen only for the linear container when the narrow layout
        // does not apply.
        final boolean showImpactLogo = AllowedFeatures.isImpactBuild();
        int rootLayoutId = R.layout.tws_root;

        switch (m_rootContainerType) {
            case LINEAR_LAYOUT:
                // The narrow layout takes precedence: on a large tablet a linear container uses
                // tws_root_max_width even when isImpactBuild is true. Likewise a coordinator
                // container there gets tws_root_max_width_coordinatorlayout.
                if (useNarrowScreen()) {
                    rootLayoutId = R.layout.tws_root_max_width;
                } else if (showImpactLogo) {
                    rootLayoutId = R.layout.tws_root_impact;
                }
                break;
            case COORDINATOR_LAYOUT:
                rootLayoutId = useNarrowScreen() ? R.layout.tws_root_max_width_coordinatorlayout : R.layout.tws_root_coordinatorlayout;
                break;
            case IMPACT:
                rootLayoutId = useNarrowScreen() ? R.layout.impact_root_layout_max_width : R.layout.impact_root_layout;
                break;
            default:
                // Every current constant has its own case, so this fallback only runs for a
                // constant added later; it behaves like LINEAR_LAYOUT.
                Logger2.warn("Unknown root container type (" + m_rootContainerType + ") is in use. Using LinearLayout for fallback.");
                if (useNarrowScreen()) {
                    rootLayoutId = R.layout.tws_root_max_width;
                } else if (showImpactLogo) {
                    rootLayoutId = R.layout.tws_root_impact;
                }
        }

        return getLayoutInflater().inflate(rootLayoutId, null);
    }

    private boolean useNarrowScreen() {
        // True only on large tablets for screens that keep supportsWideScreen false.
        return !supportsWideScreen() && BaseUIUtil.isLargeTablet(this);
    }

    /**
     * When false, the content is shown with limited width on large tablets
     */
    public boolean supportsWideScreen() {
        return false;
    }

    private void requestWindowFeatureNoTitle() {
        // Skipped when setFeatureFullscreen has already requested the feature.
        if (!m_featureFullscreen) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Shows navigation menu view only when it should be shown
     */
    public boolean canShowBottomOrInsertTitleNavMenu() {
        // Fullscreen always disables the root wrapping. Otherwise the title insertion or a
        // navigable bottom menu is enough; with the title off and no bottom menu, the layout is
        // used bare.
        return !m_featureFullscreen && (m_featureWindowTitleInsertion || isFeatureBottomNavMenu());
    }

    public boolean isTransparent() {
        return m_transparent;
    }

    /**
     * if TRUE activity will be opened in root ( instead of simply started )
     */
    public boolean openInRoot() {
        return m_openInRoot;
    }

    public void hidePaperDisclaimerDialogIfNeeded() {
        // Dismisses only a dialog that is showing while an account switch is in progress, then
        // drops the reference so it is not dismissed twice.
        if (m_paperAccountDisclaimerDialog != null && m_paperAccountDisclaimerDialog.isShowing() && ConnectionController.getInstance().isSwitchingAccount()) {
            m_paperAccountDisclaimerDialog.dismiss();
            m_paperAccountDisclaimerDialog = null;
        }
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded() {
        // When the helper does not show the back-to-login dialog, the no-disclaimer hook runs,
        // which by default starts the feature intro through the helper.
        if (m_logic != null && !m_logic.showBackToLoginDialog(this)) {
            onNoPaperAccountDisclaimerDialogNeeded(m_logic);
        }
    }

    /**
     * Called when paper account disclaimer dialog doesn't need showing.
     */
    public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityHelper logic) {
        logic.handleFeatureIntro(this);
    }

    @Override
    public ViewGroup snackBarView() {
        // The snackbar is anchored to the window's content frame.
        return (ViewGroup)findViewById(android.R.id.content);
    }

    @Override
    public void showSnackBar(String message, String submessage, Pair<String, BiConsumer<Snackbar, View>> action, Runnable onDismiss, int duration) {
        final ViewGroup snackBarView = snackBarView();

        if (snackBarView != null) {
            SpannableString finalMessage = new SpannableString(message + (StringUtils.isNotEmpty(submessage) ? "\n" + submessage : ""));
            finalMessage.setSpan(new RelativeSizeSpan(0.9F), message.length(), finalMessage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            final Snackbar snackbar = Snackbar.make(snackBarView, finalMessage, duration);

            if (action != null) {
                // The action callback receives the snackbar itself, so it can dismiss or change
                // it.
                snackbar.setAction(action.first, it -> action.second.accept(snackbar, it));
            }
            if (onDismiss != null) {
                // onDismiss runs for every dismissal event, including the action click and
                // timeout.
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        onDismiss.run();
                    }
                });
            }
            snackbar.show();
        }
    }

    private void setupSearchClickListener() {
        for (TwsToolbar twsToolbar : m_twsToolbar) {
            if (twsToolbar != null) {
                // A MINI search default also makes the title clickable with the same listener.
                final View searchView = twsToolbar.getSearchView();
                if (searchView != null) {
                    final View.OnClickListener onClickListener = getSearchClickListener();
                    searchView.setOnClickListener(onClickListener);
                    if (twsToolbar.getSearchDefault() == TwsToolbar.SearchDefault.MINI) {
                        twsToolbar.getTitleView().setOnClickListener(onClickListener);
                    }
                }
            }
        }
    }

    public View.OnClickListener getSearchClickListener() {
        // By default a click opens contract selection through startSearch.
        return v -> startSearch();
    }

    public static void showBackdoorScreen(Activity activity) {
        // Does nothing when already on LoginOptionsActivity, so the screen is not stacked on
        // itself.
        if (!(activity instanceof LoginOptionsActivity)) {
            final Intent intent = new Intent(activity, LoginOptionsActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Default impl.
     */
    public boolean isPausedOrDestroyed() {
        // Paused or destroyed counts as inactive for callers that check before updating UI.
        return states().isPaused() || states().isDestroyed();
    }

    public void notifyOrderSubmit(String orderMessage) {
        showOrderSubmitSnackbar(orderMessage);
    }

    private void showOrderSubmitSnackbar(String orderMessage) {
        // The snackbar's "View" action opens the orders page through orderSubmitSnackbarAction.
        final Pair<String, BiConsumer<Snackbar, View>> action = new Pair<>(ResourceStrings.getString(R.string.VIEW), (snackbar, v) -> orderSubmitSnackbarAction());
        showSnackBar(ResourceStrings.getString(R.string.ORDER_SUBMITTED), orderMessage, action);
    }

    public TelemetryAppComponent getTelemetryAppComponent() {
        return TelemetryAppComponent.Empty;
    }

    /**
     * Brings the app to front when this activity was started from the video task.
     */
    public void moveVideoTaskToFrontIfNeeded() {
        // Only screens started with the video-task extra bring the app to the front.
        if (getIntent().getBooleanExtra("atws.activity.video.extra_started_from_video_task", false)) {
            PipUtils.bringAppToFront();
        }
    }

    @Override
    public View fifthClickView() {
        return null;
    }

    public void finishedOnIncorrectStartup() {
    }

    public boolean supportsAutofill() {
        return false;
    }

    /**
     * Disable autofill if screen do not support it.
     */
    private void setupImportanceForAutofill() {
        // Autofill is disabled for the whole window unless the screen opts in.
        if (!supportsAutofill()) {
            BaseUIUtil.disableAutofill(getWindow().getDecorView());
        }
    }

    /**
     * Called from onCreate with R.id.tradeLaunchpadFAB; empty by default.
     */
    public void initImpactTradeLaunchpadFAB(int fabId) {
    }

    public void setupNavigationViewClickListener() {
        for (TwsToolbar toolbar : m_twsToolbar) {
            if (toolbar != null) {
                final View navigationView = toolbar.getNavigationView();
                // Navigation views that already have a listener are left alone, so listeners set
                // by subclass setup are kept.
                if (navigationView != null && !navigationView.hasOnClickListeners()) {
                    navigationView.setOnClickListener(this::onNavMenuClick);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Pending CQE popups are checked only for screens that opt in and only when focus is
        // gained.
        if (supportsCQEPendingTasks() && hasFocus) {
            showCqeBottomSheet();
        }
    }

    /**
     * Shows the pending CQE prompt with a delay
     */
    public void showCqeBottomSheet() {
        Handler handler = new Handler();
        // After 500 ms on the calling thread's looper, focus and the resumed state are checked
        // again, since either may have changed during the delay.
        handler.postDelayed(() -> {
            if (hasWindowFocus() && states().isResumed()) {
                final CqeMessage message = CqeManager.getInstance().getPendingPopup();
                if (message != null) {
                    showBottomSheet(message);
                }
            }
        }, 500);
    }

    /**
     * Should override and return true for CQE check to happen on the onWindowFocusChanged trigger in the activity
     */
    public boolean supportsCQEPendingTasks() {
        return false;
    }

    public boolean displayIBotIfNeeded() {
        // Returns true only when the handler exists and reports that it showed the FYI.
        final InNutshellFyiHandler inst = NavigationHub.getLoginIntents().context().services().inNutshellFyiHandler();
        if (inst != null) {
            return inst.checkShowFyi(this);
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A disallowed key is consumed by returning true, so the framework never sees it.
        if (!isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * KEYCODE_BACK is not allowed after {@link BaseActivity#onSaveInstanceState(Bundle outState)}
     * or when the navigation menu handles it.
     *
     * @return true - is allowed to handle
     */
    public static boolean isKeyDownAllowed(int keyCode, ActivityStateOwner baseActivity, Activity activity, NavMenuDrawerBase navMenuDrawer) {
        // The back key is refused once state was saved, otherwise allowed unless the navigation
        // menu consumed it. Every other key is allowed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (baseActivity.states().isSaved()) {
                final String msg = "KEYCODE_BACK for '" + baseActivity.getClass().getName() + "' was ignored since 'saveInstanceState' was already processed.";
                Logger2.warn(msg);
                return false;
            }
            return !NavigationMenuHandler.handleBack(keyCode, activity, navMenuDrawer);
        }

        return true;
    }

    public NavMenuDrawerBase navigationDrawer() {
        // null when there is no helper or the helper has no menu.
        return m_logic != null ? m_logic.getNavMenu() : null;
    }

    public void onNavMenuClick(View v) {
        // A NavigateAwayListener decides when the menu update runs, for example after confirming
        // to leave; other screens run it at once.
        if (this instanceof NavigateAwayListener) {
            ((NavigateAwayListener) this).navigateAway(m_navMenuTask);
        } else {
            m_navMenuTask.run();
        }
    }

    /**
     * Puts a new counter into the intent, finishes this activity and starts it again
     */
    public void restartActivity() {
        final Intent intent = getIntent();
        // A fresh counter gives the new instance its own subscription key; startActivity keeps it
        // because the extra is now present.
        intent.putExtra("atws.intent.counter", ActivityUiHost.nextRequestId());
        finish();
        startActivity(intent);
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler logic) {
        // Bulletins, FYIs and push updates all refresh the same toolbar icons.
        updateIconsVisibility(BaseActivity.this);
    }

    @Override
    public void onFyisUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onTwsPushUpdated() {
        updateIconsVisibility(this);
    }

    @Override
    public void onInNutshellFyiCountUpdated() {
        // May be called off the UI thread, so the drawer and toolbar navigation views are updated
        // on it.
        runOnUiThread(() -> {
            updateNavigationDrawerElements(this);
            updateToolbarNavigationView(this);
        });
    }

    public void startSearch() {
        startActivity(SelectContractIntents.createBaseIntent(this));
    }

    public List<View> getFeedbackViews() {
        final List<View> result = new ArrayList<>();
        // Collects the feedback view from each toolbar, skipping toolbars without one.
        for (TwsToolbar twsToolbar : getTwsToolbars()) {
            View view = twsToolbar.getFeedbackView();
            if (view != null) {
                result.add(view);
            }
        }
        return result;
    }

    public List<View> notificationViewsOutsideToolbar() {
        // Overrides supply views for screens whose FYI or feedback buttons are outside a toolbar;
        // updateIconsVisibility uses them only when no toolbar exists.
        return new ArrayList<>();
    }

    public List<View> feedbackViewsOutsideToolbar() {
        return new ArrayList<>();
    }

    @Override
    public void onPageConfigMenuClick(View anchor) {
        // The hook runs before the configuration dialog is shown.
        beforeThreeDotMenuAction();
        showDialog(82);
    }

    /**
     * Shows the page configuration icon if activity implements {@link ConfigMenuHost} and has config items.
     */
    public void applyConfigIconVisibility() {
        // The icon is shown only when the screen implements ConfigMenuHost and reports config
        // items.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(getWindow().getDecorView(), (this instanceof ConfigMenuHost && ((ConfigMenuHost) this).configItemsPresent()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Config-menu screens show the configuration dialog instead of an options menu, and
        // returning false keeps the options menu from being displayed.
        if (this instanceof ConfigMenuHost) {
            showDialog(82);
            return false;
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void logMemory(String when) {
        // The memory string is always built; the toast is shown only when the flag is on.
        final String log = AppFlags.memoryInfo(when);
        if (AppFlags.showMemoryToast) {
            Toast.makeText(this, log, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isCollapsing() {
        return ActivityCollapser.getInstance().isCollapsing();
    }

    public void ignoreSubscribeRequest() {
        final T subscription = locateSubscription();
        if (subscription != null) {
            subscription.ignoreSubscribeRequest();
        }
    }

    public void updateHaltedAlertIfNeeded() {
        if (m_logic != null) {
            m_logic.refreshHaltedDialog();
        }
    }

    /**
     * Allows us to update FYI button visibility (as header and menu items) and FYI Badge number.
     */
    public static void updateIconsVisibility(final Activity activity) {
        Runnable task = () -> {
            // BaseActivity screens use their toolbar list; other activities fall back to the view
            // with id twsToolbar0. A BaseActivity with no toolbars falls through to its views
            // outside the toolbar.
            final BaseActivity<?> baseActivity = (activity instanceof BaseActivity) ? (BaseActivity<?>)activity : null;

            List<TwsToolbar> twsToolbars = baseActivity != null? baseActivity.getTwsToolbars() : null;
            if (twsToolbars == null) {
                twsToolbars = new ArrayList<TwsToolbar>();
                final TwsToolbar firstTwsToolbar = ((TwsToolbar)activity.findViewById(R.id.twsToolbar0));
                if (firstTwsToolbar != null) {
                    twsToolbars.add(firstTwsToolbar);
                }
            }

            final boolean feedbackButton = showFeedbackButton(activity);

            if (twsToolbars.isEmpty()) {
                if (baseActivity != null) {
                    for (View fyiView : baseActivity.notificationViewsOutsideToolbar()) {
                        // Views returned by notificationViewsOutsideToolbar are cast to
                        // TwsNotificationButton, so overrides must return that type.
                        UiHelper.setVisibleOrGone(fyiView, showHeaderFyiButton(activity));
                        ((TwsNotificationButton)fyiView).updateNotificationButton();
                    }
                    for (View feedbackView : baseActivity.feedbackViewsOutsideToolbar()) {
                        UiHelper.setVisibleOrGone(feedbackView, feedbackButton);
                    }
                } else {
                    Logger2.notice("Unable update IconsVisibility - no twsToolbar for " + activity);
                }
            }

            // Each toolbar's FYI button is shown or hidden and its badge refreshed, then its
            // feedback button is shown or hidden.
            for (TwsToolbar twsToolbar : twsToolbars) {
                final View fyiButton = twsToolbar.getNotificationView();
                if (fyiButton != null) {
                    UiHelper.setVisibleOrGone(fyiButton, showHeaderFyiButton(activity));
                    ((TwsNotificationButton)fyiButton).updateNotificationButton();
                }
                final View feedbackView = twsToolbar.getFeedbackView();
                if (feedbackView != null) {
                    UiHelper.setVisibleOrGone(feedbackView, feedbackButton);
                }
            }

            // Feedback listeners are attached only for BaseActivity screens whose feedback button
            // is visible.
            if (feedbackButton && baseActivity != null) {
                baseActivity.setupFeedbackListeners();
            }

            updateNavigationDrawerElements(activity);

            updateToolbarNavigationView(activity);
        };

        // On the UI thread the task runs at once. Otherwise an exception is built and logged only
        // to record the calling stack, and the task is posted to the UI thread.
        if (IndexedStringBuilder.isUiThread()) {
            // We are on UI thread, just run
            task.run();
        } else {
            try {
                // Producing exception will help us to collect stackTrace
                // and we could identify where from we call non UI thread method.
                throw new IllegalStateException("UI thread expected");
            } catch (Exception e) {
                Logger2.exception("BaseActivity.updateIconsVisibility MOBILEPLAT-20765", e);
                activity.runOnUiThread(task);
            }
        }
    }

    private static void updateNavigationDrawerElements(Activity a) {
        // The drawer is refreshed through the host's helper when it has a navigation menu.
        if (a instanceof HeaderFyiHost) {
            final NavMenuDrawerBase drawer = ((HeaderFyiHost) a).baseLogic().getNavMenu();
            if (drawer != null) {
                drawer.refresh();
            }
        }
    }

    /**
     * Updates the navigation view of each {@link TwsToolbar} via {@link TwsToolbar#updateNavigationView()}.
     */
    public static void updateToolbarNavigationView(Activity a) {
        if (a instanceof BaseActivity) {
            for (TwsToolbar twsToolbar : ((BaseActivity<?>) a).getTwsToolbars()) {
                twsToolbar.updateNavigationView();
            }
        }
    }

    private static boolean showFeedbackButton(Activity activity) {
        // Activities that do not implement FeedbackHost never show the feedback button.
        if (activity instanceof FeedbackHost) {
            return ((FeedbackHost) activity).showFeedbackButton();
        }
        return false;
    }

    private static boolean showHeaderFyiButton(Activity activity) {
        return activity instanceof HeaderFyiHost && ((HeaderFyiHost)activity).showHeaderFyiButton();
    }

    public boolean canShowNavigationCes() {
        return true;
    }

    /**
     * Factory used by getOrCreateFeedbackLogic; override to supply another prompt.
     */
    public FeedbackPrompt createFeedbackLogic() {
        return new FeedbackPrompt(this);
    }

    /**
     * Creates or returns already created {@link FeedbackPrompt}.
     */
    public FeedbackPrompt getOrCreateFeedbackLogic() {
        // Reuses the existing prompt or creates one and keeps it until onDestroy clears it.
        FeedbackPrompt feedback = m_feedbackLogic == null ? createFeedbackLogic() : m_feedbackLogic;
        m_feedbackLogic = feedback;

        return feedback;
    }

    public boolean allowSmsToLorvaViaAds() {
        return true;
    }

    public final boolean showSmsToLorvaViaBottomSheet() {
        // The allow check comes first, so roRwSwitchLogic() is not reached when the ads are not
        // allowed.
        return allowSmsToLorvaViaAds() && !roRwSwitchLogic().isHandled();
    }

    public void showSMSToLorvaViaBottomSheetIfNeeded(Runnable callback) {
        SMSToLorvaViaBottomSheet.Companion.showIfNeeded(getSupportFragmentManager(), callback);
    }

    public boolean isSmsToLorvaViaBottomSheetDisplaying(Runnable callback) {
        return SMSToLorvaViaBottomSheet.Companion.isDisplaying(getSupportFragmentManager(), callback);
    }

    @Override
    public boolean showFeedbackButton() {
        // With isImpactBuild only allowFeedback matters. Otherwise the feedback button is also
        // hidden when the page configuration icon is present, so the two are not shown together.
        if (AllowedFeatures.isImpactBuild()) {
            return allowFeedback();
        }
        final boolean configIconShown = DialogFactory.hasConfigItems(this) && VerticalEllipsisForConfig.getConfigIcon(getWindow().getDecorView()) != null;
        return allowFeedback() && !configIconShown;
    }

    /**
     * By default always true.
     */
    @Override
    public boolean showHeaderFyiButton() {
        return true;
    }

    @Override
    public void setupFeedbackListeners() {
        getOrCreateFeedbackLogic().attachClickListeners();
    }

    public String screenNameForFeedback() {
        // null by default; passed to the feedback sheet by startFeedbackForm.
        return null;
    }

    public void startFeedbackForm() {
        getOrCreateFeedbackLogic().showFeedbackSheet(screenNameForFeedback());
    }

    public void showScreensLimitReached() {
        Toast.makeText(this, R.string.MAX_SCREENS_REACHED, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAsyncToastSnackbar(UserApplicationContext userApplicationContext) {
        ClientMessageDisplay.showMessage(this, userApplicationContext);
    }

    @Override
    public void showAsyncWizard(WizardData cqeMessage) {
        // Only messages whose b() value is "RATING_WIZARD" are handled; c() is passed on
        // unchanged, and any other value does nothing.
        if (StringUtils.areEqual(cqeMessage.b(), "RATING_WIZARD")) {
            RatingBottomSheet.showRatingWizardIfNeeded(getSupportFragmentManager(), cqeMessage.c());
        }
    }

    @Override
    public void showBottomSheet(UserApplicationContext userApplicationContext) {
        // Shown only when allowToShowBottomSheet permits it for this context.
        if (allowToShowBottomSheet(userApplicationContext))
            ClientMessageDisplay.showCqeOrMessage(this, userApplicationContext);
    }

    public void showTooltip(final Tooltip tooltip, final View anchor) {
        // Screens without tooltip support only log a warning, because contentView() is cast to
        // FrameLayout below.
        if (!supportsTooltips()) {
            Logger2.warn("Tooltips are not supported by screen");
            return;
        }

        if (tooltip != null && anchor != null) {
            // An anchor that is not laid out yet waits for its next layout; the listener removes
            // itself and shows the tooltip 500 ms later.
            if (anchor.isLaidOut()) {
                tooltip.show((FrameLayout) contentView(), anchor);
            } else {
                final Handler handler = new Handler();
                anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        handler.postDelayed(() -> showTooltipAt(tooltip, anchor), 500);
                        anchor.removeOnLayoutChangeListener(this);
                    }

                    private void showTooltipAt(final Tooltip tooltip, final View anchor) {
                        tooltip.show((FrameLayout) contentView(), anchor);
                    }
                });
            }
        }
    }

    /**
     * Called from onActivityResult for an OK BOTTOM_NAV_MENU_REQUEST result; empty by default.
     */
    public void refreshBottomNavMenuIfNeeded() {

    }

    public void registerReceiverApiIndependently(BroadcastReceiver receiver, IntentFilter filter, boolean isExternalBroadcast) {
        // From TIRAMISU on, the flag overload is used, exported only when isExternalBroadcast is
        // true; older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, isExternalBroadcast ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public void removeAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> allFragments = fragmentManager.getFragments();
        if (allFragments != null) {
            // All added fragments are removed in one transaction; commit() throws
            // IllegalStateException if it is called after state was saved.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : allFragments) {
                if (fragment != null && fragment.isAdded()) {
                    Logger2.info(" removing fragment: " + fragment);
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
    }

    @Override
    public void showFullscreenDialog(AppCompatDialogFragment fragment) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added over the content frame and put on the back stack, so the back key removes the
        // fragment.
        t.add(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    /**
     * Colors the status bar and switches between light and dark status bar icons.
     */
    public void tintStatusBar(int color, boolean isLightColor) {
        final Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(color);

        View decorView = window.getDecorView();
        // Sets or clears only the light-status-bar bit and keeps the other flags; for example, a
        // light colour adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the icons draw dark.
        int flags = decorView.getSystemUiVisibility();

        if (isLightColor) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(flags);
    }

    public void onConfigMenuDismissed() {

    }

    @Override
    public void onFifthClick() {
        // Skipped for good after the first failure, which sets the shared static flag.
        if (!BaseUIUtil.hotKeyManagerFailed) {
            try {
                DebugHotKeyManager.open(this);
            } catch (Exception e) {
                BaseUIUtil.hotKeyManagerFailed = true;
                Logger2.exception("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (m_logic != null) {
            // The helper sees every key-up for hot keys before the framework handles it.
            m_logic.handleHotKey(event);
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setupPrivacyMode() {
        // forceShow true shows the toggles whenever privacy mode is enabled in the config.
        setupPrivacyMode(true);
    }

    public void setupPrivacyMode(boolean forceShow) {
        for (CheckableImageView checkableImageView : privacyModeToggles()) {
            setupPrivacyMode(forceShow, checkableImageView);
        }
    }

    public void togglePrivacyMode() {
        // The new mode is the inverse of the current effective mode; toolbar and extra toggles are
        // both updated before the mode is stored and broadcast.
        final boolean newMode = !privacyMode();
        for (CheckableImageView checkableImageView : privacyModeToggles()) {
            checkableImageView.setChecked(newMode);
        }
        for (CheckableImageView checkableImageView : m_privacyModeExtraToggles) {
            checkableImageView.setChecked(newMode);
        }
        privacyMode(newMode);
        PrivacyModeTextView.sendBroadcast(this);
    }

    /**
     * Return list of privacy mode toggle controls.
     */
    public List<CheckableImageView> privacyModeToggles() {
        // Rebuilt on each call from the current toolbars, so it reflects the latest
        // setContentView.
        final List<CheckableImageView> result = new ArrayList<>();
        for (TwsToolbar twsToolbar : m_twsToolbar) {
            if (twsToolbar != null) {
                CheckableImageView v = twsToolbar.getPrivacyModeToggleView();
                if (v != null) {
                    result.add(v);
                }
            }
        }
        return result;
    }

    public void privacyModeFromConfig(boolean currentMode) {
        // Lets callers update the config snapshot that onResume compares against, without changing
        // the current mode.
        m_privacyModeFromConfig = currentMode;
    }

    /**
     * Setup controls for privacy mode Toggle presence.
     */
    public void setupPrivacyMode(boolean forceShow, CheckableImageView v) {
        // A view outside the toolbars is added to the extra list once; toolbar toggles and
        // already-registered views are not added again.
        if (!privacyModeToggles().contains(v) && !m_privacyModeExtraToggles.contains(v))
            m_privacyModeExtraToggles.add(v);

        // Visible and wired to togglePrivacyMode only when privacy mode is enabled in the config
        // and forceShow is true; otherwise the view is gone. For example, config off gives GONE
        // even with forceShow true.
        if (AppConfig.instance.isPrivacyMode() && forceShow) {
            v.setChecked(privacyMode());
            v.setOnClickListener(view -> togglePrivacyMode());
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public boolean debounceActivityIntents() {
        // True by default, which lets the three-argument startActivityForResult drop debounced
        // intents.
        return true;
    }

    /**
     * Callbacks handed to the helper; each forwards to the outer activity, so a subclass override
     * of supportsTheming, isTransparent or getSubscription is what the helper sees.
     */
    public class ActivityInterfaceImpl implements BaseActivityHelper.ActivityCallbacks {
        @Override
        public boolean supportsTheming() {
            return BaseActivity.this.supportsTheming();
        }

        @Override
        public BaseActivity baseActivity() {
            return BaseActivity.this;
        }

        @Override
        public boolean isTransparent() {
            return BaseActivity.this.isTransparent();
        }

        @Override
        public boolean subscribeOnResumeEvent() {
            return BaseActivity.this.subscribeOnResumeEvent();
        }

        @Override
        public Activity getActivity() {
            return BaseActivity.this;
        }

        @Override
        public BaseSubscription getSubscription() {
            return BaseActivity.this.getSubscription();
        }
    }

}
