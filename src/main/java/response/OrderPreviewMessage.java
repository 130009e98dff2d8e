package response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.flags.OrderPreviewModel;
import app.tagging.FieldTags;
import messages.FixMessage;
import orders.OrderFailResponse;
import subscription.BaseSubscriber;
import text.StringUtils;

/**
 * The backend's answer to the order preview of the preview sheet: the preview (JSON_DATA) with the
 * account balances before and after the order, or why there is none (ERROR, no answer, timeout),
 * which comes to the listener as a preview that is not successful and carries the reason.
 */
public class OrderPreviewMessage extends BaseSubscriber {

    /** Receives the preview, successful or not. */
    public interface Listener {
        void onPreview(Preview preview);
    }

    private final Listener m_listener;

    public OrderPreviewMessage(Listener listener) {
        m_listener = listener;
    }

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR.read(message.getFields());
        if (StringUtils.isNotEmpty(error)) {
            m_listener.onPreview(Preview.failed(error, new OrderFailResponse(message)));
            return;
        }
        String json = FieldTags.JSON_DATA.read(message.getFields());
        if (StringUtils.isEmpty(json)) {
            m_listener.onPreview(Preview.failed("Order preview answer has no preview", null));
            return;
        }
        try {
            m_listener.onPreview(new Preview(new JSONObject(json), null));
        } catch (JSONException e) {
            m_listener.onPreview(Preview.failed("Order preview answer can't be read: " + e.getMessage(), null));
        }
    }

    @Override
    public void onError(String reason) {
        m_listener.onPreview(Preview.failed(reason, null));
    }

    @Override
    public void onTimeout() {
        m_listener.onPreview(Preview.failed("timeout", null));
    }

    /**
     * The preview with what the sheet shows besides the order's cost and warnings:
     * <pre>
     * {..., "equityWithLoan":["current","change","post-trade"], "initialMargin":[...], "maintenanceMargin":[...],
     *  "nonTaxable":true, "nonTaxableInfo":"...", "clarification":{"text":"..."},
     *  "contractClarification":"...", "crossCurrency":true}
     * </pre>
     */
    public static class Preview extends OrderPreviewModel.OrderPreviewInfo {
        private final List<String> m_equityWithLoan;
        private final List<String> m_initialMargin;
        private final List<String> m_maintenanceMargin;
        private final boolean m_nonTaxable;
        private final String m_nonTaxableInfo;
        private final Clarification m_clarification;
        private final String m_contractClarification;
        private final boolean m_crossCurrency;

        public Preview(JSONObject json, OrderFailResponse failResponse) {
            super(json, failResponse);
            m_equityWithLoan = texts(json.optJSONArray("equityWithLoan"));
            m_initialMargin = texts(json.optJSONArray("initialMargin"));
            m_maintenanceMargin = texts(json.optJSONArray("maintenanceMargin"));
            m_nonTaxable = json.optBoolean("nonTaxable", false);
            m_nonTaxableInfo = json.optString("nonTaxableInfo", "");
            JSONObject clarification = json.optJSONObject("clarification");
            m_clarification = clarification != null ? new Clarification(clarification.optString("text", null)) : null;
            m_contractClarification = json.optString("contractClarification", null);
            m_crossCurrency = json.optBoolean("crossCurrency", false);
        }

        /** A preview that did not come: not successful, its errors the reason. */
        public static Preview failed(String reason, OrderFailResponse failResponse) {
            JSONObject json = new JSONObject();
            try {
                json.put("success", false);
                if (StringUtils.isNotEmpty(reason)) {
                    json.put("errors", new JSONArray().put(reason));
                }
            } catch (JSONException e) {
                // put of a string into a new object does not fail
            }
            return new Preview(json, failResponse);
        }

        public static boolean hasCrossCurrency(Preview preview) {
            return preview != null && preview.m_crossCurrency;
        }

        /** Index 0 holds the current value, 1 the change and 2 the post-trade value. */
        public List<String> equityWithLoan() {
            return m_equityWithLoan;
        }

        public List<String> initialMargin() {
            return m_initialMargin;
        }

        public List<String> maintenanceMargin() {
            return m_maintenanceMargin;
        }

        /** The warnings' texts, in a new list each call. */
        @Override
        public List<String> warnings() {
            List<String> texts = new ArrayList<String>();
            for (Object warning : super.warnings()) {
                texts.add(((OrderPreviewModel.OrderPreviewWarning) warning).getMessage());
            }
            return texts;
        }

        public List<String> errors() {
            return getErrors();
        }

        public boolean isNonTaxable() {
            return m_nonTaxable;
        }

        public String nonTaxableInfo() {
            return m_nonTaxableInfo;
        }

        public Clarification clarification() {
            return m_clarification;
        }

        public String contractClarification() {
            return m_contractClarification;
        }

        private static List<String> texts(JSONArray array) {
            List<String> texts = new ArrayList<String>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    texts.add(array.optString(i));
                }
            }
            return texts;
        }
    }

    /** The order clarification of a preview (HTML). */
    public static class Clarification {
        private final String m_text;

        public Clarification(String text) {
            m_text = text;
        }

        public String text() {
            return m_text;
        }
    }
}
