package atws.activity.orders.posttrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.orders.list.OrderData;
import app.resources2.ResourceStrings;

import atws.app.R;

import orders.OrderRulesResponse;
import orders.OrderStatusSubscription;

/**
 * The rows of the order summary after a trade, in the order shown: each gives its label and its
 * value, taken either from an order of an OCA group (OrderData) or from the status of a single
 * order; a row without a value is left out.
 */
public enum OrderSummaryData {
    SYMBOL(R.string.SYMBOL) {
        @Override
        public String getValueFromOrderRecord(OrderData order) {
            return order.symbol();
        }
    },
    ORDER(R.string.ORDER) {
        @Override
        public String getValueFromOrderRecord(OrderData order) {
            return order.description();
        }

        @Override
        public String getValueFromOrderStatusRecordAndOrderRulesResponse(OrderStatusSubscription status, OrderRulesResponse rules) {
            return status.getOrderType();
        }
    },
    QUANTITY(R.string.QUANTITY) {
        @Override
        public String getValueFromOrderStatusRecordAndOrderRulesResponse(OrderStatusSubscription status, OrderRulesResponse rules) {
            Number total = status.getTotalSizeOrCash();
            return total != null ? OrderRulesResponse.formatPlain(total.doubleValue()) : null;
        }
    },
    PRICE(R.string.LIMIT) {
        @Override
        public String getValueFromOrderStatusRecordAndOrderRulesResponse(OrderStatusSubscription status, OrderRulesResponse rules) {
            return status.getLimitText();
        }
    },
    TIME_IN_FORCE(R.string.TIME_IN_FORCE) {
        @Override
        public String getValueFromOrderStatusRecordAndOrderRulesResponse(OrderStatusSubscription status, OrderRulesResponse rules) {
            return status.getTimeInForce();
        }
    },
    EXCHANGE(R.string.EXCHANGE) {
        @Override
        public String getValueFromOrderRecord(OrderData order) {
            return order.getExchange();
        }
    };

    private static final List<OrderSummaryData> ENTRIES = Collections.unmodifiableList(Arrays.asList(values()));

    private final int m_labelRes;

    OrderSummaryData(int labelRes) {
        m_labelRes = labelRes;
    }

    public static List<OrderSummaryData> getEntries() {
        return ENTRIES;
    }

    public String getLabel() {
        return ResourceStrings.getString(m_labelRes);
    }

    /**
     * The value of an order of an OCA group; null when the row does not apply.
     */
    public String getValueFromOrderRecord(OrderData order) {
        return null;
    }

    /**
     * The value of a single order from its status and order rules; null when the row does not
     * apply.
     */
    public String getValueFromOrderStatusRecordAndOrderRulesResponse(OrderStatusSubscription status, OrderRulesResponse rules) {
        return null;
    }
}
