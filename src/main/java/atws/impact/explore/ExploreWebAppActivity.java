/*
 * Hosts an ExploreContainerFragment built from the launching intent's extras and keeps the toolbar
 * header in step with that fragment and the selected account. The same extras are read again to
 * choose the root container type, the feedback screen name and whether the header FYI button
 * shows, so they must stay on the intent for the activity's whole life. An account listener is
 * added to ConnectionController on resume and removed on pause, and each account change rebuilds
 * the header through setupHeader.
 */
package atws.impact.explore;

import account.AccountListener;

import android.os.Bundle;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

import control.ConnectionController;

import app.resources2.ResourceStrings;

public final class ExploreWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<ExploreContainerFragment> {
    /**
     * Registered only between onResumeGuarded and onPause, so account changes while the activity
     * is paused do not rebuild the header.
     */
    private final AccountListener m_accountListener = new AccountListener() {
        @Override
        public void onAccountChanged() {
            setupHeader();
        }
    };

    @Override
    public ExploreContainerFragment createFragment() {
        ExploreContainerFragment exploreContainerFragment = new ExploreContainerFragment();
        // The fragment gets the whole extras bundle as its arguments, the same bundle the activity
        // reads for its own flags.
        exploreContainerFragment.setArguments(getIntent().getExtras());
        return exploreContainerFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_impact_dashboard;
    }

    public final AccountListener getAccountListener() {
        return m_accountListener;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // Set before super.onCreateGuarded so the container type is in place when base creation
        // runs; when the FYI button is shown the type is left unchanged.
        if (!ExploreContainerFragment.Companion.showHeaderFyiButton(getIntent().getExtras())) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT);
        }
        super.onCreateGuarded(bundle);
    }

    @Override
    public void onPause() {
        ConnectionController.getInstance().removeAccountListener(this.m_accountListener);
        super.onPause();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ConnectionController.getInstance().addAccountListener(this.m_accountListener);
    }

    @Override
    public String screenNameForFeedback() {
        return ExploreContainerFragment.Companion.screenNameForFeedback(getIntent().getExtras());
    }

    @Override
    public void setupHeader() {
        ExploreContainerFragment fragment = fragment();
        // When fragment() returns null, the title and toolbar behavior stay as they are, but the
        // toolbar below is still configured.
        if (fragment != null) {
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true);
        }

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            // A navigation root shows the default navigation drawable; any other screen shows a
            // back arrow.
            twsToolbar.setNavigationType(isNavigationRoot() ? TwsToolbar.defaultNavigationDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
            if (!ExploreContainerFragment.Companion.showHeaderFyiButton(getIntent().getExtras())) {
                // Without the FYI button, the toolbar height is forced to the standard material
                // action bar height read from resources.
                ViewGroup.LayoutParams layoutParams = twsToolbar.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = ResourceStrings.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
                }
            }
        }
        setSearchVisibility(8);
    }

    @Override
    public boolean showHeaderFyiButton() {
        return ExploreContainerFragment.Companion.showHeaderFyiButton(getIntent().getExtras());
    }
}
