/*
 * Hosts a single MtaFragment, which receives the launching intent's extras as its arguments, and
 * hands the subscription and navigate-away handling to that fragment. Search clicks, back presses
 * and, when not opened as root, the nav menu button each pass their leaving step to the fragment's
 * navigateAway as a Runnable instead of running it directly. isNavigationRoot and onNavMenuClick
 * both depend on openInRoot, so the same flag decides whether the header button opens the menu or
 * goes back.
 */
package atws.activity.mta;

import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.SelectContractIntents;

import navigation.NavigateAwayListener;

public class MtaActivity extends BaseSingleFragmentActivity<MtaFragment>
        implements NavigateAwayListener, NavigationRootHost {

    @Override
    public MtaFragment createFragment() {
        MtaFragment fragment = new MtaFragment();
        // The fragment gets the same extras the activity was started with, so values put on the
        // intent by the caller reach the fragment.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    private MtaFragment mtaFragment() {
        return fragment();
    }

    @Override
    public BaseSubscription getSubscription() {
        return mtaFragment().getSubscription();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> navigateAway(() -> startActivity(SelectContractIntents.createBaseIntent(MtaActivity.this)));
    }

    @Override
    public void navigateAway(Runnable action) {
        mtaFragment().navigateAway(action);
    }

    @Override
    public void onNavMenuClick(View v) {
        // As a navigation root, the button opens the nav menu through the base class; otherwise it
        // behaves like back, which also goes through the fragment's navigateAway.
        if (openInRoot()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The base back handling is wrapped in a lambda so it runs only when the fragment runs the
        // action it is given.
        fragment().navigateAway(() -> MtaActivity.super.onBackPressed());
    }
}
