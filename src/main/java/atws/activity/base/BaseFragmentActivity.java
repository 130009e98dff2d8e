/*
 * Switches how the app bar and the fragment holder react to scrolling, for activities that show
 * fragments inside a CoordinatorLayout. A subclass stores the holder view in m_fragmentHolder and
 * the app bar in m_appbar. setBehaviors then swaps the CoordinatorLayout behaviors of both views,
 * sets the scroll flags of the app bar's first child, and expands or collapses the collapsing
 * toolbar. The class also passes collapse clean-up on to the subscriptions of its added fragments,
 * and copies integer intent extras into fragment arguments.
 */
package atws.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsCollapsingLayout;
import atws.shared.ui.component.AlphaScrollBehavior;
import atws.shared.ui.component.NoScrollBehavior;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public abstract class BaseFragmentActivity<T extends BaseSubscription> extends TradeLaunchpadActivity<T> {

    protected View m_fragmentHolder;
    /**
     * Last behavior that was fully applied. It starts as DISABLED, so the first non-DISABLED
     * request always goes through the change path.
     */
    private ToolbarBehavior m_currentBehavior = ToolbarBehavior.DISABLED;
    public final static String TOOLBAR_EXPANDED = "toolbar_expanded";
    protected ViewGroup m_appbar;

    public BaseFragmentActivity() {
    }

    public void setBehaviors(ToolbarBehavior behavior, boolean enableCollapsingToolbar) {
        setBehaviors(behavior, enableCollapsingToolbar, null);
    }

    /**
     * Set toolbar and content behaviours (scrolling) for fragment
     *
     * @param enableCollapsingToolbar - whether the TwsCollapsingLayout should be collapsed or expanded
     */
    public void setBehaviors(final ToolbarBehavior behavior, boolean enableCollapsingToolbar, Boolean expand) {
        // DISABLED means "leave as is". Repeating the current behaviour skips the Behavior changes,
        // so no new Behavior objects are made and no layout pass is requested for them.
        if (behavior == ToolbarBehavior.DISABLED) {
            return;
        }
        final boolean isSameBehavior = behavior == m_currentBehavior;

        // ALPHA removes the holder's behavior so the content is not offset below the app bar.
        // Every other mode uses ScrollingViewBehavior. This returns false while the holder or its
        // CoordinatorLayout params are missing.
        final boolean isFragmentHolderBehaviorChanged = !isSameBehavior && setFragmentHolderBehavior((behavior == ToolbarBehavior.ALPHA) ? null : new AppBarLayout.ScrollingViewBehavior());

        // The steps short-circuit: the app bar is changed only if the holder step succeeded, and
        // the scroll flags are set only if the app bar step succeeded. Example: SHRINK gives
        // ScrollingViewBehavior, then AppBarLayout.Behavior, then the
        // scroll|exitUntilCollapsed|snap flags that every mode receives.
        final boolean isSetToolbarScrollFlagSuccess = isFragmentHolderBehaviorChanged
                && setAppbarBehavior((behavior == ToolbarBehavior.ALPHA) ? new AlphaScrollBehavior() : (behavior == ToolbarBehavior.SHRINK ? new AppBarLayout.Behavior() : new NoScrollBehavior()))
                && setToolbarScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);

        // collapse or expand collapsing toolbar
        if (getTwsToolbarCollapser() != null && enableCollapsingToolbar) {
            getTwsToolbarCollapser().setExpanded(behavior == ToolbarBehavior.SHRINK ? (expand != null ? expand : true) : false,
                    false);
        }
        // set current behavior only when all behaviors were applied
        if (isSetToolbarScrollFlagSuccess) {
            m_currentBehavior = behavior;
        }
    }

    /**
     * Succeeds only when m_appbar exists and sits directly in a CoordinatorLayout, which is when
     * its params are CoordinatorLayout.LayoutParams.
     */
    private boolean setAppbarBehavior(CoordinatorLayout.Behavior behavior) {
        if (m_appbar != null) {
            ViewGroup.LayoutParams layoutParams = m_appbar.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(behavior);
                m_appbar.requestLayout();
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as setAppbarBehavior, applied to the fragment holder.
     */
    private boolean setFragmentHolderBehavior(CoordinatorLayout.Behavior behavior) {
        if (m_fragmentHolder != null) {
            ViewGroup.LayoutParams layoutParams = m_fragmentHolder.getLayoutParams();
            if (layoutParams instanceof CoordinatorLayout.LayoutParams ) {
                ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(behavior);
                m_fragmentHolder.requestLayout();
                return true;
            }
        }
        return false;
    }

    private boolean setToolbarScrollFlags(int scrollFlags) {
        // The flags go to the app bar's first child only. That child's params must be
        // AppBarLayout.LayoutParams, or the cast throws.
        if (m_appbar != null && m_appbar.getChildCount() > 0) {
            AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) m_appbar.getChildAt(0).getLayoutParams();
            toolbarLayoutParams.setScrollFlags(scrollFlags);
            m_appbar.requestLayout();
            return true;
        }
        return false;
    }

    @Override
    public void cleanUpOnCollapse(boolean isCollapsing) {
        super.cleanUpOnCollapse(isCollapsing);

        // Goes through the overridable fragmentList, so a subclass can include nested fragments.
        // Null entries, detached fragments, fragments that are not IBaseFragment and fragments
        // with no subscription are skipped.
        List<Fragment> fragments = fragmentList();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment == null || !fragment.isAdded() || !(fragment instanceof IBaseFragment)) {
                continue;
            }
            BaseSubscription subscription = ((IBaseFragment) fragment).getSubscription();
            if (subscription != null) {
                subscription.cleanUpOnCollapse(isCollapsing);
            }
        }
    }

    public List<Fragment> fragmentList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.getFragments();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        logState("BaseFragmentActivity.onCreateGuarded()");
    }

    public void passIntentExtraToFragmentArguments(String key, Fragment fragment) {
        // -1 marks a missing extra, so an extra whose real value is -1 is not copied either.
        // Example: extra 5 with null arguments creates a Bundle, attaches it to the fragment, then
        // stores key=5.
        int value = getIntent().getIntExtra(key, -1);
        if (value != -1) {
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
                fragment.setArguments(bundle);
            }
            bundle.putInt(key, value);
        }
    }

    /**
     * DISABLED asks setBehaviors to change nothing. NONE, ALPHA and SHRINK choose which behaviors
     * setBehaviors installs.
     */
    public enum ToolbarBehavior {
        DISABLED, NONE, ALPHA, SHRINK
    }

}
