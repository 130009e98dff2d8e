/*
 * Single-fragment activity for contract details that chooses its fragment by mode:
 * GTContractDetailsFragment in global trader mode, ImpactContractDetailsFragment otherwise, each
 * given the intent extras as arguments. It runs fullscreen with its own title layout, turns off
 * the nav menu, navigation CES and trade launchpad, and forwards privacy mode and back presses to
 * the fragment.
 */
package atws.impact.contractdetails3;

import android.os.Bundle;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.global.contractdetails3.GTContractDetailsFragment;

import control.AllowedFeatures;

public class ContractDetailsActivity3 extends BaseSingleFragmentActivity<ContractDetailsFragment> {

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details3;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void setupPrivacyMode(boolean privacyModeEnabled) {
        // Privacy mode handling is delegated to the fragment, which receives this activity as
        // well.
        fragment().setupPrivacyMode(privacyModeEnabled, this);
    }

    @Override
    public void togglePrivacyMode() {
        fragment().togglePrivacyMode(this);
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back; only when it returns false does the
        // activity's default back handling run.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public ContractDetailsFragment createFragment() {
        ContractDetailsFragment fragment;
        if (AllowedFeatures.isGlobalTrader()) {
            fragment = new GTContractDetailsFragment();
        } else {
            fragment = new ImpactContractDetailsFragment();
        }
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
