/*
 * Impact variant of the contract details fragment: it shows a footer with a disclosures link and a
 * scoring methodology FAQ link, relays account changes to every section fragment, and asks the
 * impact section's web app to refresh when the lens request returns. The account listener is added
 * in onResumeGuarded and removed in onDestroyGuarded.
 */
package atws.impact.contractdetails3;

import account.Account;
import account.AccountSelectionListener;

import android.content.Intent;
import android.view.View;

import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetailsSection;
import atws.impact.legal.ImpactLegalActivity;
import atws.shared.persistent.AppSettings;
import atws.shared.util.FaqUtils;
import atws.shared.util.RequestCodes;

import control.ConnectionController;

public class ImpactContractDetailsFragment extends ContractDetailsFragment {

    /**
     * Held in a field so the very same listener instance can be removed in onDestroyGuarded.
     */
    private final AccountSelectionListener m_accountChangeListener = account -> onAccountChanged(account);

    @Override
    public String loggerName() {
        return "ImpactContractDetailsFragment";
    }

    @Override
    public void initFooter(View footerView) {
        footerView.setVisibility(View.VISIBLE);

        View disclosures = footerView.findViewById(R.id.disclosures);
        disclosures.setOnClickListener(v -> startActivity(new Intent(getContext(), ImpactLegalActivity.class)));

        View impactScoringMethodology = footerView.findViewById(R.id.scoring_methodology);
        FaqUtils.setFaqClickListenerWithIcon(impactScoringMethodology, "impact_methodology", R.string.IMPACT_SCORING_METHODOLOGY);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, final Intent data) {
        // Only this request code is acted on; resultCode and data are not read, so any result of
        // that request triggers a refresh.
        if (requestCode == RequestCodes.REFRESH_IMPACT_LENS) refreshImpactLens();
    }

    private void onAccountChanged(final Account account) {
        for(ContractDetailsSection section : getSectionFragments()) {
            section.onAccountChanged(account);
        }
    }

    private void refreshImpactLens() {
        // If no section is registered under the impact id, nothing is sent; otherwise the web app
        // receives a JSON message whose action is refresh.
        ContractDetailsSection section = getSectionFragment(AppSettings.sectionId("impact"));
        if (section != null) {
            section.sendMessageToWebApp("{\"action\":\"refresh\"}");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ConnectionController.getInstance().addAccountListener(m_accountChangeListener);
    }

    @Override
    public void onDestroyGuarded() {
        ConnectionController.getInstance().removeAccountListener(m_accountChangeListener);
        super.onDestroyGuarded();
    }

}
