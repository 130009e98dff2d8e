// Part of the backend stand-in: the orders, fills and positions of one account, kept while the stand-in
// runs. The app places orders ("d") and cancels them ("s"); a market order fills at once at the contract's price, a
// limit order when the price reaches its limit (checked at each price tick); each fill is a trade and moves the
// position. The backend answers the orders ("OS"), order status ("m"), trades ("TR"), trade details ("TD"), counters
// ("RC") and position info ("PI") requests from it. An exercised option turns into its underlying's shares.
// A stop order (stop limit, trailing stop) keeps its stop price and works once a price tick reaches it.
package backendstub;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OrderBook {
    final String account;
    private long nextOrderId = 1;
    private long nextExecId = 1;
    final List<Order> orders = new ArrayList<>();
    final List<JSONObject> trades = new ArrayList<>();
    /** conidEx -> {quantity, cost}. */
    private final Map<String, double[]> positions = new LinkedHashMap<>();

    OrderBook(String account) {
        this.account = account;
    }

    /** The execution time as the app reads it (utils.DateTimeUtils): UTC, yyyyMMdd-HH:mm:ss. */
    static final DateTimeFormatter TRADE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss").withZone(ZoneOffset.UTC);

    static class Order {
        long id;
        String localId;
        String conidEx;
        /** 'B' buy, 'S' sell. */
        char side;
        String type;
        double size;
        Double limit;
        double filled;
        double avgPrice;
        String status;
        long time;
        /** The one-cancels-another group that the order is in (its parent first), and the group's type; null: none. */
        List<Order> group;
        String groupType;
        /** A stop type's stop price (a trailing one's, following the price), its trailing amount (percent or not). */
        Double stop;
        Double trail;
        boolean trailPercent;
        boolean triggered;

        long conid() {
            return Backend.conidOf(conidEx);
        }

        boolean isWorking() {
            return "Submitted".equals(status);
        }
    }

    /**
     * A new order (no known ORDER_ID) or the change of a working one (size, limit); a cancel is a change to size 0.
     * Fills at once where the price allows. Gives the order.
     */
    synchronized Order place(Long orderId, String localId, String conidEx, char side, String type, double size, Double limit,
            double price) {
        Order order = orderId == null ? null : find(orderId);
        if (order == null) {
            order = new Order();
            order.id = nextOrderId++;
            order.localId = localId;
            order.conidEx = conidEx;
            order.side = side;
            order.type = type == null || type.isEmpty() ? (limit == null ? "MARKET" : "LIMIT") : type;
            order.time = System.currentTimeMillis();
            orders.add(order);
        } else if (!order.isWorking()) {
            return order;
        }
        order.size = size;
        order.limit = limit;
        order.status = size <= order.filled ? (order.filled > 0 ? "Filled" : "Cancelled") : "Submitted";
        match(order, price);
        return order;
    }

    /**
     * Puts the child into the one-cancels-another group of the parent, of the type (atws.activity.orders.oca.
     * OneCancelsAnotherGroupType's code: "1" a fill cancels the others, "2" and "3" reduce them by what filled). What
     * the group's orders filled before acts on the child, and what the child filled on them.
     */
    synchronized void join(Order parent, Order child, String type) {
        if (parent.group == null) {
            parent.group = new ArrayList<>(List.of(parent));
            parent.groupType = type;
        }
        for (Order member : parent.group) {
            groupFilled(child, type, member.filled);
            groupFilled(member, type, child.filled);
        }
        child.group = parent.group;
        child.groupType = parent.groupType;
        parent.group.add(child);
    }

    /** Another order of the group filled the quantity: a working order is cancelled ("1") or reduced by it. */
    private void groupFilled(Order o, String type, double qty) {
        if (qty > 0 && o.isWorking()) {
            o.size = "1".equals(type) ? o.filled : Math.max(o.filled, o.size - qty);
            o.status = o.size > o.filled ? "Submitted" : o.filled > 0 ? "Filled" : "Cancelled";
        }
    }

    /** Cancels the order where it still works (what is filled stays filled); says whether it did. */
    synchronized boolean cancel(Order order) {
        if (!order.isWorking()) {
            return false;
        }
        order.status = "Cancelled";
        return true;
    }

    /** A market order type (orders.OrderTypeToken codes, or the short name). */
    static boolean isMarket(String type) {
        return "MARKET".equals(type) || "MKT".equals(type);
    }

    synchronized Order find(long orderId) {
        for (Order o : orders) {
            if (o.id == orderId) {
                return o;
            }
        }
        return null;
    }

    /** Fills the working orders of the contract that the price reaches; says whether any filled. */
    synchronized boolean onPrice(long conid, double price) {
        boolean any = false;
        for (Order o : orders) {
            if (o.isWorking() && o.conid() == conid) {
                any |= match(o, price);
            }
        }
        return any;
    }

    /** A stop type (orders.OrderTypeToken codes): it works once the price reaches its stop. */
    static boolean isStop(String type) {
        return type.startsWith("STOP") || type.startsWith("STP") || type.startsWith("TRAIL");
    }

    /** Keeps the stop price and trailing amount of a stop type, and fills it where the price now reaches the stop. */
    synchronized Order stop(Order o, Double stop, Double trail, boolean percent, double price) {
        if (isStop(o.type) && o.isWorking()) {
            o.stop = trail == null ? stop : null;
            o.trail = trail;
            o.trailPercent = percent;
            match(o, price);
        }
        return o;
    }

    /**
     * Whether the price reaches the stop: a buy's at or above it, a sell's at or below it. A trailing stop first
     * follows the price: a sell's stays the amount below the highest price, a buy's the amount above the lowest.
     */
    private static boolean reached(Order o, double price) {
        if (o.trail != null) {
            double at = o.side == 'B' ? price + (o.trailPercent ? price * o.trail / 100 : o.trail)
                    : price - (o.trailPercent ? price * o.trail / 100 : o.trail);
            o.stop = o.stop == null ? at : o.side == 'B' ? Math.min(o.stop, at) : Math.max(o.stop, at);
        }
        return o.stop != null && (o.side == 'B' ? price >= o.stop : price <= o.stop);
    }

    /**
     * A buy fills at or below its limit, a sell at or above it; a market order at any price. A stop type works as a
     * market order (a stop limit as a limit order) once the price has reached its stop.
     */
    private boolean match(Order o, double price) {
        if (o.isWorking() && isStop(o.type) && !o.triggered && !(o.triggered = reached(o, price))) {
            return false;
        }
        if (!o.isWorking() || (o.limit != null && (o.side == 'B' ? price > o.limit : price < o.limit))) {
            return false;
        }
        double qty = o.size - o.filled;
        o.avgPrice = (o.avgPrice * o.filled + price * qty) / o.size;
        o.filled = o.size;
        o.status = "Filled";
        for (Order other : o.group == null ? List.<Order>of() : o.group) {
            if (other != o) {
                groupFilled(other, o.groupType, qty);
            }
        }
        double signed = o.side == 'B' ? qty : -qty;
        double[] pos = positions.computeIfAbsent(o.conidEx, k -> new double[2]);
        pos[0] += signed;
        pos[1] += signed * price;
        try {
            trades.add(new JSONObject().put("tradeId", String.valueOf(nextExecId)).put("execId", "E" + nextExecId++)
                    .put("orderId", o.id).put("account", account).put("conid", o.conid()).put("conidEx", o.conidEx)
                    .put("symbol", Contracts.symbolOf(o.conid()))
                    .put("side", String.valueOf(o.side)).put("quantity", Backend.Session.fmt(qty)).put("price", price)
                    .put("avgPrice", price).put("exchange", o.conidEx.contains("@") ? o.conidEx.split("@")[1] : "")
                    .put("orderType", o.type).put("secType", "STK").put("tradeTime", TRADE_TIME.format(Instant.now())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * The trade of the execution id with what its details screen may offer (app.trades.state.Order): canClose and
     * canShowExitStrategy while the account holds the contract, canDuplicate when the trade came from an order; null
     * for an unknown execution.
     */
    synchronized JSONObject details(String execId) {
        for (JSONObject t : trades) {
            if (t.optString("execId").equals(execId)) {
                boolean held = position(t.optString("conidEx")) != null;
                try {
                    return new JSONObject(t.toString()).put("canClose", held).put("canShowExitStrategy", held)
                            .put("canDuplicate", t.has("orderId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The position of the contract: {quantity, average cost}, or null when there is none. */
    synchronized double[] position(String conidEx) {
        double[] pos = positions.get(conidEx);
        return pos == null || pos[0] == 0 ? null : new double[]{pos[0], pos[1] / pos[0]};
    }

    /**
     * Exercises contracts of a held option (by its conid; multiplier 100) at its strike: the option position shrinks by
     * them, the underlying's position grows (a call buys) or falls (a put sells) by 100 shares a contract, its cost by
     * their value at the strike, the premium paid for the contracts going into the stock's cost. The option's contracts
     * and the underlying's shares after it; null when the account holds fewer contracts.
     */
    synchronized double[] exercise(long optionConid, double contracts, String stockConidEx, double strike, boolean call) {
        double[] option = null;
        for (Map.Entry<String, double[]> p : positions.entrySet()) {
            option = Backend.conidOf(p.getKey()) == optionConid && p.getValue()[0] >= contracts ? p.getValue() : option;
        }
        if (contracts <= 0 || option == null) {
            return null;
        }
        double premium = option[1] / option[0] * contracts;
        option[0] -= contracts;
        option[1] -= premium;
        double shares = 100 * contracts * (call ? 1 : -1);
        double[] stock = positions.computeIfAbsent(stockConidEx, k -> new double[2]);
        stock[0] += shares;
        stock[1] += shares * strike + premium;
        return new double[]{option[0], stock[0]};
    }

    /** The cash of a new account (USD). */
    static final double START_CASH = 100_000;

    /** What the fills cost: buys less sells. */
    synchronized double spent() {
        double spent = 0;
        for (double[] pos : positions.values()) {
            spent += pos[1];
        }
        return spent;
    }

    /** The open positions: contract -> {quantity, average cost}. */
    synchronized Map<String, double[]> positions() {
        Map<String, double[]> open = new LinkedHashMap<>();
        for (String conidEx : positions.keySet()) {
            double[] pos = position(conidEx);
            if (pos != null) {
                open.put(conidEx, pos);
            }
        }
        return open;
    }

    synchronized int working() {
        int n = 0;
        for (Order o : orders) {
            n += o.isWorking() ? 1 : 0;
        }
        return n;
    }

    synchronized List<JSONObject> trades() {
        return new ArrayList<>(trades);
    }

    synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }
}
