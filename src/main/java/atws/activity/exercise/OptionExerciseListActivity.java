/*
 * Single-fragment activity that hosts OptionExerciseListFragment. Page config items come from that
 * fragment. The toolbar title depends on the option-roll feature flag, and whether the screen
 * opened as the navigation root decides its title layout and what the nav button does.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.DescriptionHost;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;

import app.root.RootActivity;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import java.util.List;

public class OptionExerciseListActivity extends BaseSingleFragmentActivity<OptionExerciseListFragment> implements DescriptionHost, NavigationRootHost {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public OptionExerciseListFragment createFragment() {
        return new OptionExerciseListFragment();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Delegates to the hosted fragment, so it needs the fragment to exist already.
        return fragment().configItemsList();
    }

    @Override
    public RootActivity description() {
        // The description always uses the exercise-and-roll label, even when the toolbar shows the
        // plain exercise title.
        return new RootActivity(ResourceStrings.getString(R.string.OPTION_EXERCISE_ROLL));
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            // With option roll enabled the title reads as exercise-and-roll; otherwise it is the
            // plain exercise title.
            final int titleRes = ConnectionController.instance().featureFlags().optionRollEnabled() ?
                    R.string.OPTION_EXERCISE_ROLL :
                    R.string.OPTION_EXERCISE;
            twsToolbar.setTitleText(ResourceStrings.getString(titleRes));
        }
    }

    @Override
    public int customTitleLayoutId() {
        // Opened as root, the screen uses the plain title layout; otherwise it uses the variant
        // with a back control.
        return openInRoot() ? R.layout.option_exercise_list_window_title :
                R.layout.option_exercise_list_window_title_back;
    }

    @Override
    public void onNavMenuClick(View v) {
        // As navigation root, the button opens the base navigation menu; otherwise it behaves like
        // back.
        if (isNavigationRoot()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }
}
