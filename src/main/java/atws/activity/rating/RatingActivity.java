/*
 * Hosts RatingFragment under a back-style title bar whose navigation button acts as the system
 * back action.
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class RatingActivity extends BaseSingleFragmentActivity {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public ActivityHost createFragment() {
        return new RatingFragment();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Runs after super.onCreateGuarded, which is when the toolbar is expected to exist, so the
        // navigation view can be wired.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
