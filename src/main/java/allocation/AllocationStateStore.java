package allocation;

import control.Side;

/**
 * One side (call or put) of a strike of the option chain: the market data of its option as the chain shows it (texts
 * as they come, the delta and the underlying's price as numbers) and the side the user picked on it for a combo
 * (none while nothing is picked).
 */
public class AllocationStateStore {

    private final String m_strike;
    private volatile Side m_side;
    private volatile String m_lastPrice;
    private volatile String m_bidPrice;
    private volatile String m_bidSize;
    private volatile String m_askPrice;
    private volatile String m_askSize;
    private volatile String m_bidText;
    private volatile String m_askText;
    private volatile String m_volume;
    private volatile String m_openInterest;
    private volatile Double m_delta;
    private volatile String m_gamma;
    private volatile String m_theta;
    private volatile String m_vega;
    private volatile String m_impliedVol;
    private volatile Double m_underlying;
    private volatile String m_conidEx;

    public AllocationStateStore(String strike) {
        m_strike = strike;
    }

    /** The side picked on this option (BUY or SELL), null when none is. */
    public Side getSide() {
        return m_side;
    }

    public void setSide(Side side) {
        m_side = side;
    }

    /** The option's conid@exchange, null until its contract came. */
    public String getConIdEx() {
        return m_conidEx;
    }

    public void setConIdEx(String conidEx) {
        m_conidEx = conidEx;
    }

    /** The side of the chain's own row (the underlying, no strike): a stock leg. */
    public boolean isStockLeg() {
        return m_strike == null;
    }

    public String getStrike() {
        return m_strike;
    }

    public String getLastPrice() {
        return m_lastPrice;
    }

    public void setLastPrice(String value) {
        m_lastPrice = value;
    }

    public String getBidPrice() {
        return m_bidPrice;
    }

    public void setBidPrice(String value) {
        m_bidPrice = value;
    }

    public String getBidSize() {
        return m_bidSize;
    }

    public void setBidSize(String value) {
        m_bidSize = value;
    }

    public String getAskPrice() {
        return m_askPrice;
    }

    public void setAskPrice(String value) {
        m_askPrice = value;
    }

    public String getAskSize() {
        return m_askSize;
    }

    public void setAskSize(String value) {
        m_askSize = value;
    }

    public void setBidText(String text) {
        m_bidText = text;
    }

    public void setAskText(String text) {
        m_askText = text;
    }

    public String getVolume() {
        return m_volume;
    }

    public void setVolume(String value) {
        m_volume = value;
    }

    public String getOpenInterest() {
        return m_openInterest;
    }

    public void setOpenInterest(String value) {
        m_openInterest = value;
    }

    /** The delta as a number; null while none came or the text is no number. */
    public Double getDelta() {
        return m_delta;
    }

    public void setDelta(String value) {
        m_delta = parse(value);
    }

    public String getGamma() {
        return m_gamma;
    }

    public void setGamma(String value) {
        m_gamma = value;
    }

    public String getTheta() {
        return m_theta;
    }

    public void setTheta(String value) {
        m_theta = value;
    }

    public String getVega() {
        return m_vega;
    }

    public void setVega(String value) {
        m_vega = value;
    }

    public String getImpliedVol() {
        return m_impliedVol;
    }

    public void setImpliedVol(String value) {
        m_impliedVol = value;
    }

    /** The underlying's price as text, null while unknown. */
    public String getUnderlying() {
        Double value = m_underlying;
        return value != null ? String.valueOf(value) : null;
    }

    public void setUnderlying(Double value) {
        m_underlying = value;
    }

    private static Double parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "AllocationStateStore[strike=" + m_strike + ", side=" + m_side + ", bid=" + m_bidPrice + "/" + m_bidText
                + ", ask=" + m_askPrice + "/" + m_askText + "]";
    }
}
