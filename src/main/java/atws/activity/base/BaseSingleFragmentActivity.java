/*
 * Hosts one main fragment of type U in the fragment holder and passes dialogs, results, bulletins,
 * config menu queries and toolbar work on to it. On a fresh start onCreateGuarded builds the
 * fragment with createFragment and adds it. On a restore the fragment manager recreates it, and
 * lifecycle callbacks registered in preOnCreateGuarded make it m_fragment again. The callbacks are
 * unregistered in onDestroyGuarded. changeFragment adds a fragment, replaces it, or reconfigures
 * the current one in place. Before it installs a new fragment, it removes the toolbar views and
 * the fragment-created dialogs this activity recorded.
 */
package atws.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentProvider;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.ui.TwsToolbar;

import control.ConnectionController;

import text.Logger;
import text.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import utils.Logger2;
import utils.NamedLogger;

/**
 * Activity hosting a single main fragment in the fragment holder.
 */

public abstract class BaseSingleFragmentActivity<U extends SectionFragment>
        extends BaseFragmentActivity<BaseSubscription> implements ToolbarHost, FragmentProvider, ConfigMenuHost {

    /**
     * The main fragment. It is set only through registerFragment, either from createFragment or
     * from the lifecycle callbacks when a fragment in the holder attaches or resumes.
     */
    private U m_fragment;

    // Last title used as a custom layout id for the title
    private int m_lastSetTitle;
    /**
     * Class and arguments of the fragment shown before the last switchFragment, kept so
     * switchFragmentBack can rebuild it.
     */
    private Pair<Class<? extends Fragment>, Bundle> m_switchedFragment;
    /**
     * Every view this activity added to any toolbar. Each add call records one view per toolbar,
     * which lets clearToolbarToolViews and the tag lookups find them later.
     */
    private List<View> m_toolbarViews = new ArrayList<>();

    // ids of all dialogs opened by fragment and should be removed in case if new fragments
    // will be created
    private Queue<Integer> m_fragmentDialogIds = new ArrayDeque<>();

    // True when custom title for screen title is TextView
    private boolean m_textAsTitle = false;

    private final Logger m_logger = new NamedLogger(getClass().getSimpleName());

    public BaseSingleFragmentActivity() {
    }

    @Override // ToolbarHost - see comments there.
    public List<View> addToolbarCustomToolView(int layoutId, int iconWidth, int iconHeight, int horizontalMargin, int verticalMargin, int atBegin, final String tag) {
        // Inflates a separate copy for each toolbar, using the toolbar as parent without attaching
        // so the toolbar's layout params apply. The result holds one view per toolbar, for example
        // two views when there are two toolbars.
        List<View> views = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            final View rootView = getLayoutInflater().inflate(layoutId, toolbar, false);
            rootView.setTag(tag);
            toolbar.addCustomView(rootView, iconWidth, iconHeight, horizontalMargin, verticalMargin, atBegin);
            m_toolbarViews.add(rootView);
            views.add(rootView);
        }
        return views;
    }

    @Override // ToolbarHost - see comments there.
    public List<View> addToolbarCustomToolViewToTheEnd(int layoutId, int iconWidth, int iconHeight, int horizontalMargin, int verticalMargin, int marginEnd, final String tag) {
        List<View> views = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            final View rootView = getLayoutInflater().inflate(layoutId, toolbar, false);
            rootView.setTag(tag);
            toolbar.addCustomViewToEnd(rootView, iconWidth, iconHeight, horizontalMargin, verticalMargin, marginEnd);
            m_toolbarViews.add(rootView);
            views.add(rootView);
        }
        return views;
    }

    @Override
    public boolean allowFeedback() {
        // With no fragment, only the inherited rule decides. Otherwise both the activity and the
        // fragment must allow feedback.
        final FeedbackAware feedbackAware = fragment();
        return super.allowFeedback() && (feedbackAware == null || feedbackAware.allowFeedback());
    }

    @Override
    public void beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction();
        if (m_fragment != null) {
            m_fragment.beforeThreeDotMenuAction();
        }
    }

    public void changeFragment(Class<? extends Fragment> fragmentClass, final Bundle args) {
        changeFragment(fragmentClass, args, false);
    }

    public void changeFragment(Class<? extends Fragment> fragmentClass, final Bundle args, boolean addToBackStack) {
        final boolean shouldLog = m_logger.logAll();
        if (shouldLog) {
            m_logger.debug(".changeFragment() fragmentClass=" + fragmentClass);
        }

        try {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            final int size = fragments.size();
            if (shouldLog) {
                m_logger.debug(".changeFragment() fragments[size=" + size + "]=" + fragments);
            }

            Fragment rootFragment = fm.findFragmentById(fragmentHolderId());
            if (shouldLog) {
                m_logger.debug(".changeFragment() fragment=" + rootFragment);
            }

            // replace has three states. FALSE means the holder is empty, so the fragment is added.
            // TRUE means a different class is shown, so it is replaced. null means the same class
            // is shown, so no fragment is created and the existing one is reconfigured.
            Boolean replace = null;
            if (rootFragment == null) {
                replace = Boolean.FALSE;
            } else {
                Class<? extends Fragment> oldFragmentClass = rootFragment.getClass();
                boolean sameClass = oldFragmentClass.equals(fragmentClass);
                if (shouldLog) {
                    m_logger.debug(".changeFragment() sameClass=" + sameClass);
                }
                if (!sameClass) {
                    replace = Boolean.TRUE;
                }
            }

            if (shouldLog) {
                m_logger.debug(".changeFragment() replace=" + replace);
            }

            if (replace != null) {
                // These run before the new fragment exists, so the old fragment's toolbar views
                // and dialogs do not outlive it.
                clearToolbarToolViews();
                clearDialogCacheOfActivity();

                // Needs a public no-arg constructor. Reflection failures land in the catch below
                // and are only logged, leaving the current fragment in place.
                Fragment fragment = fragmentClass.newInstance();
                if (shouldLog) {
                    m_logger.debug(".changeFragment() new fragment created: " + fragment);
                }
                fragment.setArguments(args);

                setCreatorActivityIfNeeded(fragment);

                FragmentTransaction ft = fm.beginTransaction();
                if (replace) {
                    if (shouldLog) {
                        m_logger.debug(".changeFragment() replace fragment in transaction: " + fragment);
                    }
                    // Only a replace tells the subscriptions of the outgoing fragments to clean
                    // up, and it does so before the transaction removes them.
                    cleanUpOnCollapse(true);
                    ft.replace(fragmentHolderId(), fragment);
                } else {
                    if (shouldLog) {
                        m_logger.debug(".changeFragment() add fragment to transaction: " + fragment);
                    }
                    ft.add(fragmentHolderId(), fragment);
                }
                if (addToBackStack) {
                    // Uses an unnamed back stack entry, so clearFragmentBackStack can later pop it
                    // together with all others.
                    ft.addToBackStack(null);
                }
                ft.commit();
                // Runs the commit at once, so the new fragment is attached before
                // onFragmentChanged runs. Attaching also lets the lifecycle callback register it
                // as m_fragment.
                fm.executePendingTransactions();

                onFragmentChanged(replace);
            } else {
                if (shouldLog) {
                    m_logger.debug(".changeFragment() no rootFragment change needed");
                }

                if (rootFragment instanceof IBaseFragment) {
                    if (shouldLog)
                        m_logger.debug(".changeFragment() rootFragment instanceof IBaseFragment and will be reconfigured");
                    ((IBaseFragment) rootFragment).reconfigureIfNeeded(this, args);
                }
            }
        } catch (Exception e) {
            m_logger.err("changeFragment(). Error creating new Fragment " + fragmentClass + ": " + e, e);
        }
    }

    /**
     * All the custom views added via this method will be automatically removed from
     * the toolbar. It is done to let the main activities add their elements to the toolbar without knowing
     * if a different secondary fragment manipulated the toolbar in the previous life.
     */
    @Override
    public void clearToolbarToolViews() {
        // Each tracked view is removed from every toolbar, even the toolbars it was not added to.
        // The list is then emptied.
        for (View view : m_toolbarViews) {
            for (TwsToolbar toolbar : getTwsToolbars()) {
                toolbar.removeToolView(view);
            }
        }
        m_toolbarViews.clear();
    }

    public void clearFragmentBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping inclusively down to the first entry empties the whole back stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // A fragment that is itself a ConfigMenuHost decides. Otherwise the interface default
        // applies. The two methods below follow the same rule.
        if (m_fragment instanceof ConfigMenuHost) {
            return ((ConfigMenuHost) m_fragment).configItemsList();
        }
        return ConfigMenuHost.super.configItemsList();
    }

    @Override
    public boolean configItemsPresent() {
        if (m_fragment instanceof ConfigMenuHost) {
            return ((ConfigMenuHost) m_fragment).configItemsPresent();
        }
        return ConfigMenuHost.super.configItemsPresent();
    }

    public abstract U createFragment();

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_base_single_fragment;
    }

    /**
     * Returns the {@link IBaseFragment} attached to this activity
     */
    public final U fragment() {
        return m_fragment;
    }

    /**
     * Returns the view id of the frame holding the fragment
     */
    public int fragmentHolderId() {
        return R.id.fragment_holder;
    }

    @Override
    public Fragment getFragment() {
        return m_fragment != null ? m_fragment.getFragment() : null;
    }

    @Override
    public BaseSubscription getSubscription() {
        BaseSubscription baseSubscription = locateSubscription();
        // Falls back to a NoOpSubscription with this activity's key, so callers never get null.
        return baseSubscription == null ? new NoOpSubscription(createSubscriptionKey()) : baseSubscription;
    }

    public int layout() {
        return R.layout.single_fragment;
    }

    public Logger logger() {
        return m_logger;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The activity handles the result first. A missing fragment is logged, not thrown.
        super.onActivityResultGuarded(requestCode, resultCode, data);
        final IBaseFragment fragment = fragment();
        if (fragment != null) {
            fragment.onActivityResultGuarded(requestCode, resultCode, data);
        } else {
            m_logger.err(".onActivityResultGuarded fragment is null");
        }
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler bulletinsMsg) {
        super.onBulletinsUpdated(bulletinsMsg);
        if (fragment() != null) {
            fragment().onBulletinsUpdated(bulletinsMsg);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        IBaseFragment fragment = fragment();
        // The fragment gets the first chance to build the dialog.
        Dialog dialog = fragment == null ? null : fragment.onCreateDialog(id, args, this);
        // Need to be careful in order to avoid removing of activity dialogs.
        if (dialog == null) {
            dialog = super.onCreateDialog(id, args);
        } else {
            // Only ids of fragment-built dialogs are queued, so clearDialogCacheOfActivity removes
            // those dialogs and leaves the activity's own dialogs alone.
            m_fragmentDialogIds.add(id);
        }
        return dialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // On a restore the fragment manager recreates the fragment, and the attach callback
        // registers it. So the fragment is created here only on a fresh start.
        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) createFragment();
            setCreatorActivityIfNeeded(fragment);
            registerFragment(fragment);
        }

        setContentView(layout());

        // These views must be looked up after setContentView. setBehaviors does nothing useful
        // while they are null.
        m_fragmentHolder = findViewById(fragmentHolderId());

        m_appbar = (ViewGroup) findViewById(R.id.appBarLayout);

        // In multi-fragment mode this activity hands over to MultiFragmentActivity and finishes,
        // and the fragment created above is never added.
        if (FragmentMode.isMultiFragmentMode()) {
            m_logger.log(".onCreateGuarded() cfg change -> switch to multi fragment mode", true);
            final Intent intent = new Intent();
            intent.setClass(this, MultiFragmentActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (m_logger.logAll()) {
                m_logger.debug(".onCreateGuarded() savedInstanceState: " + savedInstanceState);
            }
            if (savedInstanceState == null) {
                // The counter extras must reach the fragment's arguments before the add
                // transaction commits.
                passIntentExtraToFragmentArguments(m_fragment, "atws.intent.counter");
                passIntentExtraToFragmentArguments(m_fragment, "atws.intent.counter.delegate");
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(fragmentHolderId(), m_fragment.getFragment())
                        .commit();
            }
        }
    }

    @Override
    public void onDestroyGuarded() {
        // Removed before the inherited teardown so no further fragment events reach this activity.
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(m_fragmentLifecycleCallback);
        super.onDestroyGuarded();
    }

    public void onFragmentChanged(Boolean replace) {
        BaseActivity.updateIconsVisibility(this);
    }

    public void onFragmentResumed(IBaseFragment fragment) {
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        IBaseFragment fragment = fragment();
        if (fragment != null) {
            // The fragment prepares the dialog first, then the activity does.
            fragment.onPrepareDialog(id, dialog, args);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onReconfigure(Intent intent) {
        // Requires a registered m_fragment, because reconfigureCurrentFragmentIfNeeded calls it
        // directly.
        reconfigureCurrentFragmentIfNeeded(intent.getExtras());
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Only fragments directly in this activity's manager are told, not nested child fragments.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IBaseFragment) {
                IBaseFragment scanWatchlistFragment = (IBaseFragment) fragment;
                scanWatchlistFragment.storagePermissionsChanged(granted);
            }
        }
    }

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        super.preOnCreateGuarded(savedInstanceState);
        // Registered before onCreateGuarded so fragments restored from saved state are seen when
        // they attach. The false argument limits the callbacks to this manager's own fragments,
        // not their children.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(m_fragmentLifecycleCallback, false);
    }

    /**
     * Reconfigures current fragment.
     */
    public boolean reconfigureCurrentFragmentIfNeeded(Bundle intentExtras) {
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.info("  m_fragment instanceof IBaseFragment and will be reconfigured");
        }
        return m_fragment.reconfigureIfNeeded(this, intentExtras);
    }

    @Override
    public void refreshToolbar() {
        if (m_fragment != null) {
            ToolbarHost.applyToolbarVisibility(getTwsToolbars(), this, m_fragment);
        } else {
            logger().err(".refreshToolbar failed, fragment was null inside " + BaseSingleFragmentActivity.class.getName());
        }
    }

    /**
     * Registers the given fragment as the main fragment of this screen.
     */
    public void registerFragment(Fragment fragment) {
        try {
            // U erases to SectionFragment, so the cast fails only for fragments that are not
            // SectionFragment. In that case m_fragment keeps its previous value.
            m_fragment = (U) fragment;
        } catch (ClassCastException e) {
            m_logger.err(".registerFragment - a fragment is attached that cannot be casted to the main type of this screen: " + fragment.getClass());
        }
    }

    @Override
    public void setNavigationType(TwsToolbar.NavDefaultDrawable navDefaultDrawable) {
        // Null toolbar entries are skipped here and in setSearchVisibility and the
        // findViewInToolbar lookups.
        for (TwsToolbar toolbar : getTwsToolbars()) {
            if (toolbar != null) {
                toolbar.setNavigationType(navDefaultDrawable);
            }
        }
    }

    @Override
    public void setSearchVisibility(int visibility) {
        for (TwsToolbar toolbar : getTwsToolbars()) {
            if (toolbar != null) {
                View searchView = toolbar.getSearchView();
                if (searchView != null) {
                    searchView.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public void setTitle(String title, int titleLayoutResId) {
        for (TwsToolbar toolbar : getTwsToolbars()) {
            // A title view is inflated only for a non-zero layout that differs from the last one.
            // Each toolbar gets its own view, because m_lastSetTitle changes only after the loop.
            if (titleLayoutResId != 0 && m_lastSetTitle != titleLayoutResId) {
                View view = getLayoutInflater().inflate(titleLayoutResId, null);
                m_textAsTitle = view instanceof TextView;
                toolbar.setTitleView(view);
            }
            // Text is set only when the current title view is a TextView. Example: setTitle("X",
            // L) twice inflates L on the first call and only updates the text on the second.
            if (m_textAsTitle) {
                toolbar.setTitleText(title);
            }
        }
        // With no toolbars the last layout id is kept. A call with 0 resets it, so the next
        // non-zero layout is inflated again.
        if (!getTwsToolbars().isEmpty()) {
            m_lastSetTitle = titleLayoutResId;
        }
    }

    public void setupHeader() {
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        if (m_fragment instanceof ConfigMenuHost) {
            return ((ConfigMenuHost) m_fragment).supportsBottomSheetConfigMenu();
        }
        return ConfigMenuHost.super.supportsBottomSheetConfigMenu();
    }

    public void switchFragment(Class<? extends Fragment> toClass, Bundle toArgs) {
        // Requires a registered fragment. Its class and arguments are stored before changeFragment
        // swaps it out.
        Fragment old = m_fragment.getFragment();
        m_switchedFragment = new Pair<>(old.getClass(), old.getArguments());
        changeFragment(toClass, toArgs);
    }

    public void switchFragmentBack() {
        // m_switchedFragment is kept after use, so repeated calls keep returning to the same saved
        // fragment.
        if (m_switchedFragment != null) {
            changeFragment(m_switchedFragment.first, m_switchedFragment.second);
        }
    }

    private void clearDialogCacheOfActivity() {
        for (Integer fragmentDialogCounter : m_fragmentDialogIds) {
            removeDialog(fragmentDialogCounter);
        }
        m_fragmentDialogIds.clear();
    }

    @Override
    public List<Fragment> fragmentList() {
        // Walks depth first and puts children before their parent. Example: top-level A with child
        // B, where B has child C, gives [C, B, A]. cleanUpOnCollapse uses this list, so nested
        // subscriptions are cleaned as well.
        List<Fragment> fragments = super.fragmentList();
        List<Fragment> res = new ArrayList<>();
        if (Logger2.isNotEmpty(fragments)) {
            for (Fragment f : fragments) {
                res.addAll(fragmentList(f));
                res.add(f);
            }
        }
        return res;
    }

    private List<Fragment> fragmentList(Fragment fragment) {
        List<Fragment> res = new ArrayList<>();
        // Only an added fragment's child manager is read. A detached fragment adds no children.
        FragmentManager fm = fragment.isAdded() ? fragment.getChildFragmentManager() : null;
        List<Fragment> childFragments = fm == null ? null : fm.getFragments();
        // Child fragments
        if (Logger2.isNotEmpty(childFragments)) {
            for (Fragment f : childFragments) {
                res.addAll(fragmentList(f));
                res.add(f);
            }
        }
        return res;
    }

    @Override
    public ArrayList<View> addToolbarToolView(int drawableResId, String tag) {
        return addToolbarToolView(drawableResId, -1, tag);
    }

    @Override
    public ArrayList<View> addToolbarToolView(int drawableResId, int viewId, String tag) {
        ArrayList<View> imageViews = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            // The root of window_title_tool must be an ImageView, or this cast throws.
            ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.window_title_tool, toolbar, false);
            // -1 means the id from the inflated layout is kept.
            if (viewId != -1) {
                imageView.setId(viewId);
            }
            imageView.setImageResource(drawableResId);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = toolbar.getIconPadding();
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setTag(tag);
            // Padding and margins come from each toolbar, and the icon sits at the end.
            toolbar.addToolView(imageView, toolbar.getToolMargin(), toolbar.getToolMargin(), Gravity.END);
            m_toolbarViews.add(imageView);
            imageViews.add(imageView);
        }
        return imageViews;
    }

    @Override
    public List<View> findViewInToolbar(int id) {
        List<View> views = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            if (toolbar != null) {
                View view = toolbar.findViewById(id);
                if (view != null) {
                    views.add(view);
                }
            }
        }
        return views;
    }

    @Override
    public List<View> findViewInToolbar(String tag) {
        List<View> views = new ArrayList<>();
        for (TwsToolbar toolbar : getTwsToolbars()) {
            if (toolbar != null) {
                View view = toolbar.findViewWithTag(tag);
                if (view != null) {
                    views.add(view);
                }
            }
        }
        return views;
    }

    @Override
    public void removeToolbarToolView(String tag) {
        List<View> removedViews = new ArrayList<>();
        // Matches are collected first and removed afterwards, so m_toolbarViews is not changed
        // while it is being iterated.
        for (View toolbarView : m_toolbarViews) {
            if (StringUtils.isEqual(toolbarView.getTag(), tag)) {
                removedViews.add(toolbarView);
            }
        }
        removeToolbarToolView(removedViews);
    }

    @Override
    public void removeToolbarToolView(List<View> views) {
        for (View view : views) {
            // Views this activity did not record are ignored and stay on the toolbars.
            if (m_toolbarViews.contains(view)) {
                for (TwsToolbar toolbar : getTwsToolbars()) {
                    toolbar.removeToolView(view);
                }
                m_toolbarViews.remove(view);
            }
        }
    }

    @Override
    public boolean toolViewPresent(String tag) {
        // Only views recorded in m_toolbarViews count. Views placed on the toolbar another way are
        // not seen.
        for (View toolbarView : m_toolbarViews) {
            if (StringUtils.isEqual(toolbarView.getTag(), tag)) {
                return true;
            }
        }
        return false;
    }

    public static void callRegisterFragmentIfNeeded(BaseSingleFragmentActivity activity, Fragment fragment) {
        activity.registerFragmentIfNeeded(fragment);
    }

    public static void callSetCreatorActivityIfNeeded(BaseSingleFragmentActivity activity, Object object) {
        activity.setCreatorActivityIfNeeded(object);
    }

    private void passIntentExtraToFragmentArguments(IBaseFragment fragment, String extraName) {
        passIntentExtraToFragmentArguments(extraName, fragment.getFragment());
    }

    private void registerFragmentIfNeeded(Fragment fragment) {
        int holderId = fragmentHolderId();
        // Only a fragment placed in the holder becomes the main fragment. Nested or other
        // fragments are ignored, and re-registering the current one is skipped.
        if (fragment.getId() == holderId) {
            if (fragment != fragment()) {
                registerFragment(fragment);
            }
        }
    }

    private void setCreatorActivityIfNeeded(Object object) {
        // The activity is handed over only when the object both implements CreatorActivityAware
        // and asks for it.
        if (object instanceof CreatorActivityAware) {
            CreatorActivityAware scanWatchlistFragment = (CreatorActivityAware) object;
            if (scanWatchlistFragment.requireCreatorActivity()) {
                scanWatchlistFragment.creatorActivity(this);
            }
        }
    }

    private FragmentManager.FragmentLifecycleCallbacks m_fragmentLifecycleCallback = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
            // On attach the fragment gets its creator activity before it may be registered as
            // main.
            callSetCreatorActivityIfNeeded(BaseSingleFragmentActivity.this, fragment);
            callRegisterFragmentIfNeeded(BaseSingleFragmentActivity.this, fragment);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
            // Registering again on resume makes a fragment brought back by a back stack pop the
            // main one. Then the header and toolbar are rebuilt for it.
            callRegisterFragmentIfNeeded(BaseSingleFragmentActivity.this, fragment);
            setupHeader();
            refreshToolbar();
        }
    };

}
