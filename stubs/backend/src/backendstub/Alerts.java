// Part of the backend stand-in: the alerts of one account, kept while the stand-in runs. The app saves
// ("AlertSend"), deletes ("AlertDelete") and switches ("AlertStatus") them and subscribes to the list ("Alerts"); the
// stand-in keeps each alert's fields as the app sent them (app.alerts.AlertFields) with its id, status and state. A
// price condition (operator >= or <=, a number, the contract by its id or symbol) is checked at each price tick; an
// active alert whose conditions all hold fires: its state becomes Triggered and it becomes an FYI notification.
package backendstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.tagging.FieldTags;

class Alerts {
    private long nextId = 1;
    /** id -> the alert's fields (tag, value in order). */
    private final Map<Long, Backend.Message> alerts = new LinkedHashMap<>();

    /** The reply to a request of the alert commands (app.alerts.AlertCommand: SUCCESS, ALERT_ID, TEXT). */
    synchronized Backend.Message command(Backend.Message request) {
        Backend.Message reply = Backend.Message.reply(request.type(), request);
        String id = request.get(FieldTags.ALERT_ID);
        Backend.Message alert = id == null || !id.matches("\\d+") ? null : alerts.get(Long.valueOf(id));
        if ("AlertSend".equals(request.type())) {
            long alertId = alert != null ? Long.parseLong(id) : nextId++;
            Backend.Message kept = new Backend.Message().add(FieldTags.ALERT_ID, alertId);
            for (int i = 0; i < request.tags.size(); i++) {
                int tag = request.tags.get(i)[0];
                if (tag != Backend.TYPE && tag != Backend.REQUEST_ID && tag != FieldTags.ALERT_ID.getTag()) {
                    kept.add(tag, request.values.get(i));
                }
            }
            boolean active = !"0".equals(kept.get(FieldTags.ACTIVE)) && !"false".equals(kept.get(FieldTags.ACTIVE));
            alerts.put(alertId, state(kept, active ? "Active" : "Inactive"));
            return reply.add(FieldTags.SUCCESS, 1).add(FieldTags.ALERT_ID, alertId).add(FieldTags.STATUS, 0);
        }
        if (alert == null) {
            return reply.add(FieldTags.SUCCESS, 0).add(FieldTags.TEXT, "no alert " + id);
        }
        if ("AlertDelete".equals(request.type())) {
            alerts.remove(Long.valueOf(id));
        } else {
            boolean active = "1".equals(request.get(FieldTags.ACTIVE)) || "true".equals(request.get(FieldTags.ACTIVE));
            alerts.put(Long.valueOf(id), state(without(alert, FieldTags.ACTIVE.getTag()).add(FieldTags.ACTIVE, active ? 1 : 0),
                    active ? "Active" : "Inactive"));
        }
        return reply.add(FieldTags.SUCCESS, 1).add(FieldTags.ALERT_ID, id);
    }

    /** The list: one group per alert from ALERT_ID (app.alerts.AbstractStorage.parse). */
    synchronized Backend.Message list(Backend.Message reply) {
        for (Backend.Message alert : alerts.values()) {
            for (int i = 0; i < alert.tags.size(); i++) {
                reply.add(alert.tags.get(i)[0], alert.values.get(i));
            }
        }
        return reply;
    }

    synchronized int size() {
        return alerts.size();
    }

    /** Fires the active alerts whose price conditions hold at the tick; gives the names of those that fired. */
    synchronized List<String> onTick(long tick) {
        List<String> fired = new ArrayList<>();
        for (Map.Entry<Long, Backend.Message> e : alerts.entrySet()) {
            Backend.Message alert = e.getValue();
            if ("Active".equals(alert.get(FieldTags.ALERT_STATE)) && holds(alert.get(FieldTags.ALERT_CONDITIONS), tick)) {
                e.setValue(state(alert, "Triggered"));
                fired.add(alert.get(FieldTags.NAME) == null ? "Alert " + e.getKey() : alert.get(FieldTags.NAME));
            }
        }
        return fired;
    }

    /** All conditions are price conditions that hold (parts of app.alerts.AlertFields: symbol 2, contract 5, operator 8, value 9). */
    private static boolean holds(String conditions, long tick) {
        if (conditions == null || conditions.isEmpty()) {
            return false;
        }
        for (String condition : conditions.split("(?<!\\\\)~")) {
            String[] p = condition.split("(?<!\\\\)\\|", -1);
            if (p.length < 10 || !p[9].matches("-?\\d+(\\.\\d+)?") || !(">=".equals(p[8]) || "<=".equals(p[8]))) {
                return false;
            }
            String contract = !p[5].isEmpty() ? p[5] : p[2];
            long conid = contract.matches("\\d+(@.*)?") ? Backend.conidOf(contract) : Contracts.conidOf(contract);
            double price = Backend.price(conid, tick);
            double value = Double.parseDouble(p[9]);
            if (conid == 0 || (">=".equals(p[8]) ? price < value : price > value)) {
                return false;
            }
        }
        return true;
    }

    private static Backend.Message state(Backend.Message alert, String state) {
        Backend.Message m = without(without(alert, FieldTags.ALERT_STATE.getTag()), FieldTags.ALERT_STATUS.getTag());
        return m.add(FieldTags.ALERT_STATE, state).add(FieldTags.ALERT_STATUS, state);
    }

    private static Backend.Message without(Backend.Message alert, int tag) {
        Backend.Message m = new Backend.Message();
        for (int i = 0; i < alert.tags.size(); i++) {
            if (alert.tags.get(i)[0] != tag) {
                m.add(alert.tags.get(i)[0], alert.values.get(i));
            }
        }
        return m;
    }
}
