package atws.activity.homepage;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;

/**
 * The home page as a screen of its own (the root container shows the same fragment); a stored last
 * screen of this class is opened as the home page fragment.
 */
public class HomepageActivity extends BaseSingleFragmentActivity<HomepageFragment<?>> implements NavigationRootHost {

    @Override
    public HomepageFragment<?> createFragment() {
        HomepageFragment<?> fragment = new HomepageFragment<>();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
