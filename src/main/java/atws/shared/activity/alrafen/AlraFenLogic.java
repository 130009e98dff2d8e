/*
 * Drives a screen of book rows for one contract. It loads rows from a cache storage, turns them
 * into ComboModel rows for the table model, and fetches order rules for the contract. start
 * requests order rules, either at once or after an allocation dialog loads. It then attaches
 * storageListener and points the storage at the current account and contract. Storage updates
 * either rebuild all rows or signal changed indices, and failures reset the table to empty.
 * orderRulesRequest holds the id of a request in flight and orderRules the last answer; the row
 * helpers read orders, parent ids, prices and focus from storage rows, and dispose detaches and
 * closes the storage.
 */
package atws.shared.activity.alrafen;

import account.Account;
import account.AllocationInfoDialog;

import android.content.Context;

import atws.shared.util.ThemeUtil;

import combo.model.ComboModel;
import combo.model.ComboView;

import control.ConnectionController;

import app.resources2.ResourceStrings;

import app.contracts.ConidExchange;

import orders.OrderRulesCallback;
import orders.OrderRulesResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.ColorRes;
import resources.StringIds;

import storage.BookTraderRow;
import storage.BookTraderStorage;
import storage.StorageListener;

import strings.AppStrings;

import text.Logger;
import text.StringUtils;

import utils.Logger2;
import utils.StringList;
import utils.TaggedLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class AlraFenLogic {

    public final Logger log = new TaggedLogger("AlraFenLogic@" + hashCode());
    /**
     * Posted through viewListener.postRunnable2 when the storage fails; it puts the table in the
     * EMPTY state and reloads it.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            table.setState(amc.table.ListState.EMPTY, null);
            table.fireReloaded();
        }
    };
    public final AlraFenModel table;

    public final ComboView viewListener;
    public final StorageListener storageListener = new StorageListener() {
        @Override
        public void onFail(String error) {
            viewListener.postRunnable2(refreshTask);
            log.err("m_listener.fail: " + error);
            // Only a cancellation message maps to Canceled; any other error becomes Other.
            FailReason reason = FailReason.findByError(error);
            viewListener.showFailure(reason);
        }

        @Override
        public void onUpdate(final int[] indices, boolean isReset, boolean needClearSelection, int focusedRow,
                boolean hasRows) {
            if (needClearSelection) {
                viewListener.clearSelection();
            }

            // A reset with rows rebuilds every ComboModel. In a dark theme it uses the colors read
            // from resources in the constructor, otherwise the storage defaults. A reset with no
            // rows only reloads the table.
            if (isReset) {
                if (hasRows) {
                    Context ctx = table.getContext();
                    if (ctx != null && ThemeUtil.isDarkTheme(ctx)) {
                        recreateRows(bidColumn, askColumn);
                    } else {
                        recreateRows(storage.getDefaultBidColumn(), storage.getDefaultAskColumn());
                    }
                } else {
                    table.fireReloaded();
                }
            } else {
                // A partial update refreshes only the changed indices, and the table recenters on
                // the focused row only when storage still marks that row focused.
                table.fireIndicesChanged(indices);
                if (focusedRow >= 0 && isRowFocused(focusedRow)) {
                    viewListener.recenterTable(focusedRow);
                }
            }
        }
    };

    public final ConidExchange conidEx;
    public BookTraderStorage storage;
    public AllocationInfoDialog pendingLoad;

    /**
     * Holds the id returned by sendOrderJson while an order-rules request is in flight, and null
     * otherwise. A non-empty value makes requestOrderRules skip sending another request.
     */
    public String orderRulesRequest;
    /**
     * Holds the last order-rules answer. It is reset to null before each new request and on
     * failure, so null means no rules are available yet.
     */
    public OrderRulesResponse orderRules;

    public final int bidColumn;
    public final int askColumn;

    public enum FailReason {
        Canceled, Other;

        /**
         * Only Canceled can pass the filter. The result is Canceled when the error contains
         * "Canceled" or the localized cancel message, as checked by Logger2.contains, and Other
         * for any other text.
         */
        public static FailReason findByError(String error) {
            return Arrays
                    .stream(values())
                    .filter(v -> isCanceled(error, v))
                    .findAny()
                    .orElse(FailReason.Other);
        }

        private static boolean isCanceled(String error, FailReason v) {
            return v == Canceled && (
                    Logger2.contains(error, "Canceled")
                            || Logger2.contains(error, ResourceStrings.getString(StringIds.CANCELED_ERROR)));
        }
    }

    public AlraFenLogic(String conidEx, AlraFenModel table, ComboView viewListener) {
        // The passed string is parsed into conid and exchange. The debug line shows
        // "conid@exchange", or only the conid when the exchange is empty.
        this.conidEx = new ConidExchange(conidEx, false);
        if (log.extLogEnabled()) {
            log.debug(String.format("created for ConidEx [%s]",
                    this.conidEx.getConid() + (StringUtils.isNotEmpty(this.conidEx.getExchange())
                            ? "@" + this.conidEx.getExchange()
                            : "")));
        }
        this.table = table;
        this.viewListener = viewListener;
        // These are read once here and used by the storage listener when it rebuilds rows in a
        // dark theme.
        this.bidColumn = ResourceStrings.getColor(ColorRes.BID_COLOR);
        this.askColumn = ResourceStrings.getColor(ColorRes.ASK_COLOR);
    }

    public final void requestOrderRules(final String conidEx) {

        if (StringUtils.isNotEmpty(orderRulesRequest)) {
            return;
        }

        if (log.extLogEnabled()) {
            log.debug(String.format(".subscribeOrderRules requesting rules for conidEx: %s. TimeStamp: %s", conidEx, System
                    .currentTimeMillis()));
        }

        // Both outcomes clear orderRulesRequest, so a later call is not blocked by the in-flight
        // guard above.
        OrderRulesCallback outsideRth = new OrderRulesCallback() {
            @Override
            public void onFail(String error) {
                orderRulesRequest = null;
                orderRules = null;
                if (log.extLogEnabled()) {
                    log.debug("orderRulesProcessor.fail: " + error);
                }
                viewListener.removeSymbol(error);
            }

            @Override
            public void onSuccess(OrderRulesResponse response) {
                orderRulesRequest = null;
                if (log.extLogEnabled()) {
                    log.debug(String.format("String.format(orderRulesProcessor.onOrderRules requestRules OK: " +
                                    "TimeStamp: %s Response: %s",
                            System.currentTimeMillis(), response));
                }
                orderRules = response;
                viewListener.refresh();
            }
        };

        ConnectionController conn = ConnectionController.getInstance();
        conn.sendFyi(orderRulesRequest);
        // Cleared before sending, so getOrderRules returns null until the new answer arrives.
        orderRules = null;
        // The request is sent for side 'B' with the preset from createOrderRulesPreset. The
        // returned id is kept until one of the callbacks runs.
        orderRulesRequest = conn.sendOrderJson(conidEx, 'B', createOrderRulesPreset(), outsideRth);
    }

    public String getStorageName() {
        return (storage != null ? storage.getName() : null);
    }

    /**
     * The storage is detached from its source and listener before it is closed.
     */
    public void dispose() {
        if (storage != null) {
            storage.setSource(null, null, null);
            storage.setListener(null);
            storage.close();
        }
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
    }

    public boolean hasRow(int row) {
        return storage != null && storage.getRowCount() > row;
    }

    public void cancelOrdersInRow(char action, int rowId) {

        if (storage == null) {
            log.err(".cancelOrdersInRow can't cancel orders. Storage is null");
            return;
        }

        BookTraderRow row = storage.getRow(rowId);
        if (row == null) {
            return;
        }

        // Any action other than 'B' is handled as sell.
        boolean isBuy = action == 'B';
        StringList orders;
        if (isBuy) {
            orders = row.getBuyOrders();
        } else {
            orders = row.getSellOrders();
        }
        if (orders == null) {
            return;
        }

        // The message joins the cancel prefix with the buy or sell label, trims the result, and
        // appends a space and the row price. It ends up as "<prefix label> 101.5".
        String admonition = AppStrings.combine(
                AppStrings.getString(AppStrings.CANCEL_ORDERS_PREFIX),
                AppStrings.getString(isBuy ? AppStrings.BUY_ORDERS : AppStrings.SELL_ORDERS)).trim() +
                " "
                + getRowPrice(rowId);

        viewListener.updateRow(admonition, orders);
    }

    /**
     * Returns the buy parent id for 'B' and the sell parent id for 'S'. It returns null for any
     * other action, a missing row or no storage. The stored id string is parsed as a long.
     */
    public Long getParentOrderId(char action, int rowId) {

        if (storage == null) {
            log.err(".getParentOrderId error. Storage is null");
            return null;
        }

        BookTraderRow row = storage.getRow(rowId);
        String parentId = null;
        if (row != null) {
            if (action == 'S') {
                parentId = row.getSellParentId();
            } else {
                if (action == 'B') {
                    parentId = row.getBuyParentId();
                }
            }
        }

        return parentId != null ? Long.parseLong(parentId) : null;
    }

    /**
     * Scans the rows from the top and returns the index of the first row with a parent id on the
     * given side ('B' for buy, anything else for sell). It returns -1 when no row has one or the
     * storage is missing.
     */
    public int getParentOrderRowIndex(char action) {
        if (storage == null) {
            log.err(".getParentOrderRowIndex can't parent order row. Storage is null");
            return -1;
        }
        for (int i = 0; i < storage.getRowCount(); i++) {
            BookTraderRow row = storage.getRow(i);
            if (row != null) {
                String parentOrderId = action == 'B' ? row.getBuyParentId() : row.getSellParentId();
                if (parentOrderId != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getRowPrice(int rowId) {

        if (storage == null) {
            log.err(".getRowPrice can't get price. Storage is null");
            return null;
        }

        BookTraderRow row = storage.getRow(rowId);
        if (row == null) {
            return null;
        }

        String price = row.getPrice();
        // Keeps only the part after the first '@', trimmed: a price "3 @ 101.25" gives "101.25". A
        // price without '@' is returned as it is.
        int atIdx = price.indexOf('@');
        if (atIdx != -1) {
            price = price.substring(atIdx + 1).trim();
        }
        return price;
    }

    public final boolean isRowFocused(int rowId) {
        if (storage == null) {
            log.err(".isRowFocused can't detect focus. Storage is null");
            return false;
        }

        BookTraderRow row = storage.getRow(rowId);
        return row != null && row.isFocused();
    }

    /**
     * Builds the preset {"FG":["JPS"]} for the order-rules request. If building it throws
     * JSONException, the error is logged and rc is returned as it stands.
     */
    public final JSONObject createOrderRulesPreset() {

        JSONObject rc = null;
        try {
            rc = new JSONObject();
            JSONArray v = new JSONArray();
            v.put("JPS");
            rc.put("FG", v);
        } catch (JSONException e) {
            log.err(".createJsonPreset cannot create json preset for order rules request");
        }
        return rc;
    }

    public boolean rowHasOrders(char action, int rowId) {
        if (storage == null) {
            log.err(".rowHasOrders can't get orders. Storage is null");
            return false;
        }

        BookTraderRow row = storage.getRow(rowId);
        if (row == null) {
            return false;
        }
        // 'B' checks buy orders and 'S' checks sell orders; any other action gives false.
        return action == 'B' && row.getBuyOrders() != null || action == 'S' && row.getSellOrders() != null;
    }

    /**
     * Replaces the table items in place and reloads the table. recreateRows calls it through
     * viewListener.postRunnable2 rather than directly.
     */
    public final void replaceRows(final ComboModel[] rows) {
        final Vector items = table.getItems();
        items.removeAllElements();
        Collections.addAll(items, rows);
        table.fireReloaded();
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public void recreateRows(final int bidColumn, final int askColumn) {
        if (storage == null) {
            log.err(".cancelOrdersInRow can't recreate rows. Storage is null");
            return;
        }

        // Each model is built from a storage row here and given the bid/ask colors through
        // setPage. The table's items are swapped only inside the posted runnable.
        int rowSize = storage.getRowCount();
        final ComboModel[] rows = new ComboModel[rowSize];
        for (int i = 0; i < rowSize; i++) {
            rows[i] = viewListener.createComboModel(storage.getRow(i));
            rows[i].setPage(bidColumn, askColumn);
        }
        viewListener.postRunnable2(() -> replaceRows(rows));
    }

    public void refreshOrderRules() {
        // A pending request id is passed to sendFyi and then cleared, so requestOrderRules below
        // is not skipped by its in-flight guard.
        if (StringUtils.isNotEmpty(orderRulesRequest)) {
            ConnectionController.getInstance().sendFyi(orderRulesRequest);
            orderRulesRequest = null;
        }
        orderRules = null;
        requestOrderRules(conidEx.getConidEx());
    }

    public void start() {
        final String conidExValue = conidEx.getConidEx();
        // When the subscription manager is ready, the rules request waits for the
        // AllocationInfoDialog's onLoad; otherwise it is sent at once.
        if (ConnectionController.getInstance().getSubscriptionManager().isReady()) {
            pendingLoad = new AllocationInfoDialog("AlraFenLogic") {
                @Override
                public void onLoad() {
                    requestOrderRules(conidExValue);
                }
            };
        } else {
            requestOrderRules(conidExValue);
        }
        storage = ConnectionController.getInstance().getCacheStore();
        // The listener is attached before setSource, so it is in place when the source is set.
        // When there is no current account, no source is set.
        storage.setListener(storageListener);
        Account acct = ConnectionController.getInstance().getCurrentAccount();
        if (acct != null) {
            storage.setSource(acct.getAccountId(), conidEx.getConid(), conidEx.getExchange());
        }
        // pendingLoad is shown only after the storage is wired. dispose cancels it if it is still
        // set.
        if (pendingLoad != null) {
            pendingLoad.show();
        }
    }

    public String getConidEx() {
        return conidEx.getConidEx();
    }
}
