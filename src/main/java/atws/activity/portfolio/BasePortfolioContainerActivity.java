/*
 * Hosts a single portfolio container fragment and hands search clicks, window-focus changes and
 * page switches to it. Whether the activity is a navigation root comes from openInRoot. That
 * choice selects the title layout and decides whether the nav button goes back or runs the base
 * behaviour.
 */
package atws.activity.portfolio;

import android.view.View;

import app.root.RootActivity;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.DescriptionHost;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePortfolioContainerActivity<FragT extends BasePortfolioContainerFragment> extends BaseSingleFragmentActivity<FragT>
        implements NavigationRootHost, DescriptionHost, PortfolioPageSwitcher {

    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public int customTitleLayoutId() {
        // A root screen uses the title without back and search; any other screen gets the variant
        // that has them.
        return isNavigationRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
    }

    @Override
    public abstract RootActivity description();

    @Override
    public View.OnClickListener getSearchClickListener() {
        View.OnClickListener onClickListener = super.getSearchClickListener();

        // The fragment receives the default listener and may return a replacement; a null result
        // keeps the default.
        View.OnClickListener containerSearchClickListener = ((BasePortfolioContainerFragment) fragment()).getSearchClickListener(onClickListener);
        if (containerSearchClickListener != null) {
            onClickListener = containerSearchClickListener;
        }
        return onClickListener;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View btn) {
        // Outside the navigation root, the nav button acts as Back.
        if (!isNavigationRoot()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(btn);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ((BasePortfolioContainerFragment) (fragment())).onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean supportsTheming() {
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
    public boolean switchToPortfolioPage(PortfolioPageNames page, boolean errIfAbsent) {
        // Returns false when no fragment is attached; otherwise the fragment's own result is
        // passed through.
        BasePortfolioContainerFragment fragment = (BasePortfolioContainerFragment) fragment();
        if (fragment != null) {
            return fragment.switchToPortfolioPage(page, errIfAbsent);
        }
        return false;
    }
}
