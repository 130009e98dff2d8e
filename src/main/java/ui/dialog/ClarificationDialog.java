/*
 * An action dialog whose container view hosts a ClarificationUiLogic for one clarification id. The
 * dialog shows that id with the order origin each time it starts, and it resends pending
 * clarification work when it stops.
 */
package ui.dialog;

import android.content.Context;

import app.theme.ClarificationUiLogic;

import crypto.ContractClarificationOrigin;

import resources.LayoutIds;

public class ClarificationDialog extends ActionDialogBase {

    public final String clarificationId;
    public final ClarificationUiLogic clarifier;

    public ClarificationDialog(Context context, String message,
            int positiveRes, int negativeRes, int neutralRes, Runnable positiveAction, Runnable negativeAction, Runnable neutralAction,
            String clarificationId) {
        super(context, message, null, positiveRes, negativeRes, neutralRes, positiveAction, negativeAction, neutralAction);
        this.clarificationId = clarificationId;
        // The logic is built on the container view during construction, so it already exists when
        // onStart calls show on it.
        clarifier = new ClarificationUiLogic(getContainerView(), -1, true, false);
    }
    
    @Override
    public int getLayoutId() { 
        return LayoutIds.F;
    }

    @Override
    public void onStart() {
        super.onStart();
        clarifier.show(clarificationId, ContractClarificationOrigin.ORDER);
    }

    @Override
    public void onStop() {
        // Pending work is resent before the superclass stop runs.
        clarifier.resendPending();
        super.onStop();
    }
}
