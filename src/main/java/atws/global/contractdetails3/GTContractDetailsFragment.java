package atws.global.contractdetails3;

import android.view.View;

import atws.impact.contractdetails3.ContractDetailsFragment;

/**
 * The contract details screen of global trader mode: the common screen without the impact footer (its
 * disclosures and impact scoring methodology links).
 */
public class GTContractDetailsFragment extends ContractDetailsFragment {

    @Override
    public String loggerName() {
        return "GTContractDetailsFragment";
    }

    @Override
    public void initFooter(View footerView) {
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }
}
