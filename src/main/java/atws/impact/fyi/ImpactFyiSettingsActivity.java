/*
 * Hosts ImpactFyiSettingsFragment under a back-arrow title layout with no FYI header button, no
 * options menu and no trade launchpad. In a read-only session it does not stay open, either on
 * create or on resume: it finishes and hands a fresh intent for its own class to
 * roRwSwitchLogic().
 */
package atws.impact.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

import app.navigation.NavigationHub;

public class ImpactFyiSettingsActivity extends BaseSingleFragmentActivity {
    @Override
    public ActivityHost createFragment() {
        return new ImpactFyiSettingsFragment();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        // When the session is read-only, this instance finishes and hands roRwSwitchLogic() a new
        // intent for its own class. The same check repeats on resume.
        if (NavigationHub.getLoginIntents().isReadOnly()) {
            finish();
            roRwSwitchLogic().A(new Intent(this, getClass()));
        }
        // The toolbar's navigation icon acts as the back button.
        getTwsToolbar().getNavigationView().setOnClickListener(view -> onBackPressed());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onResumeGuarded() {
        if (NavigationHub.getLoginIntents().isReadOnly()) {
            finish();
            roRwSwitchLogic().A(new Intent(this, getClass()));
        }
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
