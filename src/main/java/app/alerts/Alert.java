/*
 * Holds one alert's data and the conditions that trigger it, and gives it out in the forms the
 * rest of the app needs: a deep enough copy for editing, a version check, a validity check and
 * readable condition texts. Most fields are plain holders, but the name is stored in m_summary and
 * the "symbol" is stored in m_email, so two accessor pairs share one field each. A condition's
 * identity is the text that appendTo builds from 13 of its parts. equals, hashCode and toString
 * all use that text, so the condition's id, description and mode never affect equality.
 */
package app.alerts;

import account.Account;
import utils.DelimitedVector;

/**
 * A price/P&L alert: its name, the conditions that trigger it (joined by their connectors), where
 * it notifies, and the status and state that the server reports for it.
 */
public class Alert {

    /** Message text that the server replaces by the text of the triggered condition. */
    public static final String DEFAULT_MESSAGE = "$MESSAGE$";
    /**
     * The field default of m_timeInForce, so a new Alert, including one made by create, is already
     * good-till-cancelled without a setter call.
     */
    private static final String TIME_IN_FORCE_GTC = "GTC";

    /** The day trade condition of the mobile trade alert: any contract, any sec type. */
    public static final AlertCondition defaultTradeCondition = newTradeCondition();

    /**
     * Null while the alert has no id. AlertFields.writeTo then leaves ALERT_ID out, and
     * ActionsLoader only reuses a loaded alert when its id equals the one asked for.
     */
    private Long m_id;
    /**
     * Backs both getEmail/setEmail and getSymbol/setSymbol, so writing through either pair changes
     * what the other returns.
     */
    private String m_email;
    private String m_normalizedSymbol;
    private Account m_account;
    /**
     * Never null: it starts empty and setConditions always installs a new vector, even for null.
     * The order matters because each connector joins a condition to the next one.
     */
    private DelimitedVector<AlertCondition> m_conditions = new DelimitedVector<AlertCondition>();
    private String m_expiry;
    private String m_message;
    private String m_summary;
    /**
     * Starts as FALSE and is read through getDisplayValue; setFlag may still store null.
     */
    private Boolean m_flag = Boolean.FALSE;
    /**
     * A primitive that getToggle boxes, so the check row never sees null.
     */
    private boolean m_check;
    private String m_timeInForce = TIME_IN_FORCE_GTC;
    private boolean m_allowModify;
    private String m_note;
    private boolean m_submitted;
    private String m_status;
    private String m_state;
    /**
     * Three states: null means not set. isActive reads null as false, and AlertFields.writeTo
     * sends ACTIVE only when this is non-null.
     */
    private Boolean m_active;
    private boolean m_recurring;
    private String m_textColor;
    private String m_backgroundColor;
    private String m_timestamp;
    /**
     * Sent as ALERT_TRUNCATE by AlertFields.writeTo; AlertFields.read never sets it.
     */
    private boolean m_truncateEnabled;

    /**
     * Runs once, when the class is initialised, so every user of defaultTradeCondition shares one
     * instance; copy() gives a private one to change.
     */
    private static AlertCondition newTradeCondition() {
        AlertCondition condition = new AlertCondition();
        // The DAY type lets isComplete pass with only a contract, because this condition gets an
        // operator but no value.
        condition.setType(PnlType.DAY.getId());
        condition.setContract("*@*");
        condition.setOperator("o");
        return condition;
    }

    /** A new, inactive alert for the account that notifies the given email. */
    public static Alert create(String email, Account account) {
        // The alert has no id, so writing it leaves ALERT_ID out. Time in force comes from the
        // field default and recurring stays false.
        Alert alert = new Alert();
        alert.setEmail(email);
        alert.setAccount(account);
        alert.setMessage(DEFAULT_MESSAGE);
        // An explicit FALSE rather than null, so ACTIVE=false is sent with the first request.
        alert.setActive(Boolean.FALSE);
        return alert;
    }

    /** A copy that shares no condition with this alert. */
    public Alert copy() {
        Alert copy = new Alert();
        // Scalars and the Account reference are shared with the original; only the conditions are
        // duplicated below.
        copy.m_id = m_id;
        copy.m_email = m_email;
        copy.m_normalizedSymbol = m_normalizedSymbol;
        copy.m_account = m_account;
        // Each condition is copied, so an editor can change the copy's conditions without touching
        // this alert's.
        for (AlertCondition condition : m_conditions) {
            copy.m_conditions.add(condition.copy());
        }
        copy.m_expiry = m_expiry;
        copy.m_message = m_message;
        copy.m_summary = m_summary;
        copy.m_flag = m_flag;
        copy.m_check = m_check;
        copy.m_timeInForce = m_timeInForce;
        copy.m_allowModify = m_allowModify;
        copy.m_note = m_note;
        copy.m_submitted = m_submitted;
        copy.m_status = m_status;
        copy.m_state = m_state;
        copy.m_active = m_active;
        copy.m_recurring = m_recurring;
        copy.m_textColor = m_textColor;
        copy.m_backgroundColor = m_backgroundColor;
        copy.m_timestamp = m_timestamp;
        return copy;
    }

    /** The same alert in the same version: same id, status, state, activity and conditions. */
    public boolean sameAs(Alert other) {
        // The timestamp counts too, so the same alert with a newer timestamp is a different
        // version. Name, message and email are not compared, so changes to them alone do not make
        // two alerts differ here.
        return other != null && eq(m_id, other.m_id) && eq(m_status, other.m_status) && eq(m_state, other.m_state)
                && eq(m_active, other.m_active) && eq(m_timestamp, other.m_timestamp) && m_conditions.equals(other.m_conditions);
    }

    /**
     * A null-safe equals: two nulls are equal, and null never equals a value.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** An alert can be saved when it has a name and at least one condition, each of them complete. */
    public boolean isValid() {
        // trim makes a name of only spaces count as missing. An alert with no conditions is
        // invalid however complete its name is.
        if (m_summary == null || m_summary.trim().length() == 0 || m_conditions.isEmpty()) {
            return false;
        }
        for (AlertCondition condition : m_conditions) {
            if (!condition.isComplete()) {
                return false;
            }
        }
        return true;
    }

    public boolean isTriggered() {
        // Calls equals on the constant, so a null state gives false and never an exception.
        return AlertStates.TRIGGERED.equals(m_state);
    }

    /** Done when it has fired, or when its status is final. */
    public boolean isDone() {
        // An alert counts as done either when its state says it fired or when AlertUtils.isFinal
        // accepts its status, whichever holds.
        return isTriggered() || AlertUtils.isFinal(m_status);
    }

    public boolean isActive() {
        return m_active != null && m_active.booleanValue();
    }

    // ---------- describing conditions

    /** "SYMBOL >= 12.5": the contract (with its exchange where asked), the operator and the value. */
    public static String describe(AlertCondition condition, boolean withExchange) {
        // Null gives an empty string, so callers can show the result without a check.
        if (condition == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // The first non-empty of symbol, contract name, description and contract. For example,
        // with a null symbol and contract name "XYZ", the subject is "XYZ".
        String subject = firstNonEmpty(condition.getSymbol(), condition.getContractName(), condition.getDescription(), condition.getContract());
        if (subject != null) {
            text.append(subject);
            // The exchange is added only after a subject and only when asked for, giving e.g.
            // "XYZ@EX".
            if (withExchange && condition.getExchange() != null && condition.getExchange().length() > 0) {
                text.append('@').append(condition.getExchange());
            }
        }
        if (condition.getFieldName() != null) {
            append(text, condition.getFieldName());
        }
        // For symbol "XYZ", operator ">=", value "12.5" and currency "USD", the text is "XYZ >=
        // 12.5 USD". Any null or empty part is skipped along with its space.
        append(text, condition.getOperator());
        append(text, condition.getValue());
        if (condition.getCurrency() != null) {
            append(text, condition.getCurrency());
        }
        return text.toString();
    }

    /**
     * The exchange-free form, which ContractController uses for its condition rows.
     */
    public static String describeCondition(AlertCondition condition) {
        return describe(condition, false);
    }

    /**
     * Puts one space between parts and none before the first, so skipped parts leave no double
     * spaces.
     */
    private static void append(StringBuilder text, String part) {
        if (part != null && part.length() > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(part);
        }
    }

    /**
     * Returns null when every value is null or empty; describe then starts with the field name or
     * operator.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The conditions print through their toString, which is the same bar-joined text that
        // equality uses.
        return "Alert[id=" + m_id + ", name=" + m_summary + ", status=" + m_status + ", state=" + m_state + ", active=" + m_active
                + ", conditions=" + m_conditions + "]";
    }

    // ---------- fields

    public Long getId() {
        return m_id;
    }

    /**
     * Another name for getId, reading the same field.
     */
    public Long getAlertId() {
        return m_id;
    }

    public void setId(Long id) {
        m_id = id;
    }

    /** The alert's name: the editor's summary row. */
    public String getName() {
        // Same field as getSummary and setSummary, so a rename also changes the summary that
        // isValid checks.
        return m_summary;
    }

    /** Renames the alert (its summary), e.g. when a too long name is cut. */
    public void setName(String name) {
        m_summary = name;
    }

    /** Whether the server may cut a name longer than it accepts (set when sending). */
    public boolean isTruncateEnabled() {
        return m_truncateEnabled;
    }

    public void setTruncateEnabled(boolean truncateEnabled) {
        m_truncateEnabled = truncateEnabled;
    }

    public String getExpiry() {
        return m_expiry;
    }

    public String getMessage() {
        return m_message;
    }

    public String getSummary() {
        return m_summary;
    }

    public String getNote() {
        return m_note;
    }

    public boolean isAllowModify() {
        return m_allowModify;
    }

    public String getTimestamp() {
        return m_timestamp;
    }

    public String getEmail() {
        return m_email;
    }

    public void setEmail(String email) {
        m_email = email;
    }

    /** The editor's symbol text, which is the address the alert is mailed to (its email row). */
    public String getSymbol() {
        return m_email;
    }

    /**
     * Writes m_email, so getEmail returns the new text afterwards.
     */
    public void setSymbol(String symbol) {
        m_email = symbol;
    }

    public void setNormalizedSymbol(String normalizedSymbol) {
        m_normalizedSymbol = normalizedSymbol;
    }

    public Account getAccount() {
        return m_account;
    }

    public void setAccount(Account account) {
        m_account = account;
    }

    /**
     * Returns the alert's own vector, so adding to or removing from it changes the alert directly.
     */
    public DelimitedVector<AlertCondition> getConditions() {
        return m_conditions;
    }

    public void setConditions(DelimitedVector conditions) {
        // The alert keeps a new vector, so later changes to the passed one don't reach it. The
        // condition objects themselves are shared, and a non-condition element fails the cast.
        m_conditions = new DelimitedVector<AlertCondition>();
        if (conditions != null) {
            for (Object condition : conditions) {
                m_conditions.add((AlertCondition) condition);
            }
        }
    }

    public void setExpiry(String expiry) {
        m_expiry = expiry;
    }

    /** The time until which a good-till-date alert lasts. */
    public String timestamp() {
        // Prefers the expiry and falls back to the server timestamp when no expiry is set.
        return m_expiry != null ? m_expiry : m_timestamp;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public void setSummary(String summary) {
        m_summary = summary;
    }

    public void setFlag(Boolean flag) {
        m_flag = flag;
    }

    /** The value of the flag row. */
    public Boolean getDisplayValue() {
        return m_flag;
    }

    public void setCheck(boolean check) {
        m_check = check;
    }

    /** The value of the check row. */
    public Boolean getToggle() {
        return Boolean.valueOf(m_check);
    }

    public String getTimeInForce() {
        return m_timeInForce;
    }

    public void setTimeInForce(String timeInForce) {
        m_timeInForce = timeInForce;
    }

    public void setAllowModify(boolean allowModify) {
        m_allowModify = allowModify;
    }

    public void setNote(String note) {
        m_note = note;
    }

    public void setSubmitted(boolean submitted) {
        m_submitted = submitted;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String status) {
        m_status = status;
    }

    public String getState() {
        return m_state;
    }

    public void setState(String state) {
        m_state = state;
    }

    public Boolean getActive() {
        return m_active;
    }

    public void setActive(Boolean active) {
        m_active = active;
    }

    public boolean isRecurring() {
        return m_recurring;
    }

    public void setRecurring(boolean recurring) {
        m_recurring = recurring;
    }

    public String getTextColor() {
        return m_textColor;
    }

    public void setTextColor(String textColor) {
        m_textColor = textColor;
    }

    public String getBackgroundColor() {
        return m_backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        m_backgroundColor = backgroundColor;
    }

    public void setTimestamp(String timestamp) {
        m_timestamp = timestamp;
    }

    /**
     * One condition of an alert: what it watches (type, contract or symbol, field), the test
     * (operator and value) and how it joins the next condition (connector: "a" and, "o" or).
     */
    public static class AlertCondition {
        /**
         * Not one of the parts that appendTo writes, so two conditions that differ only in id,
         * description or mode are equal.
         */
        private int m_id;
        private int m_type;
        private Integer m_condType;
        private String m_symbol;
        private String m_exchange;
        private String m_currency;
        private String m_operator;
        private String m_value;
        private String m_logicBind;
        private String m_contract;
        private String m_contractName;
        private String m_fieldName;
        private String m_connector;
        private String m_description;
        private String m_triggerMethod;
        private String m_mode;

        public AlertCondition copy() {
            AlertCondition c = new AlertCondition();
            c.m_id = m_id;
            c.m_type = m_type;
            c.m_condType = m_condType;
            c.m_symbol = m_symbol;
            c.m_exchange = m_exchange;
            c.m_currency = m_currency;
            c.m_operator = m_operator;
            c.m_value = m_value;
            c.m_logicBind = m_logicBind;
            c.m_contract = m_contract;
            c.m_contractName = m_contractName;
            c.m_fieldName = m_fieldName;
            c.m_connector = m_connector;
            c.m_description = m_description;
            c.m_triggerMethod = m_triggerMethod;
            c.m_mode = m_mode;
            return c;
        }

        /** Complete when it names what it watches and has a test, or is a day trade condition on a contract. */
        boolean isComplete() {
            boolean subject = notEmpty(m_symbol) || notEmpty(m_contract) || notEmpty(m_contractName);
            // && binds tighter than ||, so a subject is always required, plus either both operator
            // and value or the DAY type. For example, contract "*@*" with type DAY and no value is
            // complete.
            return subject && (notEmpty(m_operator) && notEmpty(m_value) || m_type == PnlType.DAY.getId());
        }

        private static boolean notEmpty(String s) {
            return s != null && s.length() > 0;
        }

        /** Writes every part, "|" between them: the form in which conditions are compared. */
        public void appendTo(StringBuffer buffer) {
            // The same 13 parts in the same order as AlertFields.encodeCondition. m_type is an int
            // and is never empty, so type 0 with every other part null gives "0" followed by
            // twelve bars.
            Object[] parts = {m_type, m_condType, m_symbol, m_exchange, m_currency, m_contract, m_contractName, m_fieldName,
                    m_operator, m_value, m_connector, m_logicBind, m_triggerMethod};
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    buffer.append('|');
                }
                if (parts[i] != null) {
                    buffer.append(parts[i]);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AlertCondition)) {
                return false;
            }
            StringBuffer a = new StringBuffer();
            StringBuffer b = new StringBuffer();
            appendTo(a);
            ((AlertCondition) o).appendTo(b);
            // Compares only the joined texts, so a Builder equals a plain condition that has the
            // same parts.
            return a.toString().equals(b.toString());
        }

        @Override
        public int hashCode() {
            StringBuffer a = new StringBuffer();
            appendTo(a);
            // Hashes the same text that equals compares, so equal conditions always have equal
            // hashes.
            return a.toString().hashCode();
        }

        @Override
        public String toString() {
            StringBuffer a = new StringBuffer();
            appendTo(a);
            return a.toString();
        }

        public int getId() {
            return m_id;
        }

        public void setMode(String mode) {
            m_mode = mode;
        }

        public void setId(int id) {
            m_id = id;
        }

        /**
         * Boxes the int field, so the result is never null.
         */
        public Integer getType() {
            return m_type;
        }

        public void setType(int type) {
            m_type = type;
        }

        public Integer getCondType() {
            return m_condType;
        }

        public void setCondType(Integer condType) {
            m_condType = condType;
        }

        public String getSymbol() {
            return m_symbol;
        }

        public void setSymbol(String symbol) {
            m_symbol = symbol;
        }

        public String getExchange() {
            return m_exchange;
        }

        public void setExchange(String exchange) {
            m_exchange = exchange;
        }

        public String getCurrency() {
            return m_currency;
        }

        public void setCurrency(String currency) {
            m_currency = currency;
        }

        public String getOperator() {
            return m_operator;
        }

        public void setOperator(String operator) {
            m_operator = operator;
        }

        public String getValue() {
            return m_value;
        }

        public void setValue(String value) {
            m_value = value;
        }

        public String getLogicBind() {
            return m_logicBind;
        }

        public void setLogicBind(String logicBind) {
            m_logicBind = logicBind;
        }

        public String getContract() {
            return m_contract;
        }

        public void setContract(String contract) {
            m_contract = contract;
        }

        public String getContractName() {
            return m_contractName;
        }

        public void setContractName(String contractName) {
            m_contractName = contractName;
        }

        public String getFieldName() {
            return m_fieldName;
        }

        public void setFieldName(String fieldName) {
            m_fieldName = fieldName;
        }

        public void setConnector(String connector) {
            m_connector = connector;
        }

        public String getDescription() {
            return m_description;
        }

        public void setDescription(String description) {
            m_description = description;
        }

        public String getConnector() {
            return m_connector;
        }

        public String getTriggerMethod() {
            return m_triggerMethod;
        }

        public void setTriggerMethod(String triggerMethod) {
            m_triggerMethod = triggerMethod;
        }
    }
}
