package app.flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tagging.ContractParser;
import messages.BaseRequest;
import orders.OrderFailResponse;

/**
 * The request for the preview of an order (its cost, margin and commission impact, and the
 * warnings that placing it would give), and the preview that the backend answers with.
 */
public class OrderPreviewModel extends BaseRequest {

    /** Message type of an order preview request. */
    public static final String MESSAGE_TYPE = "OP";

    public OrderPreviewModel() {
        super(MESSAGE_TYPE);
    }

    /** Adds the field of flags that asks for parts of the preview, such as the cost report. */
    public void setFlags(ContractParser flags) {
        addField(flags);
    }

    /**
     * The preview of an order, read from the JSON that the backend sends:
     * <pre>
     * {"success":true, "available":true, "cost":"12.50",
     *  "errors":["..."], "error":"...", "warningHeader":"...", "warnings":[{"message":"..."}],
     *  "comments":["..."], "messages":["..."], "costReport":{...}, "euCostReport":{...}, "timeout":"5",
     *  "primary":{"rows":[{"icon":"...","text":"..."}], "values":[{"text":"...","value":"..."}]},
     *  "secondary":{...}}
     * </pre>
     * The empty preview (no answer) is not successful and has no part.
     */
    public static class OrderPreviewInfo {
        private final boolean m_success;
        private final boolean m_available;
        private final String m_cost;
        private final String m_errorMessage;
        private final String m_warningHeader;
        private final List<String> m_errors;
        private final List<OrderPreviewWarning> m_warnings;
        private final List<String> m_comments;
        private final List<String> m_messages;
        private final List<OrderPreviewRow> m_primaryRows;
        private final List<OrderPreviewValue> m_primaryValues;
        private final List<OrderPreviewRow> m_secondaryRows;
        private final List<OrderPreviewValue> m_secondaryValues;
        private final OrderFailResponse m_failResponse;
        private JSONObject m_reportJson;
        private final String m_timeout;
        private final JSONObject m_euCostReport;

        /** The empty preview: nothing came back. */
        public OrderPreviewInfo() {
            this(new JSONObject(), null);
        }

        public OrderPreviewInfo(JSONObject json, OrderFailResponse failResponse) {
            m_success = json.optBoolean("success", false);
            m_available = json.optBoolean("available", m_success);
            m_cost = optText(json, "cost");
            m_errorMessage = optText(json, "error");
            m_warningHeader = optText(json, "warningHeader");
            m_errors = texts(json.optJSONArray("errors"));
            m_comments = texts(json.optJSONArray("comments"));
            m_messages = texts(json.optJSONArray("messages"));
            m_warnings = new ArrayList<OrderPreviewWarning>();
            JSONArray warnings = json.optJSONArray("warnings");
            if (warnings != null) {
                for (int i = 0; i < warnings.length(); i++) {
                    JSONObject warning = warnings.optJSONObject(i);
                    if (warning != null) {
                        m_warnings.add(new OrderPreviewWarning(optText(warning, "message")));
                    }
                }
            }
            JSONObject primary = json.optJSONObject("primary");
            JSONObject secondary = json.optJSONObject("secondary");
            m_primaryRows = rows(primary);
            m_primaryValues = values(primary);
            m_secondaryRows = rows(secondary);
            m_secondaryValues = values(secondary);
            m_reportJson = json.optJSONObject("costReport");
            m_timeout = optText(json, "timeout");
            m_euCostReport = json.optJSONObject("euCostReport");
            m_failResponse = failResponse;
        }

        private static String optText(JSONObject json, String key) {
            return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
        }

        private static List<String> texts(JSONArray array) {
            List<String> list = new ArrayList<String>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
            }
            return list;
        }

        private static List<OrderPreviewRow> rows(JSONObject part) {
            List<OrderPreviewRow> list = new ArrayList<OrderPreviewRow>();
            JSONArray array = part != null ? part.optJSONArray("rows") : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = array.optJSONObject(i);
                    if (row != null) {
                        list.add(new OrderPreviewRow(optText(row, "icon"), optText(row, "text")));
                    }
                }
            }
            return list;
        }

        private static List<OrderPreviewValue> values(JSONObject part) {
            List<OrderPreviewValue> list = new ArrayList<OrderPreviewValue>();
            JSONArray array = part != null ? part.optJSONArray("values") : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject value = array.optJSONObject(i);
                    if (value != null) {
                        list.add(new OrderPreviewValue(optText(value, "text"), optText(value, "value")));
                    }
                }
            }
            return list;
        }

        /** Whether the preview has rows or values to show. */
        public static boolean hasDetails(OrderPreviewInfo preview) {
            return preview != null && (!preview.m_primaryRows.isEmpty() || !preview.m_secondaryRows.isEmpty()
                    || !preview.m_primaryValues.isEmpty() || !preview.m_secondaryValues.isEmpty());
        }

        /** A successful answer with a cost or details to show. */
        public boolean hasPreview() {
            return m_success && (m_cost != null || hasDetails(this));
        }

        public boolean isSuccess() {
            return m_success;
        }

        public boolean isAvailable() {
            return m_available;
        }

        public String getCost() {
            return m_cost;
        }

        public String errorMessage() {
            return m_errorMessage;
        }

        public List<String> getErrors() {
            return Collections.unmodifiableList(m_errors);
        }

        public List warnings() {
            return Collections.unmodifiableList(m_warnings);
        }

        public String warningHeader() {
            return m_warningHeader;
        }

        public List<String> comments() {
            return Collections.unmodifiableList(m_comments);
        }

        /** The texts that need the user's answer before the order can go on. */
        public List getMessages() {
            return Collections.unmodifiableList(m_messages);
        }

        public OrderFailResponse getFailResponse() {
            return m_failResponse;
        }

        /** Seconds to wait for the cost report to be saved, as the preview gives them; null when it gives none. */
        public String getTimeoutValue() {
            return m_timeout;
        }

        /** The EU cost report of the order (its PDF is asked for with it); null when the preview has none. */
        public JSONObject getEuCostReport() {
            return m_euCostReport;
        }

        public boolean hasCostReport() {
            return m_reportJson != null;
        }

        public JSONObject getReportJson() {
            return m_reportJson;
        }

        public void setReportJson(JSONObject reportJson) {
            m_reportJson = reportJson;
        }

        public List<OrderPreviewRow> getPrimaryRows() {
            return m_primaryRows;
        }

        public List<OrderPreviewValue> getPrimaryValues() {
            return m_primaryValues;
        }

        public List<OrderPreviewRow> getSecondaryRows() {
            return m_secondaryRows;
        }

        public List<OrderPreviewValue> getSecondaryValues() {
            return m_secondaryValues;
        }

        @Override
        public String toString() {
            return "OrderPreviewInfo[success=" + m_success + ", cost=" + m_cost + ", errors=" + m_errors + ", warnings="
                    + m_warnings.size() + ", messages=" + m_messages.size() + ", costReport=" + hasCostReport() + "]";
        }
    }

    /** A warning that placing the order would give. */
    public static class OrderPreviewWarning {
        private final String m_message;

        public OrderPreviewWarning(String message) {
            m_message = message;
        }

        public String getMessage() {
            return m_message;
        }
    }

    /** A line of the preview: an icon code and a text with HTML styling. */
    public static class OrderPreviewRow {
        private final String m_icon;
        private final String m_htmlText;

        public OrderPreviewRow(String icon, String htmlText) {
            m_icon = icon;
            m_htmlText = htmlText;
        }

        public static boolean isEmpty(OrderPreviewRow row) {
            return row == null || row.m_htmlText == null || row.m_htmlText.length() == 0;
        }

        public String getIcon() {
            return m_icon;
        }

        public String getHtmlText() {
            return m_htmlText;
        }
    }

    /** A value of the preview: a badge text and a value with HTML styling. */
    public static class OrderPreviewValue {
        private final String m_text;
        private final String m_htmlValue;

        public OrderPreviewValue(String text, String htmlValue) {
            m_text = text;
            m_htmlValue = htmlValue;
        }

        public static boolean isEmpty(OrderPreviewValue value) {
            return value == null || value.m_htmlValue == null || value.m_htmlValue.length() == 0;
        }

        public String getText() {
            return m_text;
        }

        public String getHtmlValue() {
            return m_htmlValue;
        }
    }
}
