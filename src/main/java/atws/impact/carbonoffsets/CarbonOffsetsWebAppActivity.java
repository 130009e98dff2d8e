/*
 * Hosts the carbon offsets web fragment in an account-selector-aware activity, passing the
 * launching intent's extras both as the fragment's arguments and to the fragment companion check
 * that decides whether the header FYI button shows.
 */
package atws.impact.carbonoffsets;

import android.os.Bundle;

import atws.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity;

public final class CarbonOffsetsWebAppActivity extends ImpactBaseWebAccountSelectorAwareActivity<CarbonOffsetsContainerFragment> {

    @Override
    public CarbonOffsetsContainerFragment createFragment() {
        CarbonOffsetsContainerFragment webAppFragment = new CarbonOffsetsContainerFragment();
        Bundle args = getIntent().getExtras();
        webAppFragment.setArguments(args);
        return webAppFragment;
    }

    @Override
    public String screenNameForFeedback() {
        return "Carbon Offsets";
    }

    @Override
    public boolean showHeaderFyiButton() {
        Bundle args = getIntent().getExtras();

        return CarbonOffsetsContainerFragment.Companion.showHeaderFyiButton(args);
    }
}
