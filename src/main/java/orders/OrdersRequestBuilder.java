/*
 * Assembles an "OS" BaseRequest from a set of optional filters. Each argument is first turned into
 * the value for its field tag, or into null when it counts as unset. The put helper then adds only
 * the non-null values, and initialize is called once all fields are in place.
 */
package orders;

import app.contracts.ConidExchange;
import app.marketdata.MarketDataFlags;
import app.tagging.FieldTags;

import messages.BaseRequest;

import text.StringUtils;

/**
 * Builds the orders subscription request ("OS"): which account's orders, optionally only those of
 * one contract or one order, in which statuses and of which type, changed since when, with which
 * market data per order, under which view key; each field is written only when it is set.
 */
public final class OrdersRequestBuilder {

    public static final String TYPE = "OS";

    private OrdersRequestBuilder() {
    }

    public static BaseRequest buildOrderRequest(String account, ConidExchange conidFilter, Long orderIdFilter,
                                                OrdersStatusFilter statusFilter, String orderType, long lastFilterUpdatedTime,
                                                MarketDataFlags marketDataFlags, String messageKey, String accountId,
                                                LiveOrderStatusFilterFlagType dataSource, Boolean snapshot, Integer numberOfItems,
                                                Object reserved1, Object reserved2) {
        BaseRequest request = new BaseRequest(TYPE);
        put(request, FieldTags.ACCOUNT, StringUtils.isNotEmpty(account) ? account : null);
        put(request, FieldTags.ACCOUNT_ID, StringUtils.isNotEmpty(accountId) ? accountId : null);
        put(request, FieldTags.CONIDEX, conidFilter != null ? conidFilter.toString() : null);
        // A negative order id counts as unset, so -1 writes no ORDER_ID field, while 0 and above
        // are sent.
        put(request, FieldTags.ORDER_ID, orderIdFilter != null && orderIdFilter >= 0 ? orderIdFilter : null);
        // A non-null status filter is still left out unless its shouldSend returns true.
        put(request, FieldTags.ORDER_STATUS_FILTER, statusFilter != null && statusFilter.shouldSend() ? statusFilter.value() : null);
        put(request, FieldTags.ORDER_TYPE, StringUtils.isNotEmpty(orderType) ? orderType : null);
        // A time of 0 or below writes no TIMESTAMP field.
        put(request, FieldTags.TIMESTAMP, lastFilterUpdatedTime > 0 ? Long.valueOf(lastFilterUpdatedTime) : null);
        put(request, FieldTags.MKT_DATA_FLAGS, marketDataFlags != null ? marketDataFlags.toString() : null);
        put(request, FieldTags.REQUEST_KEY, StringUtils.isNotEmpty(messageKey) ? messageKey : null);
        put(request, FieldTags.FILTERS, dataSource != null ? dataSource.getId() : null);
        // The Boolean is put as given, so false is still sent; only null leaves the field out.
        put(request, FieldTags.SNAPSHOT, snapshot);
        // The row count is sent as its decimal text.
        put(request, FieldTags.MAX_ROWS, numberOfItems != null ? numberOfItems.toString() : null);
        request.initialize();
        return request;
    }

    /**
     * Dropping null values here is how every unset argument above stays out of the request.
     */
    private static void put(BaseRequest request, FieldTags.FieldTagType tag, Object value) {
        if (value != null) {
            request.add(tag.of(value));
        }
    }
}
