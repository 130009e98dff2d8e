package app.orders.cap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import app.order.CostReportData;
import app.order.OrderRequest;
import app.resources2.ResourceStrings;
import app.tagging.FieldTags;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import control.ConnectionController;

import messages.FixMessage;
import messaging.HeartbeatCallback;

import ui.dialog.CapErrorDialog;

import utils.Logger2;

/**
 * The close-all-positions requests ("CL") of its screen and the cost-report state. The initial
 * request tells whether a cost report is offered; an order request ("F") gives the cost report of
 * the closing orders; a pending order ("P") closes the positions and the screen. A reply with an
 * ERROR_TEXT shows it in the error dialog (113).
 */
public class CloseAllPositionsSubscription extends BaseSubscription {

    private CostReportData m_costReportData;
    private boolean m_costReportPending;

    public CloseAllPositionsSubscription(SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onSubscribe() {
        if (m_costReportData == null) {
            sendMessage(OrderRequest.ofRequest());
        }
    }

    public CostReportData getCostReportData() {
        return m_costReportData;
    }

    public boolean isCostReportPending() {
        return m_costReportPending;
    }

    public void setCostReportPending(boolean pending) {
        m_costReportPending = pending;
    }

    /** Sends the request; its reply comes back on the UI thread. */
    public void sendMessage(final OrderRequest request) {
        final String type = FieldTags.REQUEST_TYPE.extract(request);
        ConnectionController.getInstance().sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(final FixMessage message) {
                runOnUiThread(() -> onReply(type, message));
            }

            @Override
            public void onFail(final String reason) {
                runOnUiThread(() -> showError(reason));
            }
        });
    }

    private void onReply(String type, FixMessage message) {
        String error = FieldTags.ERROR_TEXT.extract(message.payload());
        if (error != null) {
            showError(error);
            return;
        }
        Activity activity = activity();
        CostReportData data = new CostReportData(message);
        if ("P".equals(type)) {
            if (activity != null) {
                activity.finish();
            }
        } else if ("F".equals(type)) {
            Logger2.log("CloseAllPositionsSubscription: cost report of " + data.getOrderKey() + ": " + data.getEuCostReport());
            m_costReportData = data;
            m_costReportPending = false;
        } else {
            m_costReportData = data;
            if (activity instanceof CloseAllPositionsCallbacks) {
                ((CloseAllPositionsCallbacks) activity).processInitialResponse(data);
            }
        }
    }

    private void showError(String message) {
        Activity activity = activity();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putString("cap_error_message", message);
            activity.showDialog(113, args);
        }
    }

    /** The disclaimer of the exit tool (dialog 110). */
    public Dialog createDisclaimerDialog() {
        Activity activity = activity();
        return activity == null ? null : new AlertDialog.Builder(activity)
                .setMessage(ResourceStrings.getString(R.string.DISCLAIMER_EXIT_TOOL))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** The error dialog (113); its text comes from the prepare arguments. */
    public Dialog createErrorDialog(Activity activity, Bundle args) {
        CapErrorDialog dialog = new CapErrorDialog(activity, 0);
        dialog.setErrorMessage(args != null ? args.getString("cap_error_message", "") : "");
        return dialog;
    }
}
