package app.trades.state;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trade (an execution) of the account, as the trades subscription sends it: a JSON object
 * whose keys are named after the accessors below ("execId", "symbol", "side", "tradeTime", ...).
 * Two trades are the same trade when they have the same execution id; a later message of a trade
 * updates it in place.
 */
public class Order {

    private JSONObject m_json;

    public Order(JSONObject json) {
        m_json = json != null ? json : new JSONObject();
    }

    private String text(String key) {
        return m_json.has(key) && !m_json.isNull(key) ? m_json.optString(key) : null;
    }

    /** Takes the values of a later message of the same trade. */
    public void updateFrom(Order other) {
        if (other == null || other == this) {
            return;
        }
        try {
            JSONObject merged = new JSONObject(m_json.toString());
            for (java.util.Iterator<String> keys = other.m_json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, other.m_json.get(key));
            }
            m_json = merged;
        } catch (JSONException e) {
            m_json = other.m_json;
        }
    }

    // ---------- side

    /** 'B' buy, 'S' sell; null where the trade has no side. */
    public Character getSideCode() {
        String side = text("side");
        return side == null || side.length() == 0 ? null : Character.valueOf(side.charAt(0));
    }

    public Character getSide() {
        return getSideCode();
    }

    public Character side() {
        return getSideCode();
    }

    public Character getSideChar() {
        return getSideCode();
    }

    public boolean hasSide() {
        return getSideCode() != null;
    }

    /** "BOT" for a buy, "SLD" for a sell, else the side as sent. */
    public String getSideText() {
        Character side = getSideCode();
        if (side == null) {
            return null;
        }
        return side.charValue() == 'B' ? "BOT" : side.charValue() == 'S' ? "SLD" : side.toString();
    }

    // ---------- contract and time

    public int getConid() {
        return m_json.optInt("conid", 0);
    }

    /** The execution time in UTC as "yyyyMMdd-HH:mm:ss" (the form DateTimeUtils reads); null without one. */
    public String getTradeTime() {
        return text("tradeTime");
    }

    /** The execution time (as getTradeTime), which the trade details screen is opened with. */
    public String getTime() {
        return getTradeTime();
    }

    /** The commission of the trade; null when the backend sent none. */
    public Double getCommission() {
        return m_json.has("commission") && !m_json.isNull("commission") ? m_json.optDouble("commission") : null;
    }

    /** The net amount (proceeds or cost with commission); null when the backend sent none. */
    public Double getNetAmount() {
        return m_json.has("netAmount") && !m_json.isNull("netAmount") ? m_json.optDouble("netAmount") : null;
    }

    /** The realized P&L of the trade; null when the backend sent none. */
    public Double getRealizedPnl() {
        return m_json.has("realizedPnl") && !m_json.isNull("realizedPnl") ? m_json.optDouble("realizedPnl") : null;
    }

    /** The commission carries the backend's mark (a sell trade's commission then shows with '*'). */
    public boolean hasCommissionMark() {
        return m_json.optBoolean("commissionMark", false);
    }

    /** The quantity of the whole order the trade belongs to, as text; null without one. */
    public String getTotalQuantityText() {
        return text("totalQuantity");
    }

    public CharSequence getDescription1() {
        String description = getDescription();
        return description != null ? description : getSymbol();
    }

    /** The text of a column: the value of the key "column" + index, else the symbol for the first column. */
    public String formatColumn(int column) {
        String value = text("column" + column);
        return value != null || column != 0 ? value : getSymbol();
    }

    public String getOrderId() {
        return text("orderId");
    }

    public String getExecId() {
        return text("execId");
    }

    public String getTradeId() {
        return text("tradeId");
    }

    public String getSymbol() {
        return text("symbol");
    }

    public String getRawSymbol() {
        return text("rawSymbol");
    }

    public String getLocalSymbol() {
        return text("localSymbol");
    }

    public String getSecType() {
        return text("secType");
    }

    public String getExchange() {
        return text("exchange");
    }

    public String listingExchange() {
        return text("listingExchange");
    }

    public String routingExchange() {
        return text("routingExchange");
    }

    public String getAvgPrice() {
        return text("avgPrice");
    }

    public String getStatus() {
        return text("status");
    }

    public String getDescription() {
        return text("description");
    }

    public String getDescription2() {
        return text("description2");
    }

    public String shortDescription() {
        return text("shortDescription");
    }

    public String getDescriptionSuffix() {
        return text("descriptionSuffix");
    }

    public String getConidExchange() {
        return text("conidEx");
    }

    public String getCurrency() {
        return text("currency");
    }

    public String getAccount() {
        return text("account");
    }

    public String getAccountId() {
        return text("accountId");
    }

    public String getCompanyName() {
        return text("companyName");
    }

    public String getNotes() {
        return text("notes");
    }

    public String getContractClarification() {
        return text("contractClarificationConid");
    }

    public String getClarificationKey() {
        return text("clarificationKey");
    }

    public String getName() {
        return text("name");
    }

    public String getDisplayName() {
        return text("displayName");
    }

    public String getExchOrderId() {
        return text("exchangeOrderId");
    }

    public String getClearingAccount() {
        return text("clearingAccount");
    }

    public String getVat() {
        return text("vat");
    }

    public String getTotalToPay() {
        return text("totalToPay");
    }

    public String getTransactionFees() {
        return text("transactionFees");
    }

    public String getPriceLabel() {
        return text("priceLabel");
    }

    public String getContractMonth() {
        return text("contractMonth");
    }

    public String getOrderDescription() {
        return text("orderDescription");
    }

    public String getOrderType() {
        return text("orderType");
    }

    public String getExtPosHolder() {
        return text("extendedPosition");
    }

    /** The request data of the trade's CQE services (query, headers, method, payload); null when the trade has none. */
    public JSONObject getCqeParams() {
        return m_json.optJSONObject("cqeParams");
    }

    public String getQuantity() {
        return text("quantity");
    }

    public String getCashQuantityText() {
        return text("cashQuantity");
    }

    public String price() {
        return text("price");
    }

    public String alternateQuantity() {
        return text("alternateQuantity");
    }

    public String getColumnTitle() {
        return text("symbol");
    }

    public String getSecTypeCode() {
        return getSecType();
    }

    public String secType() {
        return getSecType();
    }

    public String exchange() {
        return getExchange();
    }

    public String description() {
        return getDescription();
    }

    public String companyName() {
        return getCompanyName();
    }

    public String getExchangeOrderId() {
        return getExchOrderId();
    }

    public String extendedPosition() {
        return getExtPosHolder();
    }

    public String quantity() {
        return getQuantity();
    }

    public String getQuantityText() {
        return getQuantity();
    }

    public String getPriceText() {
        return price();
    }

    public String getOrderIdText() {
        return getOrderId();
    }

    public boolean isPending() {
        return m_json.optBoolean("pending", false);
    }

    public boolean isRegulatoryFee() {
        return m_json.optBoolean("regulatoryFee", false);
    }

    public boolean isRecurringInvestment() {
        return m_json.optBoolean("recurringInvestment", false);
    }

    public boolean isTaxEligible() {
        return m_json.optBoolean("taxEligible", false);
    }

    public boolean isLiquidation() {
        return m_json.optBoolean("liquidation", false);
    }

    public boolean isFlagged() {
        return m_json.optBoolean("flagged", false);
    }

    public boolean canClose() {
        return m_json.optBoolean("canClose", false);
    }

    public boolean canShowExitStrategy() {
        return m_json.optBoolean("canShowExitStrategy", false);
    }

    public boolean canDuplicate() {
        return m_json.optBoolean("canDuplicate", false);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Order)) {
            return false;
        }
        String execId = getExecId();
        return execId != null ? execId.equals(((Order) o).getExecId()) : this == o;
    }

    @Override
    public int hashCode() {
        String execId = getExecId();
        return execId != null ? execId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "Trade[" + getExecId() + " " + getSideText() + " " + getQuantity() + " " + getSymbol() + " @ " + getAvgPrice() + "]";
    }
}
