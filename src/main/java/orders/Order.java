/*
 * Carries one order's fields, from prices and type code to trader, desk and status flags, plus
 * nested sub-orders and bracket children. The static create method turns caller values into an
 * order. It keeps a limit or stop price only when the order type uses one, and Double.MAX_VALUE
 * marks a price as absent. Fields that are not constructor parameters stay null until a setter
 * fills them. writeTo flattens the order and every nested order into a single request, and equals
 * and hashCode compare the whole tree.
 */
package orders;

import app.tagging.FieldTags;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class Order {

    public String account;
    public final String orderId;
    public final Character kind;
    public final Double bid;
    public final Double ask;
    public final String tokenCode;
    public final Double limit;
    public final Double stop;
    public final Double minimum;
    public final Double maximum;
    public final Double lot;
    public final String currency;
    public final String venue;
    public final String route;
    public Long timestamp;
    public final Boolean expired;
    public final Character tif;
    public String trader;
    public String desk;
    public String ticket;
    public Boolean confirmed;
    /**
     * Created on the first addSubOrder. findAmountSubOrder and findPriceSubOrder search it, and
     * writeTo writes each entry after this order's own fields.
     */
    public LinkedList<Order> subOrders;
    /**
     * Always present, so getAttributeText, setAttributeText and loadAttributes need no null check.
     */
    public final OrderRequestPayload attributes = new OrderRequestPayload();
    public final Boolean hidden;
    public final Double iceberg;


    public Character side;
    public Double averagePrice;
    public String clientRef;
    public String symbol;
    public Double fee;
    public Boolean filled;
    public Long sequence;
    public Boolean cancelled;

    public Long version;
    public final String strategy;
    public String exchange;

    /**
     * A primitive, so it starts false, unlike the Boolean status fields, which start null.
     */
    public boolean active;
    public Boolean reviewed;
    public String comment;

    /**
     * When true, writeTo adds NEEDS_ACK before any other field of this order.
     */
    public boolean needsAck;

    public String message;
    public String note;
    public final boolean auto;

    /**
     * Written after subOrders; a non-null, non-empty list also makes writeTo add CHILD_ORDERS and
     * MEMO.
     */
    public List<Order> children;
    public String memo;
    public Integer priority;
    public String decisionMaker;
    /** The cash amount of a cash-quantity order. */
    public Double fee2;
    /** When the user wants the order cancelled (ms since epoch). */
    public Long manualCancelTime;

    /**
     * Arguments are positional, and many neighbours share a type, such as the five Doubles from
     * limit to lot, so swapping two of them still compiles.
     */
    public Order(String account, String orderId, Character kind, Double bid, Double ask, String tokenCode,
                 Double limit, Double stop, Double minimum, Double maximum, Double lot,
                 String currency, String venue, String route, Long timestamp, Boolean expired,
                 Character tif, String trader, String desk, Boolean hidden, Double iceberg,
                 String strategy,
                 String exchange, Boolean reviewed, boolean auto) {
        this.account = account;
        this.orderId = orderId;
        this.kind = kind;
        this.bid = bid;
        this.ask = ask;
        this.tokenCode = tokenCode;
        this.limit = limit;
        this.stop = stop;
        this.minimum = minimum;
        this.maximum = maximum;
        this.lot = lot;
        this.currency = currency;
        this.venue = venue;
        this.route = route;
        this.timestamp = timestamp;
        this.expired = expired;
        this.tif = tif;
        this.trader = trader;
        this.desk = desk;
        this.hidden = hidden;
        this.iceberg = iceberg;
        this.strategy = strategy;
        this.exchange = exchange;
        this.reviewed = reviewed;
        this.auto = auto;
    }

    public static boolean isAmountType(OrderTypeToken typeToken) {
        // Types that carry a limit price: LIMIT and STOP_LIMIT.
        return typeToken == OrderTypeToken.LIMIT || typeToken == OrderTypeToken.STOP_LIMIT;
    }

    public static boolean isPriceType(OrderTypeToken typeToken) {
        // Types that carry a stop price: STOP and STOP_LIMIT, so STOP_LIMIT belongs to both sets.
        return typeToken == OrderTypeToken.STOP || typeToken == OrderTypeToken.STOP_LIMIT;
    }

    public static boolean isAmountOrder(Order order) {
        // Unlike isAmountType, this matches LIMIT only, so a STOP_LIMIT sub-order is found by
        // findPriceSubOrder but never by findAmountSubOrder.
        return OrderTypeToken.findByCode(order.getTokenCode()) == OrderTypeToken.LIMIT;
    }

    public static boolean isPriceOrder(Order order) {
        return isPriceType(OrderTypeToken.findByCode(order.getTokenCode()));
    }

    /**
     * Double.MAX_VALUE for limit or stop means no price. For example, LIMIT with limit 101.5 and
     * stop MAX_VALUE stores limit 101.5 and stop null. STOP with the same values stores both as
     * null, since STOP takes no limit price and the stop is MAX_VALUE. ask, minimum, maximum, lot,
     * venue, route, timestamp, tif, iceberg and strategy are always null on this path.
     */
    public static Order create(String account, String orderId, Double bid, Character side, Double avgPrice, String orderTicket, OrderTypeToken typeToken,
                               char kind, double limit, double stop, String trader, String desk, String currency, Boolean hidden, Boolean expired,
                               String exchange, Boolean reviewed, boolean auto) {
        Order order = new Order(account, orderId, kind, bid, null, typeToken.getCode(),
                limit != Double.MAX_VALUE && isAmountType(typeToken) ? limit : null, //lmt price
                stop != Double.MAX_VALUE && isPriceType(typeToken) ? stop : null, //stp price
                null, null, null, //min price, max price, lot size
                currency, null, null, null, expired,//venue, route, timestamp, expired
                null, trader, desk, //tif, trader, desk
                hidden, null, null, exchange, reviewed, auto);

        // Ticket, side and average price are not constructor parameters, so they are set
        // afterwards.
        order.setTicket(orderTicket);
        order.setSide(side);
        order.setAveragePrice(avgPrice);
        return order;
    }

    public void setFilled(Boolean filled) {
        this.filled = filled;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    /**
     * Takes a primitive, so this setter can set true or false but cannot put the field back to
     * null.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setNeedsAck(boolean b) {
        needsAck = b;
    }

    public Double getLimit() {
        return limit;
    }

    public Double getIceberg() {
        return iceberg;
    }

    public String getTrader() {
        return trader;
    }

    public Long getVersion() {
        return version;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setChildren(List<Order> children) {
        this.children = children;
    }

    /** Attaches a child order (the target or stop of a bracket), which writeTo sends with this one. */
    public void addChildOrder(Order child) {
        // children stays null until the first child is added or setChildren is called; writeTo
        // treats null and empty the same way.
        if (children == null) {
            children = new LinkedList<>();
        }
        children.add(child);
    }

    public void setMemo(String orderAlias) {
        this.memo = orderAlias;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }

    public Character getTif() {
        return tif;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Quote id and clientRef are the same field, and setQuoteId writes it.
     */
    public String getQuoteId() {
        return clientRef;
    }

    public String getAccount() { return account; }

    public void setQuoteId(String quoteId) {
        this.clientRef = quoteId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public OrderRequestPayload getAttributes() {
        return attributes;
    }

    public void addSubOrder(Order subOrder) {
        // Created lazily, so subOrders is null for an order that never had a sub-order.
        if (subOrders == null) {
            subOrders = new LinkedList<>();
        }
        subOrders.add(subOrder);
    }

    public void loadAttributes(JSONObject attributes) {
        // Hands the JSON to the existing attributes object as its cost report; the attributes
        // instance itself is never replaced.
        this.attributes.setCostReport(attributes);
    }

    public String getDecisionMaker() {
        return decisionMaker;
    }

    public Double getFee2() {
        return fee2;
    }

    public Long getManualCancelTime() {
        return manualCancelTime;
    }

    public String getMessage() {
        return message;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getExpired() {
        return expired;
    }

    public String getNote() {
        return note;
    }

    public String getDesk() {
        return desk;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Order order = (Order) o;
        // Compares every field except needsAck, memo, decisionMaker, fee2 and manualCancelTime.
        // This includes subOrders, children and attributes, so two orders are equal only if all
        // nested orders are equal too.
        return auto == order.auto && active == order.active && Objects.equals(account, order.account) && Objects.equals(orderId, order.orderId) && Objects.equals(kind, order.kind) && Objects.equals(bid, order.bid) && Objects.equals(ask, order.ask) && Objects.equals(tokenCode, order.tokenCode) && Objects.equals(limit, order.limit) && Objects.equals(stop, order.stop) && Objects.equals(minimum, order.minimum) && Objects.equals(maximum, order.maximum) && Objects.equals(lot, order.lot) && Objects.equals(strategy, order.strategy) && Objects.equals(currency, order.currency) && Objects.equals(venue, order.venue) && Objects.equals(route, order.route) && Objects.equals(timestamp, order.timestamp) && Objects.equals(expired, order.expired) && Objects.equals(tif, order.tif) && Objects.equals(trader, order.trader) && Objects.equals(desk, order.desk) && Objects.equals(ticket, order.ticket) && Objects.equals(confirmed, order.confirmed) && Objects.equals(subOrders, order.subOrders) && Objects.equals(hidden, order.hidden) && Objects.equals(iceberg, order.iceberg) && Objects.equals(side, order.side) && Objects.equals(averagePrice, order.averagePrice) && Objects.equals(clientRef, order.clientRef) && Objects.equals(symbol, order.symbol) && Objects.equals(exchange, order.exchange) && Objects.equals(reviewed, order.reviewed) && Objects.equals(fee, order.fee) && Objects.equals(filled, order.filled) && Objects.equals(sequence, order.sequence) && Objects.equals(cancelled, order.cancelled) && Objects.equals(version, order.version) && Objects.equals(comment, order.comment) && Objects.equals(message, order.message) && Objects.equals(note, order.note) && Objects.equals(priority, order.priority) && Objects.equals(attributes, order.attributes) && Objects.equals(children, order.children);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Many of them are mutable, so a setter changes the hash;
        // avoid mutating an order while it sits in a hash-based collection.
        return Objects.hash(account, orderId, kind, bid, ask, tokenCode, limit, stop, minimum, maximum, lot, strategy, currency, venue, route, timestamp, expired, tif, auto, trader, desk, ticket, confirmed, subOrders, hidden, iceberg, side, averagePrice, clientRef, symbol, exchange, reviewed, fee, filled, sequence, cancelled, version, active, comment, message, note, priority, attributes, children);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Order findAmountSubOrder() {
        // Returns the first LIMIT sub-order in insertion order, or null when there is none or
        // subOrders was never created.
        return subOrders != null ? subOrders.stream().filter(o -> isAmountOrder(o)).findFirst().orElse(null) : null;
    }

    public Character getSide() {
        return side;
    }

    public Character getKind() {
        return kind;
    }

    public void setSide(Character side) {
        this.side = side;
    }

    public Double getBid() {
        return bid;
    }

    public Double getAveragePrice() {
        return averagePrice;
    }

    public String getVenue() {
        return venue;
    }

    public void setAveragePrice(Double avgPrice) {
        averagePrice = avgPrice;
    }

    public Order findPriceSubOrder() {
        // Returns the first STOP or STOP_LIMIT sub-order, with the same null rules as
        // findAmountSubOrder.
        return subOrders != null ? subOrders.stream().filter(o -> isPriceOrder(o)).findFirst().orElse(null) : null;
    }

    public Double getFee() {
        return fee;
    }

    public Double getStop() {
        return stop;
    }

    public void setFee(Double fee) {
        this.fee = fee;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) { this.comment = comment; }

    public Boolean getHidden() {
        return hidden;
    }

    public String getAttributeText() {
        // The attribute text is the order conditions held in attributes.
        return attributes.getOrderConditions();
    }

    public String getCurrency() {
        return currency;
    }

    public void setAttributeText(String positions) {
        attributes.setOrderConditions(positions);
    }

    /**
     * Every field goes into the one writer in this sequence: NEEDS_ACK if set, then CHILD_ORDERS
     * and MEMO when there are children, then this order's own fields, then each sub-order, then
     * each child. Nested orders are written by this same method. For example, a parent with one
     * sub-order and one child writes the child flags, then the parent's fields, then the
     * sub-order's fields, then the child's fields.
     */
    public void writeTo(messages.BaseRequest writer) {
        // Computed once and used both for the leading flags and for the final loop.
        boolean addOrder = children != null && !children.isEmpty();
        if (needsAck) {
            writer.addField(FieldTags.NEEDS_ACK.of(true));
        }
        if (addOrder) {
            writer.addField(FieldTags.CHILD_ORDERS.of(true));
            writer.addField(FieldTags.MEMO.of(memo));
        }
        // This order's own fields come after its flags and before any nested order.
        OrderFieldRegistry.populate(this, writer);

        if (subOrders != null) {
            for (Order subOrder : subOrders) {
                // Because of the recursion, a sub-order's own needsAck, sub-orders and children
                // are written inline too.
                subOrder.writeTo(writer);
            }
        }
        if (addOrder) {
            for (Order order2 : children) {
                order2.writeTo(writer);
            }
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTicket() {
        return ticket;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Double getLot() {
        return lot;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getExchange() {
        return exchange;
    }

    public boolean isAuto() {
        return auto;
    }

    public Double getAsk() {
        return ask;
    }

    public Boolean getReviewed() {
        return reviewed;
    }

    public String getRoute() {
        return route;
    }

    public Boolean getFilled() {
        return filled;
    }
}
