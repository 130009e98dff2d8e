/*
 * Hosts a single AccountFragment and changes its chrome depending on openInRoot(). When opened as
 * root, it reports itself as the navigation root, is opaque, uses the title layout without back
 * and search, and leaves nav menu clicks to the base class. Otherwise it is transparent, uses the
 * back and search title, and treats a nav menu click as back. Config menu items come from the
 * fragment.
 */
package atws.activity.account;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationAware;
import atws.activity.base.NavigationRootHost;
import atws.activity.base.SectionFragment;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;

import java.util.List;

public class AccountActivity extends BaseSingleFragmentActivity implements NavigationAware, NavigationRootHost {

  public boolean isNavigationRoot() {
    return openInRoot();
  }

  public boolean supportsTheming() {
    return true;
  }

  public List<PageConfigContext> configItemsList() {
    // The cast assumes fragment() returns the instance built by createFragment.
    return ((AccountFragment) fragment()).configItemsList();
  }

  public int customTitleLayoutId() {
    return openInRoot() ? R.layout.window_title_privacy_3dot : R.layout.window_title_privacy_back_search_3dot;
  }

  public boolean isTransparent() {
    return !openInRoot();
  }

  public void onNavMenuClick(View v) {
    if (openInRoot()) {
      super.onNavMenuClick(v);
    } else {
      onBackPressed();
    }
  }

  public SectionFragment createFragment() {
    AccountFragment fragment = new AccountFragment();
    // Passes the launching intent's extras on as the fragment's arguments.
    fragment.setArguments(getIntent().getExtras());
    return fragment;
  }
}
