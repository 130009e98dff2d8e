/*
 * Runs a PIN-based customer verification inside a host fragment. On a fresh start it asks for a
 * PIN. When the PIN comes back it reads the verify code, timestamp and user id from the extras and
 * passes them with the PIN to the presenter's verify. The presenter reports back through onResult
 * while bindModel has set this controller as its listener. A failed result shows an error, and a
 * success shows alert 7. Dismissing alert 7 finishes the activity and removes it from recents.
 */
package app.lorvavia.custverify;

import android.os.BaseBundle;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;

import app.resources2.ResourceStrings;

import lorvavia.LorvaViaState;
import lorvavia.LorvaViaVerificationPresenter;

public class LorvaViaCustomerVerificationController extends LorvaViaFragmentController implements LorvaViaVerificationPresenter.Listener {

    public LorvaViaCustomerVerificationController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int progressResultNumber, Bundle bundle) {
        super(savedInstanceState, hostFragment, progressResultNumber, bundle);

        // Only on a fresh start; a restored instance does not prompt for the PIN again.
        if (savedInstanceState == null) {
            requestPin(4, true, 0, R.string.LORVAVIA_CUSTVER_PIN_TITLE, R.string.LORVAVIA_CUSTVER_VERIFY);
        }
    }

    public final void showVerifiedMessage() {
        // Id 7 is the alert that onAlertDismissed intercepts to close the activity.
        showAlert(7, ResourceStrings.getString(R.string.YOUR_IDENTITY_HAS_BEEN_VERIFIED), ResourceStrings.getString(R.string.CUSTOMER_VERIFIED_DETAILS), LorvaViaAlertFragment.successImage(getFragment().requireContext()), R.string.DONE, 0);
    }

    @Override
    public void onResult(LorvaViaState.Result result) {
        // A null result is ignored and any progress shown stays in place.
        if (result == null) return;
        dismissProgress();
        if (result.isFailed()) {
            showError(result.getMessage());
        } else {
            showVerifiedMessage();
        }
    }

    @Override
    public String getModelTag() {
        return LorvaViaVerificationPresenter.MODEL_TAG;
    }

    @Override
    public void bindModel() {
        LorvaViaVerificationPresenter presenter = (LorvaViaVerificationPresenter) getPresenter();
        presenter.setListener(this);
    }

    @Override
    public void unbindModel() {
        LorvaViaVerificationPresenter presenter = (LorvaViaVerificationPresenter) getPresenter();
        // Pairs with bindModel, so results that arrive while unbound do not reach this controller.
        presenter.setListener(null);
    }

    @Override
    public LorvaViaVerificationPresenter createPresenter() {
        return getModelRegistry().getVerificationPresenter(getModelKey());
    }

    @Override
    public void onRequestPinResult(int i, int i2, String pin) {
        // An existing progress fragment means a verify request is already in flight, so a second
        // PIN submission is dropped instead of sending verify twice.
        if (hasNoProgressFragment()) {
            BaseBundle bundle = getExtras();
            log.debug("onRequestPinResult() bundle keys=" + bundle.keySet());
            String custVerifyCode = bundle.getString("custVerifyCode");
            String timestampForHash = bundle.getString("timestampForHash");
            String userId = bundle.getString("userId");
            log.debug(" custVerifyCode=" + (custVerifyCode != null ? "***" : "null") + "; timestampForHash=" + timestampForHash + "; userId=" + userId);
            LorvaViaVerificationPresenter presenter = (LorvaViaVerificationPresenter) getPresenter();
            presenter.verify(pin, custVerifyCode, timestampForHash, userId);
        } else {
            log.warning("LorvaViaCustomerVerificationController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void onAlertDismissed(int i) {
        // Only the success alert ends the flow; every other alert id goes to the base handling.
        if (i != 7) {
            super.onAlertDismissed(i);
        } else {
            LorvaViaActivity.finishAndRemoveFromRecentsList(getFragment().requireActivity());
        }
    }
}
