/*
 * Single-fragment screen for the alert list that passes the intent extras to its fragment as
 * arguments. Whether it acts as a navigation root follows openInRoot. As root it uses the menu
 * title layout and the nav button opens the menu; otherwise it uses a back title and the nav
 * button goes back. Config items come from the fragment, or are an empty list when there is no
 * fragment or it returns null.
 */
package atws.activity.alerts;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.ArrayList;
import java.util.List;

public class AlertsListActivity extends BaseSingleFragmentActivity<AlertsListFragment> implements NavigationRootHost {

    @Override
    public AlertsListFragment createFragment() {
        AlertsListFragment fragment = new AlertsListFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return isNavigationRoot()
                ? R.layout.window_title_privacy_3dot
                : R.layout.window_title_privacy_back_3dot;
    }
    
    @Override
    public void onNavMenuClick(View view) {
        if (openInRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> configItemsList = fragment() != null
                ? fragment().configItemsList()
                : null;
        return configItemsList == null
            ? new ArrayList<PageConfigContext>()
            : configItemsList;
    }
}
