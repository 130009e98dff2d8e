/*
 * Receives the outcomes of an order submission and passes them on to the OrderSubscriptionLogic
 * view. A failure (onResponse or onError) clears the pending flag, requests a CQE with the error
 * text and refreshes. A timeout (onTimeout, then onClose) shows a timeout message either in place
 * or while closing. A plain message either shows warnings or sends the order, then refreshes,
 * stores the last-used account and sends a telemetry ticket. A structured message only sets the
 * order message and stores the account.
 */
package atws.shared.activity.orders;

import java.util.Collection;
import java.util.Map;

import account.Account;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import control.OrderEntryTelemetryManager;

import app.resources2.ResourceStrings;

import orders.MessageWriter;
import orders.OrderFailResponse;
import orders.OrderFields;
import orders.OrderMessageSink;
import orders.OrderRecord;

import resources.StringIds;

import text.StringUtils;

import utils.DefaultSetting;
import utils.DefaultsHolder;
import utils.Logger2;

public class OrderSubmitCallback implements OrderMessageSink {
    public OrderSubscriptionLogic orderView;

    public OrderSubmitCallback(OrderSubscriptionLogic orderView) {
        this.orderView = orderView;
    }

    /**
     * A leg matches when the local order IDs are equal ignoring case, which counts only if
     * allowReverse is set, or when the leg's order ID equals the order's ID.
     */
    public static boolean isMatchingOrder(boolean allowReverse, String localOrderId, OrderFields order, MessageWriter.OrderLegIds diaLegIds) {
        return (allowReverse && StringUtils.equalsIgnoreCase(diaLegIds.getLocalOrderId(), localOrderId))
                || StringUtils.equalsNullSafe(diaLegIds.getOrderId(), order.orderId());
    }

    @Override //OrderMessageSink.onResponse
    public void onResponse(final String error, OrderFailResponse response) {
        // The pending flag is cleared before any UI work.
        orderView.setPendingUpdate(false);
        Logger2.log("Order submit fail:" + error);
        String cappedError;
        // A null or empty error falls back to the generic localized failure text.
        if (StringUtils.isNotEmpty(error)) {
            cappedError = error;
        } else {
            cappedError = ResourceStrings.getString(StringIds.order_submit_failed);
        }
        orderView.requestCqe(cappedError, response);
        orderView.refresh();
    }

    /** The submit timed out: the same as onClose. */
    public void onTimeout() {
        onClose();
    }

    @Override
    public void onClose() {
        Logger2.log("Order submit fail on timeout");
        DefaultSetting defaultSetting = DefaultsHolder.DEFAULT;
        // The message is shown in place only when the default setting is enabled and not locked;
        // in every other case the message is shown and the view is closed.
        if (defaultSetting.isEnabled() && !defaultSetting.isLocked()) {
            orderView.setMessageState(ResourceStrings.getString(StringIds.order_submit_timeout));
        } else {
            orderView.showMessageAndClose(ResourceStrings.getString(StringIds.order_submit_timeout));
        }
        orderView.refresh();
    }

    @Override
    public void onPlainMessage(MessageWriter msg) {
        Map warnings = msg.getWarnings();
        // The message's account string is what is passed on as the OCA group ID.
        String ocaGroupId = msg.getAccount();
        Long orderId = null;
        Long parentOrderId = null;
        String conid = null;

        String localOrderId = orderView.localOrderId();
        OrderFields order = orderView.getOrder();
        Collection<MessageWriter.OrderLegIds> legs = msg.getLegs();
        // When both a local order ID and an order are known, the first matching leg supplies the
        // IDs. If no leg matches, the method returns here, so nothing is shown, sent, refreshed,
        // stored or reported.
        if (localOrderId != null && order != null) {
            // RulesBackedOrderFields orders match only by order ID, never by local order ID.
            boolean allowReverse = !(order instanceof OrderFields.RulesBackedOrderFields);
            MessageWriter.OrderLegIds diaLegIds = legs.stream()
                    .filter(leg -> isMatchingOrder(allowReverse, localOrderId, order, leg))
                    .findFirst().orElse(null);
            if (diaLegIds == null) {
                return;
            }
            orderId = diaLegIds.getOrderId();
            parentOrderId = diaLegIds.getParentOrderId();
            conid = diaLegIds.getConid();
        } else {
            orderId = msg.getOrderId();
            parentOrderId = msg.getParentOrderId();
            conid = msg.getConid();
        }

        // When warnings are present they are shown, with conid as the last argument, and the order
        // is not sent here.
        if (warnings != null) {
            if (Logger2.isDebugEnabled()) {
                Logger2.debug(utils.StringUtils.joinWithPrefix(" warnings: ", warnings.values()));
            }
            orderView.showWarnings(warnings, orderId, parentOrderId, ocaGroupId, conid);
        } else {
            orderView.sendOrder(orderId, parentOrderId, ocaGroupId);
        }
        orderView.refresh();
        persistLastAccount();
        // The OCA group ID is set on the telemetry manager before the ticket is sent.
        OrderEntryTelemetryManager telemetryManager = OrderEntryTelemetryManager.INSTANCE;
        telemetryManager.setOcaGroupId(ocaGroupId);
        telemetryManager.sendTicket();
    }

    @Override //OrderMessageSink.onStructuredMessage
    public void onStructuredMessage(OrderRecord orderRecord) {
        // Unlike a plain message, this path does not refresh the view or send telemetry.
        orderView.setOrderMessage(orderRecord);
        persistLastAccount();
    }

    public void onError(String error) {
        // Treated as a failure with no response object.
        onResponse(error, null);
    }

    public final void persistLastAccount() {
        // An account ID is stored as the last-used allocation only when cost reports are allowed,
        // storage exists and an account is set.
        if (orderView.allowsCostReport()) {
            PersistentStorage storage = UserPersistentStorage.getInstance();
            if (storage != null) {
                Account account = orderView.getAccount();
                if (account != null) {
                    storage.setOrderLastUsedAllocation(account.getId());
                }
            }
        }
    }

    public void forwardWarnings(Map warnings, Long orderId, Long parentOrderId, String ocaGroupId, String conid) {
        orderView.showWarnings(warnings, orderId, parentOrderId, ocaGroupId, conid);
    }
}
