/*
 * Hosts an ImpactPortfolioContainerFragment built from the launching intent's extras. On every
 * resume it copies that fragment's title and title view into the activity title.
 */
package atws.impact.portfolio;

import app.root.RootActivity;
import atws.activity.portfolio.BasePortfolioContainerActivity;
import atws.app.R;

public class ImpactPortfolioContainerActivity extends BasePortfolioContainerActivity<ImpactPortfolioContainerFragment> {

    @Override
    public ImpactPortfolioContainerFragment createFragment() {
        ImpactPortfolioContainerFragment fragment = new ImpactPortfolioContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_portfolio_container;
    }

    @Override
    public RootActivity description() {
        return new RootActivity(ImpactPortfolioContainerActivity.class);
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        // The launchpad shows only when this activity is the navigation root and both the base
        // activity and the fragment allow it.
        return isNavigationRoot() && super.enableImpactTradeLaunchpad() && fragment().enableImpactTradeLaunchpad();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        setTitle(fragment().getTitle(), fragment().getTitleView());
    }
}
