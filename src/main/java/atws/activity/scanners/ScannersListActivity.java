/*
 * Hosts a ScannersListFragment, and each behaviour here depends on openInRoot(). As the navigation
 * root, the screen is opaque and uses the plain title layout, and the nav button opens the base
 * navigation menu. Otherwise, it is transparent and uses the back-and-search title layout, and the
 * nav button acts as Back. Config menu items are taken from the fragment.
 */
package atws.activity.scanners;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationAware;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.List;

public class ScannersListActivity extends BaseSingleFragmentActivity<ScannersListFragment> implements NavigationAware, NavigationRootHost {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public ScannersListFragment createFragment() {
        return new ScannersListFragment();
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean isTransparent() {
        return !openInRoot();
    }

    @Override
    public int customTitleLayoutId() {
        return openInRoot() ? R.layout.window_title_default_3dot : R.layout.window_title_default_back_search_3dot;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public void onNavMenuClick(View view) {
        if (openInRoot()) {
            super.onNavMenuClick(view);
        }
        else {
            onBackPressed();
        }
    }
}
