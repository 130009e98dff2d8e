package app.orders.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.contracts.ConidExchange;
import app.contracts.ContractDetails;
import app.tagging.ContractParser;
import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixField;

/**
 * One order of an order list, as the orders subscription sends it: the fields of its message.
 * A later message of the same order updates it; the fields it carries win over the old ones.
 */
public class OrderData {

    private final BaseRequest m_fields;

    private OrderData(BaseRequest fields) {
        m_fields = fields;
    }

    public static OrderData create(BaseRequest message) {
        BaseRequest copy = new BaseRequest(message.getType());
        copy.getFields().addAll(message.getFields());
        return new OrderData(copy);
    }

    /** The order with the fields of the update applied; it reports the order as changed when a value differs. */
    public Update applyUpdate(BaseRequest update) {
        BaseRequest merged = new BaseRequest(m_fields.getType());
        merged.getFields().addAll(m_fields.getFields());
        boolean changed = false;
        for (Object field : update.getFields()) {
            int tag = FixField.tagOf(field);
            String text = FixField.textOf(field);
            String old = merged.getFieldValue(tag);
            if (old == null ? text != null : !old.equals(text)) {
                changed = true;
            }
            merged.remove(tag);
            merged.getFields().add(field);
        }
        OrderData order = new OrderData(merged);
        return new Update(order, changed ? Collections.singletonList(order) : Collections.<OrderData>emptyList());
    }

    public Long getOrderId() {
        return FieldTags.ORDER_ID.getValue(m_fields);
    }

    public Long getFlags() {
        return FieldTags.ORDER_FLAGS.getTyped(m_fields);
    }

    public String getConidex() {
        return FieldTags.CONIDEX.getString(m_fields);
    }

    /** The conid of the order's contract (CONIDEX; 0 when it names none): what the post-trade screen sorts by. */
    public long getInitiatorId() {
        return ConidExchange.parseConid(getConidex());
    }

    public String symbol() {
        return FieldTags.SYMBOL.getString(m_fields);
    }

    public String localSymbol() {
        return FieldTags.LOCAL_SYMBOL.getString(m_fields);
    }

    public String secType() {
        return FieldTags.SEC_TYPE.getString(m_fields);
    }

    public String companyName() {
        return FieldTags.COMPANY_NAME.getString(m_fields);
    }

    public String description() {
        return FieldTags.DESCRIPTION.getString(m_fields);
    }

    /** An order that names no symbol of its own and is shown by its description. */
    public Boolean isDescriptionOnly() {
        return isEmpty(symbol()) && isEmpty(localSymbol()) && !isEmpty(description());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public String status() {
        return FieldTags.ORDER_STATUS.getString(m_fields);
    }

    public Character side() {
        return FieldTags.SIDE.getTyped(m_fields);
    }

    public String extPosHolder() {
        return FieldTags.EXT_POS_HOLDER.getString(m_fields);
    }

    /** The code of the one-cancels-another group type of the order. */
    public String ocaType() {
        return FieldTags.ORDER_SUBTYPE.getString(m_fields);
    }

    public String getOriginatorName() {
        return FieldTags.ORDER_ORIGIN.getString(m_fields);
    }

    public String getExchange() {
        return FieldTags.EXCHANGE.getString(m_fields);
    }

    public Boolean getRoutingFlag() {
        return ContractParser.parseBool(FieldTags.ROUTING.getString(m_fields));
    }

    /** What the order is related to (RELATED_TO); null when the row says nothing of it. */
    public RelatedTo relatedTo() {
        String text = FieldTags.RELATED_TO.getString(m_fields);
        return text == null ? null : new RelatedTo(text);
    }

    public String relatedToText() {
        return FieldTags.RELATED_TO_TEXT.getString(m_fields);
    }

    public ContractDetails getContractDetails() {
        return new ContractDetails(null, symbol(), companyName(), getExchange(), secType(), description());
    }

    /** The items an order is related to, as the row lists them. */
    public static class RelatedTo {
        private final List<String> m_matches = new ArrayList<String>();

        RelatedTo(String text) {
            for (String item : text.split(";")) {
                if (!isEmpty(item.trim())) {
                    m_matches.add(item.trim());
                }
            }
        }

        public boolean hasMatches() {
            return !m_matches.isEmpty();
        }
    }

    /** An order after an update, and the orders that the update changed. */
    public static class Update {
        private final OrderData m_order;
        private final List<OrderData> m_changed;

        Update(OrderData order, List<OrderData> changed) {
            m_order = order;
            m_changed = new ArrayList<OrderData>(changed);
        }

        public OrderData getOrderData() {
            return m_order;
        }

        public List<OrderData> getChangedOrders() {
            return m_changed;
        }
    }
}
