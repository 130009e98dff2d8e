/*
 * Fetches a P&L computation breakdown for one field, one contract and an optional account, and
 * drives the bottom sheet through a loading state and a display state. Each resume sends a new
 * request. A reply stores the result and resets the display state, while an error clears the state
 * and asks the sheet to show the message and close. onResult pushes a stored result to the sheet
 * unless it is already displaying.
 */
package atws.activity.contractdetails2;

import atws.activity.base.SectionFragment;
import atws.app.R;
import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import app.contracts.DataListener;
import app.contracts.PnlComputationRequest;
import app.contracts.PnlComputationResult;
import app.contracts.PnlRequestFactory;

import messages.BaseRequest;

import utils.Logger2;

public class PnlComputationSubscription extends ActivityHost {

    public final SubscriptionState loadingState = new LoadingState();
    public final SubscriptionState displayState = new DisplayState();
    /**
     * Last result received; null until the first reply arrives.
     */
    public PnlComputationResult pnlComputation;
    public String fieldId;
    public String conidEx;
    public String account;

    public PnlComputationSubscription(BaseSubscription.SubscriptionKey sKey, String fieldId, String conidEx, String account) {
        super(sKey);
        this.fieldId = fieldId;
        this.conidEx = conidEx;
        this.account = account;
    }

    public final void requestPnlComputation(String fieldId, String conidEx, String account) {
        // The loading state is reset before the request is sent.
        loadingState.reset();

        // The factory takes conidEx before fieldId, the reverse of this method's parameter order.
        BaseRequest request = PnlRequestFactory.createRequest(conidEx, fieldId, account);

        PnlComputationRequest pnlRequest = new PnlComputationRequest(
                new DataListener() {
                    @Override
                    public void onMessage(String errorMessage) {
                        Logger2.error("Pnl computation request fail: " + errorMessage);
                        // The state is cleared before the sheet is told, and a null message falls
                        // back to the localized "no items" string.
                        setState(null);
                        PnLComputationBottomSheetFragment fragment = getFragment();
                        if (fragment != null) {
                            fragment.pnlComputationDisplayFailed(errorMessage == null ?
                                    ResourceStrings.getString(R.string.NO_ITEMS_TO_DISPLAY) : errorMessage);
                        }
                    }

                    @Override
                    public void onData(PnlComputationResult data) {
                        // Stores the result first, so the display state's update can read it.
                        setPnlComputation(PnlComputationSubscription.this, data);
                        getDisplayState(PnlComputationSubscription.this).reset();
                    }
                });

        ConnectionController.getInstance().sendMessage(request, pnlRequest);
    }

    @Override
    public PnLComputationBottomSheetFragment getFragment() {
        return (PnLComputationBottomSheetFragment) super.getFragment();
    }

    @Override
    public void onResume() {
        // Each resume repeats the request with the values given at construction, and onPause stops
        // nothing.
        requestPnlComputation(fieldId, conidEx, account);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResult(SectionFragment fragment) {
        // Skips the update when the display state is already current or no result has arrived yet.
        if (getCurrentState() != displayState && pnlComputation != null) {
            displayState.onUpdate();
        }
    }

    public static SubscriptionState getDisplayState(PnlComputationSubscription subscription) {
        return subscription.displayState;
    }

    public static PnlComputationResult getPnlComputation(PnlComputationSubscription subscription) {
        return subscription.pnlComputation;
    }

    public static void setPnlComputation(PnlComputationSubscription subscription, PnlComputationResult result) {
        subscription.pnlComputation = result;
    }

    public class LoadingState extends SubscriptionState {

        @Override
        public void onEnter() {
        }

        @Override
        public void onExit() {
            setLoading(false);
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public void onUpdate() {
            setLoading(true);
        }

        public final void setLoading(boolean b) {
            PnLComputationBottomSheetFragment fragment = getFragment();
            if (fragment != null) {
                fragment.loading(b);
            }
        }


    }

    public class DisplayState extends SubscriptionState {

        @Override
        public void onEnter() {
        }

        @Override
        public void onExit() {
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public void onUpdate() {
            PnLComputationBottomSheetFragment fragment = getFragment();
            if (fragment != null) {
                // Reads the stored result's items; onResult calls this only once a result is
                // stored.
                fragment.displayPnlComputation(getPnlComputation(PnlComputationSubscription.this).getItems());
            }
        }
    }
}
