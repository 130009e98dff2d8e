/*
 * Single-fragment screen that hosts FilterResultFragment under a themed back-arrow title, with the
 * navigation menu turned off.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class FilterResultActivity extends BaseSingleFragmentActivity {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The toolbar navigation icon acts as the back key, so tapping it leaves the screen the
        // same way a back press does.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public ActivityHost createFragment() {
        return new FilterResultFragment();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofeedback_back;
    }
}
