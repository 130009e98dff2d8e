package atws.shared.orders.preview;

import java.util.concurrent.atomic.AtomicBoolean;

import android.app.Dialog;

import app.contracts.ConidExchange;
import app.flags.OrderPreviewModel;
import atws.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionDelegate;
import atws.shared.activity.orders.OrderDataParcelable;
import atws.shared.activity.orders.OrderSubmitCallback;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import control.ConnectionController;
import control.Record;
import messages.InvalidDataException;
import orderinfo.OrderInstrument;
import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import response.OrderPreviewMessage;
import text.StringUtils;
import utils.Logger2;

/**
 * The order of the preview sheet (OrderPreviewBottomSheetDialogFragment): when shown it asks the
 * backend for the order's preview and hands it to the sheet; the sheet's submit sends the same order,
 * and a placed order (with its warnings answered) closes the sheet through onOrderDone.
 */
public class OrderPreviewSubscription extends OrderSubscriptionLogic {

    private final Record m_record;
    private char m_side;
    private String m_conidEx;
    private String m_symbol;
    private String m_targetConidEx;
    private boolean m_closeOrder;
    private OrderDataParcelable m_orderData;
    private OrderRulesResponse m_orderRules;
    private OrderInstrument m_headerParams;
    private String m_orderOrigin;
    private OrderPreviewMessage.Preview m_orderPreview;
    private boolean m_previewRequested;
    private final AtomicBoolean m_transmitInProgress = new AtomicBoolean(false);

    public OrderPreviewSubscription(BaseSubscription.SubscriptionKey key, Record record, char side) {
        super(key);
        m_record = record;
        m_side = side;
    }

    @Override
    public String loggerName() {
        return "OrderPreviewSubscription";
    }

    @Override
    public SubscriptionDelegate createState() {
        return null;
    }

    public void setConidEx(String conidEx) {
        m_conidEx = conidEx;
    }

    public void setSymbol(String symbol) {
        m_symbol = symbol;
    }

    public void setSide(char side) {
        m_side = side;
    }

    public void setTargetConidEx(String targetConidEx) {
        m_targetConidEx = targetConidEx;
    }

    public void setCloseOrder(boolean closeOrder) {
        m_closeOrder = closeOrder;
    }

    public void setOrderData(OrderDataParcelable orderData) {
        m_orderData = orderData;
    }

    public void setOrderRules(OrderRulesResponse orderRules) {
        m_orderRules = orderRules;
    }

    public void setHeaderParams(OrderInstrument headerParams) {
        m_headerParams = headerParams;
    }

    public void setOrderOrigin(String orderOrigin) {
        m_orderOrigin = orderOrigin;
    }

    public Record record() {
        return m_record;
    }

    public char side() {
        return m_side;
    }

    public String conidEx() {
        return m_conidEx;
    }

    public String symbol() {
        return m_symbol;
    }

    public String targetConidEx() {
        return m_targetConidEx;
    }

    public boolean closeOrder() {
        return m_closeOrder;
    }

    public OrderDataParcelable orderData() {
        return m_orderData;
    }

    public OrderRulesResponse orderRules() {
        return m_orderRules;
    }

    public OrderInstrument headerParams() {
        return m_headerParams;
    }

    public String orderOrigin() {
        return m_orderOrigin;
    }

    /** The preview, or null while it has not come. */
    public OrderPreviewMessage.Preview orderPreview() {
        return m_orderPreview;
    }

    public String nonTaxableInfo() {
        return m_orderPreview != null ? m_orderPreview.nonTaxableInfo() : "";
    }

    /** Set while a submit is on its way. */
    public AtomicBoolean transmitInProgress() {
        return m_transmitInProgress;
    }

    /** The sheet is shown (FragmentLogic.performAction): the preview is asked for once. */
    @Override
    public void onResume() {
        super.onResume();
        if (!m_previewRequested) {
            requestPreview();
        }
    }

    /** Asks for the preview of the order; the answer goes to the sheet. */
    private void requestPreview() {
        Order order;
        try {
            order = orderRequest();
        } catch (InvalidDataException e) {
            onPreview(OrderPreviewMessage.Preview.failed(e.getMessage(), null));
            return;
        }
        m_previewRequested = true;
        OrderPreviewModel request = new OrderPreviewModel();
        order.writeTo(request);
        ConnectionController.getInstance().sendMessage(request, new OrderPreviewMessage(this::onPreview));
    }

    private void onPreview(OrderPreviewMessage.Preview preview) {
        m_orderPreview = preview;
        OrderPreviewBottomSheetDialogFragment sheet = sheet();
        if (sheet != null) {
            sheet.onOrderPreview();
        }
    }

    /** Nothing to do when the preview has been shown; the sheet reads it from orderPreview(). */
    public void notifyDataReceived() {
        Logger2.debug("OrderPreviewSubscription preview shown: " + m_orderPreview);
    }

    /** A submit starts; a failed submit (OrderSubmitCallback.onResponse) clears the pending update. */
    public void prepareTransmit() {
        m_transmitInProgress.set(true);
        setPendingUpdate(true);
    }

    public OrderSubmitCallback orderSubmitProcessor() {
        return dialogCallbacks;
    }

    /**
     * The order of the sheet, built from the order data: its account, quantity, type, limit and stop
     * prices, time in force and outside-RTH flag, for the conid and exchange of conidEx and the side.
     */
    public Order orderRequest() throws InvalidDataException {
        if (m_orderData == null || StringUtils.isEmpty(m_conidEx)) {
            throw new InvalidDataException("No order to preview");
        }
        Double quantity = parse(m_orderData.getQuantity());
        if (quantity == null) {
            throw new InvalidDataException("Invalid quantity: " + m_orderData.getQuantity());
        }
        OrderTypeToken type = OrderTypeToken.fromCode(m_orderData.getOrderType());
        Double limit = parse(m_orderData.getLimitPrice());
        Double stop = parse(m_orderData.getStopPrice());
        Order order = Order.create(m_orderData.getAccount(), String.valueOf(ConidExchange.conidOf(m_conidEx)), quantity,
                null, null, ConidExchange.parseExchange(m_conidEx), type, m_side,
                limit != null ? limit : Double.MAX_VALUE, stop != null ? stop : Double.MAX_VALUE,
                null, null, m_orderData.getTif(), Boolean.valueOf(m_orderData.getOutsideRth()), null, null, false, false);
        order.setSymbol(m_symbol);
        return order;
    }

    private static Double parse(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Dialog createConfirmationDialog() {
        return messageDialogState.createDialog();
    }

    public Dialog createWarningDialog() {
        return warningState.createDialog();
    }

    private OrderPreviewBottomSheetDialogFragment sheet() {
        ActivityHost host = fragment();
        return host instanceof OrderPreviewBottomSheetDialogFragment ? (OrderPreviewBottomSheetDialogFragment) host : null;
    }

    @Override
    public void refresh() {
        OrderPreviewBottomSheetDialogFragment sheet = sheet();
        if (sheet != null) {
            sheet.onOrderPreview();
        }
    }

    /** The preview keeps no failed order. */
    @Override
    public void clearFailedOrderState() {
    }

    /** The order is placed: the submit is over and the sheet closes. */
    @Override
    public void sendOrder(Long orderId, Long parentOrderId, String orderKey) {
        m_transmitInProgress.set(false);
        OrderPreviewBottomSheetDialogFragment sheet = sheet();
        if (sheet != null && orderId != null) {
            sheet.onOrderDone(m_conidEx, orderId, m_side);
        }
    }

    @Override
    public void handleOrderUpdate(Long orderId, Long parentOrderId, boolean refreshNeeded) {
        if (refreshNeeded) {
            refresh();
        }
    }
}
