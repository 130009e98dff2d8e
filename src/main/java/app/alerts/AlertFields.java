package app.alerts;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import app.tagging.FieldTags;
import messages.BaseRequest;
import utils.DelimitedVector;

/**
 * How an alert travels in requests and replies: its fields by FieldTags, and its conditions in
 * one text (ALERT_CONDITIONS). A condition is its 13 parts (the order of
 * {@link Alert.AlertCondition#appendTo}) joined by '|'; conditions are joined by '~'; a '\', '|'
 * or '~' inside a part is written with a '\' before it. An empty part stands for a missing value.
 */
public final class AlertFields {

    static final char PART_SEPARATOR = '|';
    static final char CONDITION_SEPARATOR = '~';
    static final char ESCAPE = '\\';
    private static final int PART_COUNT = 13;

    private AlertFields() {
    }

    /** Adds the alert's fields to the request; absent values are left out. */
    public static void writeTo(Alert alert, BaseRequest request) {
        if (alert.getId() != null) {
            request.addField(FieldTags.ALERT_ID.create(alert.getId()));
        }
        addIfSet(request, FieldTags.NAME, alert.getName());
        addIfSet(request, FieldTags.EMAIL, alert.getEmail());
        Account account = alert.getAccount();
        if (account != null) {
            addIfSet(request, FieldTags.ACCOUNT, account.getId());
        }
        addIfSet(request, FieldTags.MESSAGE, alert.getMessage());
        addIfSet(request, FieldTags.EXPIRY, alert.getExpiry());
        addIfSet(request, FieldTags.TIME_IN_FORCE, alert.getTimeInForce());
        addIfSet(request, FieldTags.ALERT_NOTE, alert.getNote());
        if (alert.getActive() != null) {
            request.addField(FieldTags.ACTIVE.create(alert.getActive()));
        }
        request.addField(FieldTags.ALERT_REPEATABLE.create(Boolean.valueOf(alert.isRecurring())));
        request.addField(FieldTags.ALERT_TRUNCATE.create(Boolean.valueOf(alert.isTruncateEnabled())));
        request.addField(FieldTags.ALERT_CONDITIONS.create(encodeConditions(alert.getConditions())));
    }

    private static void addIfSet(BaseRequest request, FieldTags.FieldTagType<?> tag, String value) {
        if (value != null) {
            request.addField(tag.create(value));
        }
    }

    /**
     * The alert that a reply or an alerts list entry describes (anything FieldTags reads: a
     * message's fields, a BaseRequest, a wire text). The account is not resolved here: only its
     * id travels, see {@link #accountId}.
     */
    public static Alert read(Object source) {
        Alert alert = new Alert();
        alert.setId(FieldTags.ALERT_ID.getLong(source));
        alert.setName(FieldTags.NAME.getString(source));
        alert.setEmail(FieldTags.EMAIL.getString(source));
        alert.setMessage(FieldTags.MESSAGE.getString(source));
        alert.setExpiry(FieldTags.EXPIRY.getString(source));
        String tif = FieldTags.TIME_IN_FORCE.getString(source);
        if (tif != null) {
            alert.setTimeInForce(tif);
        }
        alert.setNote(FieldTags.ALERT_NOTE.getString(source));
        alert.setActive(FieldTags.ACTIVE.getBoolean(source));
        Boolean repeatable = FieldTags.ALERT_REPEATABLE.getBoolean(source);
        alert.setRecurring(repeatable != null && repeatable.booleanValue());
        alert.setStatus(FieldTags.ALERT_STATUS.getString(source));
        alert.setState(FieldTags.ALERT_STATE.getString(source));
        alert.setConditions(decodeConditions(FieldTags.ALERT_CONDITIONS.getString(source)));
        return alert;
    }

    /** The account id an alert message names, or null. */
    public static String accountId(Object source) {
        return FieldTags.ACCOUNT.getString(source);
    }

    // ---------- conditions

    public static String encodeConditions(List<Alert.AlertCondition> conditions) {
        StringBuilder text = new StringBuilder();
        if (conditions == null) {
            return "";
        }
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                text.append(CONDITION_SEPARATOR);
            }
            encodeCondition(conditions.get(i), text);
        }
        return text.toString();
    }

    static void encodeCondition(Alert.AlertCondition c, StringBuilder text) {
        Object[] parts = {c.getType(), c.getCondType(), c.getSymbol(), c.getExchange(), c.getCurrency(), c.getContract(),
                c.getContractName(), c.getFieldName(), c.getOperator(), c.getValue(), c.getConnector(), c.getLogicBind(),
                c.getTriggerMethod()};
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(PART_SEPARATOR);
            }
            if (parts[i] != null) {
                escape(parts[i].toString(), text);
            }
        }
    }

    private static void escape(String value, StringBuilder text) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == ESCAPE || ch == PART_SEPARATOR || ch == CONDITION_SEPARATOR) {
                text.append(ESCAPE);
            }
            text.append(ch);
        }
    }

    /**
     * The conditions of an encoded text; an empty or null text has none. A condition with fewer
     * parts gets nulls for the missing ones; a type that is not a number counts as 0.
     */
    public static DelimitedVector<Alert.AlertCondition> decodeConditions(String text) {
        DelimitedVector<Alert.AlertCondition> result = new DelimitedVector<Alert.AlertCondition>();
        if (text == null || text.length() == 0) {
            return result;
        }
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (escaped) {
                part.append(ch);
                escaped = false;
            } else if (ch == ESCAPE) {
                escaped = true;
            } else if (ch == PART_SEPARATOR) {
                parts.add(part.toString());
                part.setLength(0);
            } else if (ch == CONDITION_SEPARATOR) {
                parts.add(part.toString());
                part.setLength(0);
                result.add(toCondition(parts));
                parts.clear();
            } else {
                part.append(ch);
            }
        }
        parts.add(part.toString());
        result.add(toCondition(parts));
        return result;
    }

    private static Alert.AlertCondition toCondition(List<String> parts) {
        String[] p = new String[PART_COUNT];
        for (int i = 0; i < PART_COUNT; i++) {
            String value = i < parts.size() ? parts.get(i) : null;
            p[i] = value == null || value.length() == 0 ? null : value;
        }
        Alert.AlertCondition c = new Alert.AlertCondition();
        c.setType(toInt(p[0], 0));
        c.setCondType(p[1] == null ? null : Integer.valueOf(toInt(p[1], 0)));
        c.setSymbol(p[2]);
        c.setExchange(p[3]);
        c.setCurrency(p[4]);
        c.setContract(p[5]);
        c.setContractName(p[6]);
        c.setFieldName(p[7]);
        c.setOperator(p[8]);
        c.setValue(p[9]);
        c.setConnector(p[10]);
        c.setLogicBind(p[11]);
        c.setTriggerMethod(p[12]);
        return c;
    }

    private static int toInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
