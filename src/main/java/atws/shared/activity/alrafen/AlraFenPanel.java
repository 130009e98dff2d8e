/*
 * Runs the cancel-order flow for the AlraFen screen. CancelOrdersAction is a confirmation dialog
 * filled by updateOrders; on confirm it starts an activity whose callback hands the selected ids
 * to CancelOrdersProcessor. The processor cancels orders one at a time through
 * ConnectionController, sending the next one only after the previous listener finishes, and
 * collects any failure texts. When the list is empty it either shows the collected messages or
 * releases its own state. The panel also owns the AlraFenModel and the last-update time.
 */
package atws.shared.activity.alrafen;

import android.app.Activity;
import android.content.Context;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.RoRwSwitchLogic2;

import control.ConnectionController;

import resources.StringIds;

import app.alrafen.OrderScreenHost;

import orders.OrderListener;
import orders.OrderSubscriptionMessage;

import text.StringUtils;

import utils.Logger2;
import utils.StringList;

public class AlraFenPanel {

    private final ActivityHost activity;

    private final CancelOrdersProcessor cancelProcessor;

    private final AlraFenHost host;

    private final ActivityHost.ActivityHandler rowHelper;

    private final ActivityHost.MessageAction optionHelper;

    private final ActivityHost.MessageAction subscriptionHelper;

    private final AlraFenModel model;

    private long lastUpdate;

    private final CancelOrdersAction cancelAction;

    public AlraFenPanel(ActivityHost activity, AlraFenHost host, String conidEx) {
        lastUpdate = 0;
        this.host = host;
        this.activity = activity;
        cancelAction = new CancelOrdersAction();
        cancelProcessor = new CancelOrdersProcessor();
        subscriptionHelper =  activity.new MessageAction();
        optionHelper= activity.new MessageAction();
        rowHelper =  activity.new ActivityHandler(true, host.getEmptyAction());
        model = new AlraFenModel(host, conidEx);
    }

    public CancelOrdersAction getCancelAction() {
        return cancelAction;
    }

    public ActivityHost.MessageAction getOptionHelper() {
        return optionHelper;
    }

    public ActivityHost.ActivityHandler getRowHelper() {
        return rowHelper;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public AlraFenModel getModel() {
        return model;
    }

    private class CancelOrdersProcessor extends ActivityHost.ActivityHandler {
        /**
         * The same list object that the dialog holds, so the in-place edits and removals made here
         * change the dialog's list as well.
         */
        StringList orderIds;
        /**
         * Newline-separated failure texts for one cancel batch; cleared at the start of each
         * batch.
         */
        StringBuffer messages = new StringBuffer();

        public CancelOrdersProcessor() {
            activity.super(true, host.getEmptyAction());
        }

        private void appendMessage(String msg) {
            if (messages.length() > 0) {
                messages.append("\n");
            }
            messages.append(msg);
        }

        void cancelOrders(StringList selectedOrders) {
            show();
            orderIds = selectedOrders;
            messages.setLength(0);
            // A trailing /P is stripped in place, for example 1234/P becomes 1234, because
            // sendCancel parses each id as a long.
            for (int i = 0; i < orderIds.size(); i++) {
                String id = orderIds.getString(i);
                if (id.endsWith("/P")) {
                    // remove the "/P" suffix from the ID
                    String newId = id.substring(0, id.length() - 2);
                    orderIds.setElementAt(newId, i);
                }
            }
            // Only the first id is sent here; the rest follow one at a time from finish.
            sendCancel();
        }

        private OrderListener listenerFor(final String orderId) {
            return new OrderListener() {
                @Override
                public void onOrderUpdate(OrderSubscriptionMessage msg) {
                    String failureListStr = msg.getPrimaryKey();
                    String message = "Cancel Order OK: " + msg.getSecondaryKey() +
                            ", failureList=" + failureListStr;
                    if (Logger2.isLogEnabled()) {
                        Logger2.log(message);
                    }
                    // A successful update is reported only when its primary key holds a failure
                    // list.
                    if (StringUtils.isNotNull(failureListStr)) {
                        appendMessage(message);
                    }
                    finish();
                }

                @Override
                public void onRejected(String msg) {
                    Logger2.err("Order cancel failed: " + msg);
                    appendMessage(msg);
                    finish();
                }

                private void finish() {
                    // Each response removes its own id. If ids remain, the new first id is sent,
                    // so cancels run strictly in sequence.
                    orderIds.remove(orderId);
                    if (orderIds.isEmpty()) {
                        // When all ids are done, any collected text is shown as one message; if
                        // there is none, the processor's state is released instead.
                        if (messages.length() > 0) {
                            subscriptionHelper.showMessage(messages.toString());
                        } else {
                            activity.releaseState(CancelOrdersProcessor.this);
                        }
                    } else {
                        sendCancel();
                    }
                }
            };
        }

        private void sendCancel() {
            // The id at index 0 must parse as a long, otherwise Long.parseLong throws
            // NumberFormatException.
            String id = orderIds.getString(0);
            OrderListener listener = listenerFor(id);
            OrderSubscriptionMessage msg = OrderSubscriptionMessage.create(null, new Long(Long.parseLong(id)), null, null);
            ConnectionController.getInstance().sendOrderCancel(msg, listener);
        }
    }

    public class CancelOrdersAction extends ActivityHost.DialogAction {
        StringList selectedOrders;

        public CancelOrdersAction() {
            activity.super(StringIds.cancelOrderTitle, StringIds.cancelOrderMessage, Integer.MAX_VALUE);
        }

        @Override
        public void onCancel() {        }

        @Override
        public void onNeutral() {
            OrderScreenHost ui = host.getActivityView();
            if(ui != null) {
                ui.openJaltaVio();
            }
        }

        @Override
        public void onDone() {
            Activity a = activity.activity();
            if (a != null) {
                // Nothing happens when no activity is available; otherwise the cancel runs from
                // the callback of the started activity.
                RoRwSwitchLogic2.startActivityFromActivity(a, context -> cancelOrders((Context) context));
            }

        }

        private void cancelOrders(Context context) {
            cancelProcessor.cancelOrders(selectedOrders);
        }

        public void updateOrders(String title, StringList orders) {
            selectedOrders = orders;
            // Two or more orders switch the button to the multiple-orders id; a single order gets
            // the same value the constructor passes.
            setButtonId(orders.size() > 1 ? StringIds.cancelMultipleOrders : Integer.MAX_VALUE);
            showText(title);
        }
    }
}
