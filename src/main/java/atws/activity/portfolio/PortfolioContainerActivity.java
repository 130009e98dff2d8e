/*
 * Hosts the portfolio container fragment in an activity and passes the launching intent's extras
 * to it as arguments. The configuration menu comes from that fragment once it exists; until then
 * the inherited list is used.
 */
package atws.activity.portfolio;

import android.os.Bundle;

import atws.shared.activity.configmenu.PageConfigContext;

import java.util.List;

import app.root.RootActivity;

/**
 * Activity class for Portfolio UI.
 */
public class PortfolioContainerActivity extends BasePortfolioContainerActivity<PortfolioContainerFragment> {

  @Override
  public PortfolioContainerFragment createFragment() {
    PortfolioContainerFragment containerFragment = new PortfolioContainerFragment();
    Bundle args = getIntent().getExtras();
    // getExtras() returns null when the intent carries no extras, and the fragment then starts
    // without arguments.
    containerFragment.setArguments(args);
    return containerFragment;
  }

  @Override
  public List<PageConfigContext> configItemsList() {
    List<PageConfigContext> result = super.configItemsList();
    PortfolioContainerFragment fragment = fragment();
    return fragment != null ? fragment.configItemsList() : result;
  }

  @Override
  public RootActivity description() {
    return new RootActivity(PortfolioContainerActivity.class);
  }
}
