// Part of the backend stand-in: the FYI notifications of one user ("FY", fyi.FyiDataService), kept while the
// stand-in runs. The notifications are made from the user's own state: each fill of the order book (kind "TP", trade
// notifications) and each alert that fired (kind "AL"), newest first, of the kinds that the user's configuration has on.
// The configuration ("active") is the offered kinds ("all") until the user saves one; opening a notification's details
// marks it read.
package backendstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Notifications {
    /** The kinds offered: code, name, description. */
    private static final String[][] KINDS = {
            {"TP", "Trade notifications", "A notice for each fill of your orders"},
            {"AL", "Alert notifications", "A notice when one of your alerts fires"},
    };

    private final Set<String> read = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> fired = new ArrayList<>();
    /** The configuration that the user saved (FyiItem json), or null. */
    private JSONArray saved;

    /** A fired alert becomes a notification. */
    synchronized void alertFired(String name) throws JSONException {
        fired.add(new JSONObject().put("id", "A" + (fired.size() + 1)).put("code", "AL").put("title", "Alert: " + name)
                .put("text", "Your alert \"" + name + "\" fired.").put("time", System.currentTimeMillis()));
    }

    /** The user's notifications, newest first. */
    synchronized List<JSONObject> all(OrderBook book) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        if (isOn("TP")) {
            for (JSONObject t : book.trades()) {
                String side = "B".equals(t.optString("side")) ? "Bought" : "Sold";
                String symbol = Contracts.symbolOf(t.getLong("conid"));
                all.add(new JSONObject().put("id", "T" + t.getString("execId")).put("code", "TP")
                        .put("title", side + " " + t.getString("quantity") + " " + symbol + " @ " + t.get("price"))
                        .put("text", side + " " + t.getString("quantity") + " " + symbol + " at " + t.get("price")
                                + " in account " + t.getString("account") + " (order " + t.get("orderId") + ").")
                        .put("time", OrderBook.TRADE_TIME.parse(t.getString("tradeTime"), java.time.Instant::from).toEpochMilli()));
            }
        }
        if (isOn("AL")) {
            all.addAll(fired);
        }
        all.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        for (JSONObject n : all) {
            n.put("read", read.contains(n.getString("id")));
        }
        return all;
    }

    private boolean isOn(String code) {
        for (int i = 0; saved != null && i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            JSONObject type = item == null ? null : item.optJSONObject("type");
            if (type != null && code.equals(type.optString("code"))) {
                return item.optBoolean("on");
            }
        }
        return true;
    }

    /** The reply payload of an "FY" request (its "op"); null for an op that the stand-in doesn't know. */
    synchronized JSONObject answer(JSONObject request, OrderBook book) throws JSONException {
        String op = request.optString("op");
        if ("list".equals(op)) {
            List<JSONObject> all = all(book);
            int offset = Math.min(request.optInt("offset"), all.size());
            int end = Math.min(all.size(), offset + Math.max(1, request.optInt("size", 20)));
            int unread = 0;
            for (JSONObject n : all) {
                unread += n.getBoolean("read") ? 0 : 1;
            }
            return new JSONObject().put("items", new JSONArray(all.subList(offset, end))).put("more", end < all.size())
                    .put("unread", unread);
        }
        if ("active".equals(op) || "all".equals(op)) {
            if ("active".equals(op) && saved != null) {
                return new JSONObject().put("items", saved);
            }
            JSONArray items = new JSONArray();
            for (String[] kind : KINDS) {
                items.put(new JSONObject().put("type", new JSONObject().put("code", kind[0]).put("name", kind[1])
                        .put("description", kind[2])).put("default", true).put("on", true).put("enabled", true));
            }
            return new JSONObject().put("items", items);
        }
        if ("save".equals(op)) {
            saved = request.optJSONArray("items");
            return new JSONObject();
        }
        if ("details".equals(op)) {
            for (JSONObject n : all(book)) {
                if (n.getString("id").equals(request.optString("id"))) {
                    read.add(n.getString("id"));
                    return new JSONObject().put("disclaimer", "").put("html", n.getString("text"));
                }
            }
            return null;
        }
        if ("subscribe".equals(op)) {
            return new JSONObject().put("items", new JSONArray()).put("logIds", new JSONArray());
        }
        return "push".equals(op) || "disclaimer".equals(op) ? new JSONObject() : null;
    }
}
