/*
 * Lens settings web fragment that follows account selection. Its listener is added on resume and
 * removed on destroy, both gated by supportsAccountChange, which is final and returns true. Each
 * non-empty selection whose allocation id differs from the last one seen updates
 * m_currentAccountAllocationId and calls accountSelected; selecting the same account again is
 * ignored.
 */
package atws.impact.lens;

import account.AccountSelectionListener;

import android.os.Bundle;

import activity.lens.BridgeWebAppFragment;

import account.Account;

import atws.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import control.ConnectionController;

import app.impact4.ImpactSubscription;

import text.StringUtils;

import webapp.finlens.WebAppSubscription;

public class ImpactLensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<BridgeWebAppFragment> {
    /**
     * Allocation id of the last account passed to accountSelected; null until the first non-empty
     * selection arrives.
     */
    protected String m_currentAccountAllocationId;
    private final AccountSelectionListener m_accountListener = selectedAccount -> {
        // Empty accounts are skipped and leave the stored id unchanged.
        if (!Account.isEmpty(selectedAccount)) {
            // Example: selections with ids X, X, Y give two accountSelected calls, one for X and
            // one for Y.
            if (!StringUtils.areEqual(m_currentAccountAllocationId, selectedAccount.getAllocationId())) {
                m_currentAccountAllocationId = selectedAccount.getAllocationId();
                accountSelected(selectedAccount);
            }
        }
    };

    @Override
    public BridgeWebAppFragment newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        // The FIN lens uses WebAppSubscription; every other lens uses ImpactSubscription.
        if (getCurrentLens() == Lens.FIN) {
            return new WebAppSubscription(subscriptionKey, webAppParams);
        }
        return new ImpactSubscription(subscriptionKey, webAppParams);
    }

    public static ImpactLensSettingsWebAppFragment getInstance(Bundle bundle) {
        // Factory used by ImpactLensSettingsWebAppActivity; the bundle becomes the fragment's
        // arguments.
        ImpactLensSettingsWebAppFragment lensSettingsWebAppFragment = new ImpactLensSettingsWebAppFragment();
        lensSettingsWebAppFragment.setArguments(bundle);
        return lensSettingsWebAppFragment;
    }

    @Override
    public String loggerName() {
        return "ImpactLensSettingsWebAppFragment";
    }

    @Override
    public void onDestroy() {
        if (supportsAccountChange()) {
            ConnectionController.getInstance().removeAccountListener(this.m_accountListener);
        }
        super.onDestroy();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (supportsAccountChange()) {
            // Added on every resume but removed only in onDestroy, so the listener also stays
            // active while the fragment is paused.
            ConnectionController.getInstance().addAccountListener(this.m_accountListener);
        }
    }

    @Override
    public final boolean supportsAccountChange() {
        return true;
    }
}
